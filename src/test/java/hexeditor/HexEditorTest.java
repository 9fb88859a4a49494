/*
 * Drives HexEditor over a small in-memory HexEditorModel and checks what typing, selection calls,
 * point lookups, repainting and painting do. Typed keys go straight to the editor's first key
 * listener. The model's setValueAt notifies its listeners, so the editor can repaint the changed
 * cell.
 */
package hexeditor;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

class HexEditorTest
{
	/** Three rows of 16 bytes, each cell holding its index at first. */
	static class Bytes implements HexEditorModel
	{
		/**
		 * Row-major storage: cell (row, column) is index row * 16 + column, so each value equals
		 * its index until written.
		 */
		final int[] data = new int[48];
		final List<HexEditorModelListener> listeners = new ArrayList<>();

		Bytes()
		{
			Arrays.setAll(data, i -> i);
		}

		public int getRowCount() { return 3; }
		public int getColumnCount(int row) { return 16; }
		public int getValueAt(int row, int column) { return data[row * 16 + column]; }
		public String getSymbolAt(int row, int column) { return "."; }
		public void addHexEditorModelListener(HexEditorModelListener l) { listeners.add(l); }
		public void removeHexEditorModelListener(HexEditorModelListener l) { listeners.remove(l); }

		public void setValueAt(int value, int row, int column)
		{
			data[row * 16 + column] = value;
			// Each write fires an event covering just that one cell.
			for (HexEditorModelListener l : listeners)
				l.modelChanged(new HexEditorModelEvent(row, column, row, column));
		}
	}

	final Bytes model = new Bytes();
	final HexEditor editor = new HexEditor(model);

	void type(char... keys)
	{
		// The KEY_TYPED events have no key code and carry only the typed character.
		for (char c : keys)
			editor.getKeyListeners()[0].keyTyped(new KeyEvent(editor, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
	}

	void assertSelection(int firstRow, int firstColumn, int lastRow, int lastColumn)
	{
		assertArrayEquals(new int[] {firstRow, firstColumn, lastRow, lastColumn}, new int[] {editor.getFirstSelectedRow(),
			editor.getFirstSelectedColumn(), editor.getLastSelectedRow(), editor.getLastSelectedColumn()});
	}

	@Test
	void typingWritesTheSelectedCellsAndMovesOn()
	{
		editor.setSelection(0, 15);
		// The first hex digit is held until the second completes the byte. Typing a then 5 writes
		// 0xA5, and the caret moves to the next cell, wrapping from (0,15) to (1,0).
		type('a');
		assertEquals(15, model.data[15]);
		type('5');
		assertEquals(0xA5, model.data[15]);
		assertSelection(1, 0, 1, 0);

		editor.setSelection(0, 14);
		editor.setSelectionEnd(1, 1);
		// With a range selected, the byte goes into every cell of it, here indexes 14 to 17, and
		// 13 and 18 stay untouched; the caret moves to the cell after the range.
		type('f', '0');
		assertArrayEquals(new int[] {13, 0xF0, 0xF0, 0xF0, 0xF0, 18}, Arrays.copyOfRange(model.data, 13, 19));
		assertSelection(1, 2, 1, 2);
	}

	@Test
	void setSelectionWrapsAndClamps()
	{
		// A column past either end wraps to the next or previous row. The first cell, the last
		// cell and the row count are limits: (0,-1) stays (0,0), (2,16) becomes (2,15), and row 7
		// becomes row 2.
		editor.setSelection(0, 16);
		assertSelection(1, 0, 1, 0);
		editor.setSelection(1, -1);
		assertSelection(0, 15, 0, 15);
		editor.setSelection(0, -1);
		assertSelection(0, 0, 0, 0);
		editor.setSelection(2, 16);
		assertSelection(2, 15, 2, 15);
		editor.setSelection(7, 3);
		assertSelection(2, 3, 2, 3);
	}

	@Test
	void setSelectionEndExtendsTheRange()
	{
		List<HexEditorSelectionEvent> events = new ArrayList<>();
		HexEditorSelectionModel selection = editor.getSelectionModel();
		selection.addHexEditorSelectionListener(events::add);
		// Extending while nothing is selected does nothing and fires no event.
		editor.setSelectionEnd(1, 1);
		assertTrue(events.isEmpty());

		editor.setSelection(0, 14);
		editor.setSelectionEnd(1, 1);
		assertSelection(0, 14, 1, 1);
		// Event 0 came from setSelection and event 1 from extending it.
		HexEditorSelectionEvent event = events.get(1);
		assertEquals(List.of(0, 14, 1, 1), List.of(event.getFirstRow(), event.getFirstColumn(), event.getLastRow(), event.getLastColumn()));
		// The range runs in reading order across rows, so (0,15) and (1,0) are inside it.
		assertTrue(selection.isSelected(0, 15) && selection.isSelected(1, 0) && selection.isSelected(1, 1));
		assertFalse(selection.isSelected(0, 13) || selection.isSelected(1, 2));
		assertArrayEquals(new int[] {14, 15, 16, 17}, editor.getSelectedBytes());

		// An end before the start is reported first, giving (0,12) to (1,1).
		editor.setSelectionEnd(0, 12);
		assertSelection(0, 12, 1, 1);

		editor.clearSelection();
		assertSelection(-1, -1, -1, -1);
		assertFalse(selection.isSelected(0, 0));
		assertEquals(0, editor.getSelectedBytes().length);
	}

	@Test
	void pointsMapToCellsInBothPanes()
	{
		int w = editor.getColumnWidth(), h = editor.getRowHeight();
		// Hex cells are getColumnWidth wide and getRowHeight high from the origin. The symbol pane
		// starts at textStartX with cells symbolWidth wide, and both panes give the same row and
		// column.
		assertEquals(1, editor.rowAtPoint(new Point(3 * w + 1, h + 1)));
		assertEquals(3, editor.columnAtPoint(new Point(3 * w + 1, h + 1)));
		Point symbol = new Point(editor.textStartX + 5 * editor.symbolWidth + 1, 2 * h + 1);
		assertEquals(2, editor.rowAtPoint(symbol));
		assertEquals(5, editor.columnAtPoint(symbol));

		// between the panes, past the symbols, below, above, left
		for (Point p : new Point[] {new Point(16 * w + 1, 1), new Point(editor.textStartX + 16 * editor.symbolWidth, 1),
			new Point(1, 3 * h), new Point(1, -1), new Point(-1, 1)})
			assertEquals(-1, editor.columnAtPoint(p), p.toString());
		assertEquals(-1, editor.rowAtPoint(new Point(1, -1)));
	}

	@Test
	void aChangedCellIsRepainted()
	{
		List<Rectangle> dirty = new ArrayList<>();
		HexEditor editor = new HexEditor(model)
		{
			@Override
			public void repaint(long tm, int x, int y, int width, int height)
			{
				dirty.add(new Rectangle(x, y, width, height));
			}
		};
		// Drops the repaints made while the editor was built, so only those caused by the model
		// change remain.
		dirty.clear();
		model.setValueAt(7, 1, 3);
		assertTrue(dirty.stream().anyMatch(r -> r.contains(3 * editor.getColumnWidth() + 1, editor.getRowHeight() + 1)));
	}

	@Test
	void theCaretIsPaintedInTheSelectionColour()
	{
		editor.setSize(editor.getPreferredSize());
		editor.setSelection(0, 0);
		BufferedImage image = new BufferedImage(editor.getWidth(), editor.getHeight(), BufferedImage.TYPE_INT_RGB);
		editor.paint(image.createGraphics());
		// (0,1) lies inside the caret's cell, which is painted with the look and feel's table
		// selection background.
		assertEquals(UIManager.getColor("Table.selectionBackground").getRGB(), image.getRGB(0, 1));
	}

	@Test
	void aNullStyleModelIsRejected()
	{
		assertThrows(IllegalArgumentException.class, () -> editor.setStyleModel(null));
	}
}
