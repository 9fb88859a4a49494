/*
 * A Swing component that shows a grid of byte values as two-digit hex cells, with a column of
 * symbols to their right, and lets the user select and edit them. The data model supplies values,
 * symbols and row and column counts, while separate selection, color, annotation and style models
 * decide what is highlighted and how each cell is drawn. Mouse and key listeners turn input into
 * selection changes, and typed hex digits are written back into the data model. The component
 * listens to the data and selection models and repaints only the cells that changed. It also
 * serves as a Scrollable client whose scroll steps follow whole rows and columns, and it offers
 * clipboard copy and paste of the selected bytes.
 */
package hexeditor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import sun.swing.SwingUtilities2;

@SuppressWarnings("serial")
public class HexEditor extends JComponent implements HexEditorModelListener, HexEditorSelectionListener, Scrollable
{
	// precomputed two-digit hex strings used by the drawing procedure
	private static final String[] HEX_STRINGS = new String[256];
	/**
	 * Shared label whose font size sets the editor's font size, and which is passed to every
	 * SwingUtilities2.drawString call in this class.
	 */
	private static final JLabel LABEL = new JLabel();

	static
	{
		// Fills entries "00" through "FF" once, so painting a cell is a table lookup indexed by
		// the byte value masked to 0..255.
		for (int i = 0; i < HEX_STRINGS.length; ++i)
			HEX_STRINGS[i] = String.format("%02X", i);
	}

	/**
	 * Source of values, symbols and the row and column counts; never null after construction,
	 * since setModel rejects null.
	 */
	protected HexEditorModel model;
	/**
	 * Holds the first and last selected cells; this component registers as its listener so
	 * selection changes trigger repaints.
	 */
	protected HexEditorSelectionModel selectionModel;
	protected HexEditorColorModel colorModel;
	protected HexEditorAnnotationModel annotationModel;
	protected HexEditorStyleModel styleModel;

	/**
	 * Line height of the monospaced font, fixed at construction; setRowHeight refuses anything
	 * smaller.
	 */
	protected final int fontHeight;
	/**
	 * Width of one hex digit; cell text, background fills and the strike-through and underline
	 * lengths are computed in multiples of it.
	 */
	protected final int digitWidth;
	protected final int fontDescent;
	/**
	 * Pixel height of every row; row index times this gives a row's top edge, and y divided by it
	 * gives the row under a point.
	 */
	protected int rowHeight;
	/**
	 * Pixel width of one hex cell, including room for the annotation drawn after the two digits.
	 */
	protected int columnWidth;
	/**
	 * Pixel width of one symbol cell in the text area; updateSymbolWidth can widen it beyond the
	 * digit width.
	 */
	protected int symbolWidth;

	// some cached values to redraw the cells immediately
	protected int prevSelectedFirstRow;
	/**
	 * Together with prevSelectedFirstRow, the range last reported by the selection model, kept so
	 * its highlight can be repainted away when the selection moves.
	 */
	protected int prevSelectedFirstColumn;
	protected int prevSelectedLastRow;
	protected int prevSelectedLastColumn;

	// half-byte selection
	protected boolean lowNybbleSelected;
	/**
	 * Set after the first digit of a byte is typed: the flag makes the next digit complete the
	 * byte, and this value holds the first digit shifted left by four, so typing 'c' stores 0xC0.
	 */
	protected int selectionHiNybbleValue;

	/**
	 * Blink phase of the cursor; painting only uses selection colors while it is true.
	 */
	protected boolean cursorVisible;
	/**
	 * True when the first end of the selection is the moving caret, false when the last end is;
	 * arrow keys and scrolling follow that end.
	 */
	protected boolean headSelection;

	/**
	 * X coordinate where the symbol area starts, recomputed by resizeAndRepaint whenever column or
	 * symbol widths change.
	 */
	protected int textStartX;

	/**
	 * Smaller font, about two thirds of the main size, used for annotations and for symbols longer
	 * than one character.
	 */
	protected final Font annotationFont;
	protected final int annotationDescent;

	// cached fonts
	private final Font[] fonts;

	/**
	 * Blinks the cursor every 500 ms; the anonymous class's instance initializer runs during field
	 * initialization and registers the focus listener on this component, so blinking only runs
	 * while it has focus.
	 */
	private Timer cursorTimer = new Timer(500, new ActionListener()
	{
		// install a focus listener to control cursor blinking
		{
			addFocusListener(new FocusListener()
			{
				public void focusLost(FocusEvent event)
				{
					// On focus loss the timer stops and the cursor is left shown, so the selection
					// keeps its highlight instead of freezing in the hidden phase.
					cursorTimer.stop();
					cursorVisible = true;
				}

				public void focusGained(FocusEvent event)
				{
					cursorTimer.restart();
					cursorVisible = true;
				}
			});
		}

		public void actionPerformed(ActionEvent e)
		{
			// Blinking applies only to a single-cell selection; a range stays permanently
			// highlighted.
			if (getFirstSelectedRow() == getLastSelectedRow() &&
				getFirstSelectedColumn() == getLastSelectedColumn())
			{
				cursorVisible = !cursorVisible;
				repaintRange(getFirstSelectedRow(), getFirstSelectedColumn(), getLastSelectedRow(), getLastSelectedColumn());
			}
			else
				cursorVisible = true;
		}
	});

	/**
	 * Uses default selection, color, annotation and style models.
	 */
	public HexEditor(HexEditorModel model)
	{
		this(model, null, null, null, null);
	}

	public HexEditor(HexEditorModel model,
		HexEditorSelectionModel selectionModel,
		HexEditorColorModel colorModel,
		HexEditorAnnotationModel annotationModel,
		HexEditorStyleModel styleModel)
	{
		// change to monospaced font
		super.setFont(new Font("Monospaced", Font.PLAIN, LABEL.getFont().getSize()));

		// Any model passed as null is replaced by a default instance, because the setters below
		// reject null.
		if (selectionModel == null)
			selectionModel = new DefaultHexEditorSelectionModel();
		if (colorModel == null)
			colorModel = new DefaultHexEditorColorModel();
		if (annotationModel == null)
			annotationModel = new DefaultHexEditorAnnotationModel();
		if (styleModel == null)
			styleModel = new DefaultHexEditorStyleModel();

		setSelectionModel(selectionModel);
		setColorModel(colorModel);
		setAnnotationModel(annotationModel);
		setStyleModel(styleModel);
		// The data model is set last because setting it triggers clearSelection and
		// resizeAndRepaint, which need the other models in place.
		setModel(model);

		setOpaque(true);

		// Annotation font size is two thirds of the main size rounded to the nearest integer: a
		// 13-point font gives 8.67 + 0.5, truncated to 9.
		annotationFont = getFont().deriveFont((float)(int)(getFont().getSize() * 2f / 3f + 0.5f));
		annotationDescent = getFontMetrics(annotationFont).getDescent();

		// calculate preferred size
		fontHeight = getFontMetrics(getFont()).getHeight();
		// fontHeight must be assigned before this call, because setRowHeight rejects heights below
		// it.
		setRowHeight(fontHeight);

		digitWidth = getFontMetrics(getFont()).charWidth('0');
		symbolWidth = getFontMetrics(getFont()).charWidth('A');

		// Each hex cell is two digits wide plus two and a half annotation-font digits, which
		// leaves space for the annotation that paintAnnotation draws right after the digits.
		setColumnWidth(digitWidth * 2 + (int)(getFontMetrics(annotationFont).charWidth('0') * 2.5f));

		fontDescent = getFontMetrics(getFont()).getDescent();

		// cache all needed font styles
		fonts = new Font[4];
		// Index i is passed as a style, so fonts[0..3] hold plain, bold, italic and bold-italic,
		// matching the Font.BOLD and Font.ITALIC bits combined in paintValue and paintSymbol.
		for (int i = 0; i < fonts.length; i++)
			fonts[i] = getFont().deriveFont(i);

		setAutoscrolls(true);

		setFocusable(true);

		installListeners();
	}

	/**
	 * A plain left click sets a single-cell selection, and a shift-click or drag extends it from
	 * the current anchor.
	 */
	private void installListeners()
	{
		addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent event)
			{
				if (SwingUtilities.isLeftMouseButton(event))
				{
					Point p = event.getPoint();
					if (event.isShiftDown())
						setSelectionEnd(rowAtPoint(p), columnAtPoint(p));
					else
						setSelection(rowAtPoint(p), columnAtPoint(p));
				}
			}
		});

		addMouseMotionListener(new MouseMotionAdapter()
		{
			public void mouseDragged(MouseEvent event)
			{
				if (SwingUtilities.isLeftMouseButton(event))
				{
					Point p = event.getPoint();
					setSelectionEnd(rowAtPoint(p), columnAtPoint(p));
				}
			}
		});

		addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent event)
			{
				// Any modifier besides Shift and the platform menu shortcut key makes the editor
				// ignore the key, leaving such combinations to other handlers.
				if ((event.getModifiers() &
					~(KeyEvent.SHIFT_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())) != 0)
					return;

				switch (event.getKeyCode())
				{
				case KeyEvent.VK_PAGE_UP:
					// Page keys move by the number of whole rows that fit in the visible area: a
					// 300-pixel viewport with 15-pixel rows moves 20 rows.
					if (event.isShiftDown())
					{
						setSelectionEnd(getSelectedRow() - getVisibleRect().height / rowHeight, getSelectedColumn());
					}
					else
					{
						setSelection(getSelectedRow() - getVisibleRect().height / rowHeight, getSelectedColumn());
					}
					event.consume();
					break;

				case KeyEvent.VK_PAGE_DOWN:
					if (event.isShiftDown())
					{
						setSelectionEnd(getSelectedRow() + getVisibleRect().height / rowHeight, getSelectedColumn());
					}
					else
					{
						setSelection(getSelectedRow() + getVisibleRect().height / rowHeight, getSelectedColumn());
					}
					event.consume();
					break;

				case KeyEvent.VK_END:
					// With the menu shortcut key held, End goes to the last row and Home goes to
					// cell 0,0; without it they go to the end or start of the caret's row.
					if ((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0)
					{
						if (event.isShiftDown())
							setSelectionEnd(model.getRowCount(), model.getColumnCount(model.getRowCount()) - 1);
						else
							setSelection(model.getRowCount(), model.getColumnCount(model.getRowCount()) - 1);
					}
					else
					{
						if (event.isShiftDown())
							setSelectionEnd(getSelectedRow(), model.getColumnCount(getSelectedRow()) - 1);
						else
							setSelection(getSelectedRow(), model.getColumnCount(getSelectedRow()) - 1);
					}
					break;

				case KeyEvent.VK_HOME:
					if ((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0)
					{
						if (event.isShiftDown())
							setSelectionEnd(0, 0);
						else
							setSelection(0, 0);
					}
					else
					{
						if (event.isShiftDown())
							setSelectionEnd(getSelectedRow(), 0);
						else
							setSelection(getSelectedRow(), 0);
					}
					break;

				case KeyEvent.VK_LEFT:
					// With the menu shortcut key held, Left and Right jump to the start or end of
					// the caret's row; otherwise they step one cell, and setSelection wraps across
					// row ends.
					if ((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0)
					{
						if (event.isShiftDown())
							setSelectionEnd(getSelectedRow(), 0);
						else
							setSelection(getSelectedRow(), 0);
					}
					else
					{
						if (event.isShiftDown())
							setSelectionEnd(getSelectedRow(), getSelectedColumn() - 1);
						else
							setSelection(getSelectedRow(), getSelectedColumn() - 1);
					}
					event.consume();
					break;

				case KeyEvent.VK_RIGHT:
					if ((event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0)
					{
						if (event.isShiftDown())
							setSelectionEnd(getSelectedRow(), model.getColumnCount(getSelectedRow()) - 1);
						else
							setSelection(getSelectedRow(), model.getColumnCount(getSelectedRow()) - 1);
					}
					else
					{
						if (event.isShiftDown())
							setSelectionEnd(getSelectedRow(), getSelectedColumn() + 1);
						else
							setSelection(getSelectedRow(), getSelectedColumn() + 1);
					}
					event.consume();
					break;

				case KeyEvent.VK_UP:
					if (event.isShiftDown())
						setSelectionEnd(getSelectedRow() - 1, getSelectedColumn());
					else
						setSelection(getSelectedRow() - 1, getSelectedColumn());
					event.consume();
					break;

				case KeyEvent.VK_DOWN:
					if (event.isShiftDown())
						setSelectionEnd(getSelectedRow() + 1, getSelectedColumn());
					else
						setSelection(getSelectedRow() + 1, getSelectedColumn());
					event.consume();
					break;
				}
			}

			public void keyTyped(KeyEvent event)
			{
				// Only digits and lowercase a to f are handled; each is converted to its value
				// 0..15 and passed on.
				char c = event.getKeyChar();
				switch (c)
				{
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					valueTyped(c - '0');
					break;
				case 'a':
				case 'b':
				case 'c':
				case 'd':
				case 'e':
				case 'f':
					valueTyped(c - 'a' + 10);
					break;
				}
			}
		});
	}

	/**
	 * Typing a byte takes two keystrokes: the first stores the high digit and enters low-nybble
	 * mode, the second writes the combined value to every selected cell and moves the caret one
	 * cell right, which also leaves that mode. Typing '3' then 'a' writes 0x3A.
	 */
	private void valueTyped(int value)
	{
		if (lowNybbleSelected)
		{
			for (int i = getFirstSelectedRow(); i <= getLastSelectedRow(); i++)
			{
				// Walks the selection in row order: the first row starts at the first selected
				// column, the last row stops at the last selected column, and rows in between are
				// covered completely.
				for (int j = i == getFirstSelectedRow() ? getFirstSelectedColumn() : 0;
					j <= (i == getLastSelectedRow() ? getLastSelectedColumn() : model.getColumnCount(i) - 1); j++)
				{
					model.setValueAt(selectionHiNybbleValue | value, i, j);
				}
			}

			setSelection(getSelectedRow(), getSelectedColumn() + 1);
		}
		else
		{
			lowNybbleSelected = true;
			selectionHiNybbleValue = value << 4;
		}
		// Repaints the selection so the pending high digit, or the new values, show at once.
		repaintRange(getFirstSelectedRow(), getFirstSelectedColumn(), getLastSelectedRow(), getLastSelectedColumn());
	}

	/**
	 * Ignores font changes so the monospaced font set in the constructor stays in place, along
	 * with the metrics, widths and cached style fonts derived from it.
	 */
	@Override
	public void setFont(Font font)
	{
	}

	/**
	 * Falls back to the component font for a style outside 0..3.
	 */
	private Font getFont(int style)
	{
		if (style >= 0 && style < fonts.length)
			return fonts[style];
		return getFont();
	}

	public void setModel(HexEditorModel model)
	{
		// Replacing the model moves the listener from the old model to the new one, then treats
		// the change as a full reset through modelChanged(null).
		if (model == null)
			throw new IllegalArgumentException("Cannot set a null HexEditorModel");
		if (this.model != model)
		{
			if (this.model != null)
				this.model.removeHexEditorModelListener(this);
			this.model = model;
			model.addHexEditorModelListener(this);
			modelChanged(null);
		}
	}

	public void setSelectionModel(HexEditorSelectionModel selectionModel)
	{
		if (selectionModel == null)
			throw new IllegalArgumentException("Cannot set a null HexEditorSelectionModel");
		if (this.selectionModel != selectionModel)
		{
			if (this.selectionModel != null)
				this.selectionModel.removeHexEditorSelectionListener(this);
			this.selectionModel = selectionModel;
			selectionModel.addHexEditorSelectionListener(this);
			repaint();
		}
	}

	public void setColorModel(HexEditorColorModel colorModel)
	{
		if (colorModel == null)
			throw new IllegalArgumentException("Cannot set a null HexEditorColorModel");
		if (this.colorModel != colorModel)
		{
			this.colorModel = colorModel;
			repaint();
		}
	}

	public void setAnnotationModel(HexEditorAnnotationModel annotationModel)
	{
		if (annotationModel == null)
			throw new IllegalArgumentException("Cannot set a null HexEditorAnnotationModel");
		if (this.annotationModel != annotationModel)
		{
			this.annotationModel = annotationModel;
			repaint();
		}
	}

	public void setStyleModel(HexEditorStyleModel styleModel)
	{
		if (styleModel == null)
			throw new IllegalArgumentException("Cannot set a null HexEditorStyleModel");
		if (this.styleModel != styleModel)
		{
			this.styleModel = styleModel;
			repaint();
		}
	}

	public HexEditorModel getModel()
	{
		return model;
	}

	public HexEditorSelectionModel getSelectionModel()
	{
		return selectionModel;
	}

	/**
	 * Precondition: the height must be at least fontHeight, or an IllegalArgumentException is
	 * thrown.
	 */
	public void setRowHeight(int rowHeight)
	{
		if (rowHeight < fontHeight)
			throw new IllegalArgumentException("New row height less than font height");
		this.rowHeight = rowHeight;
		resizeAndRepaint();
	}

	public int getRowHeight()
	{
		return rowHeight;
	}

	/**
	 * Precondition: the width must fit at least two digits; textStartX and the preferred size are
	 * recomputed afterwards.
	 */
	public void setColumnWidth(int columnWidth)
	{
		if (columnWidth < digitWidth * 2)
			throw new IllegalArgumentException("New column width less than two times digit width");
		this.columnWidth = columnWidth;
		resizeAndRepaint();
	}

	public int getColumnWidth()
	{
		return columnWidth;
	}

	/**
	 * Cells past the end of a row wrap to the start of the next row, and cells before column 0
	 * wrap to the end of the previous row; at the very first and last cells the column is clamped
	 * instead. With 16 columns, (3, 16) becomes (4, 0) and (3, -1) becomes (2, 15). The row is
	 * then clamped into range.
	 */
	public void setSelection(int row, int column)
	{
		if (column >= model.getColumnCount(row))
		{
			if (row < model.getRowCount() - 1)
			{
				column = 0;
				row++;
			}
			else
				column = model.getColumnCount(row) - 1;
		}
		else if (column < 0)
		{
			if (row > 0)
			{
				row--;
				column = model.getColumnCount(row) - 1;
			}
			else
				column = 0;
		}
		if (row < 0)
			row = 0;
		else if (row >= model.getRowCount())
			row = model.getRowCount() - 1;

		// Any half-typed byte is discarded when the caret moves.
		lowNybbleSelected = false;

		selectionModel.setSelection(row, column);
		requestFocusInWindow();
	}

	/**
	 * Moves one end of an existing selection while the other stays as the anchor; it does nothing
	 * when there is no selection or the row is negative.
	 */
	public void setSelectionEnd(int row, int column)
	{
		if (row < 0 || selectionModel.isSelectionEmpty())
			return;

		// A target before the selection makes the first end the moving one, and a target after it
		// makes the last end move; a target inside keeps the previous choice, so dragging back
		// shrinks the range from the same end.
		if (row < getFirstSelectedRow() ||
			(row == getFirstSelectedRow() && column < getFirstSelectedColumn()))
			headSelection = true;
		else if (row > getLastSelectedRow() ||
			(row == getLastSelectedRow() && column > getLastSelectedColumn()))
			headSelection = false;

		if (column >= model.getColumnCount(row))
		{
			if (row < model.getRowCount() - 1)
			{
				column = 0;
				row++;
			}
			else
				column = model.getColumnCount(row) - 1;
		}
		else if (column < 0)
		{
			if (row > 0)
			{
				row--;
				column = model.getColumnCount(row) - 1;
			}
			else
				column = 0;
		}
		if (row < 0)
			row = 0;
		else if (row >= model.getRowCount())
			row = model.getRowCount() - 1;

		lowNybbleSelected = false;

		// The end that did not move is read back from the selection model and kept unchanged.
		if (headSelection)
			selectionModel.setSelection(row, column,
				getLastSelectedRow(), getLastSelectedColumn());
		else
			selectionModel.setSelection(getFirstSelectedRow(), getFirstSelectedColumn(),
				row, column);

		requestFocusInWindow();
	}

	public void clearSelection()
	{
		selectionModel.clearSelection();
	}

	/**
	 * Returns the caret position, meaning the end of the selection that keyboard and mouse
	 * extensions move.
	 */
	public int getSelectedRow()
	{
		if (headSelection)
			return getFirstSelectedRow();
		else
			return getLastSelectedRow();
	}

	public int getSelectedColumn()
	{
		if (headSelection)
			return getFirstSelectedColumn();
		else
			return getLastSelectedColumn();
	}

	public int getFirstSelectedRow()
	{
		return selectionModel.getFirstSelectedRow();
	}

	public int getLastSelectedRow()
	{
		return selectionModel.getLastSelectedRow();
	}

	public int getFirstSelectedColumn()
	{
		return selectionModel.getFirstSelectedColumn();
	}

	public int getLastSelectedColumn()
	{
		return selectionModel.getLastSelectedColumn();
	}

	/**
	 * Points at or right of textStartX map into the symbol area, and others into the hex area. A
	 * point in the gap between the two areas yields an index past the row's last column, so -1 is
	 * returned.
	 */
	public int columnAtPoint(Point p)
	{
		int row = rowAtPoint(p);
		if (row < 0)
			return -1;

		int column;
		if (p.x >= textStartX)
			column = (p.x - textStartX) / symbolWidth;
		else
			column = Math.floorDiv(p.x, columnWidth);
		if (column < 0 || column >= model.getColumnCount(row))
			return -1;
		else
			return column;
	}

	public int rowAtPoint(Point p)
	{
		// floorDiv keeps negative y negative, so points above the component map to -1 instead of
		// row 0.
		int row = Math.floorDiv(p.y, rowHeight);
		if (row < 0 || row >= model.getRowCount())
			return -1;
		else
			return row;
	}

	private void resizeAndRepaint()
	{
		// The symbol area starts a quarter column after the hex cells of row 0: with 16 columns 30
		// pixels wide, textStartX is 16.25 * 30 = 487.
		textStartX = (int)((model.getColumnCount(0) + 0.25f) * columnWidth);
		revalidate();
		repaint();
	}

	@Override
	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	@Override
	public Dimension getPreferredSize()
	{
		// Size follows row 0's column count for width and the row count for height.
		return new Dimension(textStartX + model.getColumnCount(0) * symbolWidth, model.getRowCount() * rowHeight);
	}

	public Dimension getPreferredScrollableViewportSize()
	{
		// The viewport asks for the full width but a fixed height of 400 pixels, with the rest
		// reachable by scrolling.
		return new Dimension(getPreferredSize().width, 400);
	}

	public int getScrollableBlockIncrement(Rectangle rectangle, int orientation, int direction)
	{
		// Block scrolls are rounded down to whole rows or columns: a 100-pixel-high view with
		// 15-pixel rows scrolls 90 pixels.
		if (orientation == SwingConstants.VERTICAL)
			return rectangle.height - rectangle.height % rowHeight;
		else if (orientation == SwingConstants.HORIZONTAL)
			return rectangle.width - rectangle.width % columnWidth;
		else
			return 0;
	}

	/**
	 * Neither dimension tracks the viewport, so an enclosing scroll pane shows scrollbars instead
	 * of squeezing the grid.
	 */
	public boolean getScrollableTracksViewportHeight()
	{
		return false;
	}

	public boolean getScrollableTracksViewportWidth()
	{
		return false;
	}

	public int getScrollableUnitIncrement(Rectangle rectangle, int orientation, int direction)
	{
		if (orientation == SwingConstants.VERTICAL)
			return rowHeight;
		else if (orientation == SwingConstants.HORIZONTAL)
			return columnWidth;
		else
			return 0;
	}

	public void modelChanged(HexEditorModelEvent event)
	{
		// A null event or one reaching past the current row count is treated as a structural
		// change: the selection is cleared and the size and text start recomputed. Otherwise only
		// the changed hex cells are repainted.
		if (event == null || event.getLastRow() >= model.getRowCount())
		{
			clearSelection();
			resizeAndRepaint();
		}
		else
		{
			if (event.getFirstRow() == event.getLastRow())
			{
				repaint(event.getFirstColumn() * columnWidth,
					event.getFirstRow() * rowHeight,
					columnWidth * (event.getLastColumn() - event.getFirstColumn() + 1),
					rowHeight);
			}
			else
			{
				// A change over several rows repaints full rows, sized by the first changed row's
				// column count.
				repaint(0, event.getFirstRow() * rowHeight,
					columnWidth * model.getColumnCount(event.getFirstRow()),
					(event.getLastRow() - event.getFirstRow() + 1) * rowHeight);
			}
		}
	}

	public void valueChanged(HexEditorSelectionEvent event)
	{
		int firstColumn = event.getFirstColumn();
		int firstRow = event.getFirstRow();
		int lastColumn = event.getLastColumn();
		int lastRow = event.getLastRow();

		// The old highlighted range is repainted first so its selection colors are erased, then
		// the new range becomes the one remembered for next time.
		repaintRange(prevSelectedFirstRow, prevSelectedFirstColumn,
			prevSelectedLastRow, prevSelectedLastColumn);

		prevSelectedFirstRow = firstRow;
		prevSelectedFirstColumn = firstColumn;
		prevSelectedLastRow = lastRow;
		prevSelectedLastColumn = lastColumn;

		// Only an event with non-negative first row and column starts cursor handling, scrolling
		// and repainting.
		if (firstRow >= 0 && firstColumn >= 0)
		{
			// Restarting the timer restarts the blink phase, so the cursor shows at once after
			// each move instead of possibly staying hidden until the next tick.
			if (cursorTimer.isRunning())
				cursorTimer.restart();
			cursorVisible = true;

			// The caret end is scrolled into view, so extending a selection upward follows its
			// first cell.
			if (headSelection)
			{
				scrollRectToVisible(new Rectangle(firstColumn * columnWidth, firstRow * rowHeight, columnWidth, rowHeight));
			}
			else
			{
				scrollRectToVisible(new Rectangle(lastColumn * columnWidth, lastRow * rowHeight, columnWidth, rowHeight));
			}

			repaintRange(firstRow, firstColumn, lastRow, lastColumn);
		}
	}

	/**
	 * Repaints matching strips in both the hex area and the symbol area. A single-row range covers
	 * only its columns, while a multi-row range repaints full rows in both areas.
	 */
	private void repaintRange(int firstRow, int firstColumn, int lastRow, int lastColumn)
	{
		if (firstRow == lastRow)
		{
			repaint(firstColumn * columnWidth, firstRow * rowHeight,
				columnWidth * (lastColumn - firstColumn + 1),
				rowHeight);
			repaint(textStartX + firstColumn * symbolWidth, firstRow * rowHeight,
				symbolWidth * (lastColumn - firstColumn + 1),
				rowHeight);
		}
		else
		{
			repaint(0, firstRow * rowHeight,
				columnWidth * model.getColumnCount(firstRow),
				rowHeight * (lastRow - firstRow + 1));
			repaint(textStartX, firstRow * rowHeight,
				symbolWidth * model.getColumnCount(firstRow),
				rowHeight * (lastRow - firstRow + 1));
		}
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		Graphics2D g2d = (Graphics2D)g;

		// An opaque component must fill its whole clip, since Swing does not paint behind it.
		if (isOpaque())
		{
			g2d.setColor(getBackground());
			g2d.fill(g2d.getClip());
		}

		Rectangle clip = g2d.getClipBounds();

		g2d.setColor(getForeground());

		// paint hex values

		int firstRow = clip.y / rowHeight;
		if (firstRow < 0)
			firstRow = 0;

		// Only rows intersecting the clip are painted, capped at the last model row.
		int lastRow = (clip.y + clip.height - 1) / rowHeight;
		if (lastRow >= model.getRowCount())
			lastRow = model.getRowCount() - 1;

		int firstColumn = clip.x / columnWidth;
		if (firstColumn < 0)
			firstColumn = 0;

		for (int i = firstRow; i <= lastRow; i++)
		{
			// Text baseline sits fontDescent above the row's bottom edge: with 15-pixel rows and a
			// descent of 3, row 2 has its baseline at y 42.
			int y = (i + 1) * rowHeight - fontDescent;

			// Recomputed per row because rows may have different column counts.
			int lastColumn = (clip.x + clip.width - 1) / columnWidth;
			if (lastColumn >= model.getColumnCount(i))
				lastColumn = model.getColumnCount(i) - 1;

			for (int j = firstColumn; j <= lastColumn; j++)
			{
				paintValue(i, j, y, g2d);
				paintAnnotation(i, j, y, g2d);
			}

			// paint symbols
			int cFirstColumn = (clip.x - textStartX) / symbolWidth;
			if (cFirstColumn < 0)
				cFirstColumn = 0;

			int cLastColumn = (clip.x - textStartX + clip.width - 1) / symbolWidth;
			if (cLastColumn >= model.getColumnCount(i))
				cLastColumn = model.getColumnCount(i) - 1;

			for (int j = cFirstColumn; j <= cLastColumn; j++)
				paintSymbol(i, j, y, g2d);
		}
	}

	/**
	 * The cell's bold and italic flags form a style index into the cached fonts.
	 */
	private void paintValue(int row, int column, int y, Graphics2D g2d)
	{
		int style = 0;
		if (styleModel.isBold(row, column))
			style |= Font.BOLD;
		if (styleModel.isItalic(row, column))
			style |= Font.ITALIC;
		g2d.setFont(getFont(style));

		String text;
		if (selectionModel.isSelected(row, column))
		{
			// While low-nybble mode is active, a selected cell shows the pending high digit
			// combined with its current low digit, a preview of the byte being typed.
			if (!lowNybbleSelected)
				text = HEX_STRINGS[model.getValueAt(row, column) & 0xff];
			else
				text = HEX_STRINGS[(selectionHiNybbleValue | (model.getValueAt(row, column) & 0xf))];

			if (cursorVisible)
			{
				// In the visible blink phase one digit is highlighted as the cursor: the low digit
				// while waiting for the second keystroke, the high digit otherwise.
				if (lowNybbleSelected)
				{
					drawString(g2d, text.substring(0, 1), column * columnWidth, row * rowHeight, y,
						colorModel.getForegroundAt(row, column),
						colorModel.getBackgroundAt(row, column));
					drawString(g2d, text.substring(1), column * columnWidth + digitWidth, row * rowHeight, y,
						colorModel.getSelectionForegroundAt(row, column),
						colorModel.getSelectionBackgroundAt(row, column));
				}
				else
				{
					drawString(g2d, text.substring(0, 1), column * columnWidth, row * rowHeight, y,
						colorModel.getSelectionForegroundAt(row, column),
						colorModel.getSelectionBackgroundAt(row, column));
					drawString(g2d, text.substring(1), column * columnWidth + digitWidth, row * rowHeight, y,
						colorModel.getForegroundAt(row, column),
						colorModel.getBackgroundAt(row, column));
				}
			}
			else
			{
				drawString(g2d, text, column * columnWidth, row * rowHeight, y,
					colorModel.getForegroundAt(row, column), colorModel.getBackgroundAt(row, column));
			}
		}
		else
		{
			drawString(g2d, HEX_STRINGS[model.getValueAt(row, column) & 0xff], column * columnWidth, row * rowHeight, y,
				colorModel.getForegroundAt(row, column), colorModel.getBackgroundAt(row, column));
		}

		if (styleModel.isStrikedThrough(row, column))
		{
			// Strike-through runs across both digits, about half a font height above the row's
			// bottom edge.
			g2d.drawLine(column * columnWidth,
				(row + 1) * rowHeight + 1 - fontHeight / 2,
				column * columnWidth + 2 * digitWidth - 1,
				(row + 1) * rowHeight + 1 - fontHeight / 2);
		}

		if (styleModel.isUnderlined(row, column))
		{
			g2d.drawLine(column * columnWidth,
				(row + 1) * rowHeight - 1,
				column * columnWidth + 2 * digitWidth - 1,
				(row + 1) * rowHeight - 1);
		}
	}

	/**
	 * Fills a background behind the digits, one digitWidth per character and one pixel inside the
	 * row's top, when a background color is given; a null text color falls back to the component
	 * foreground.
	 */
	private void drawString(Graphics2D g2d, String text, int x, int y, int baseline, Color color, Color backgroundColor)
	{
		if (backgroundColor != null)
		{
			g2d.setColor(backgroundColor);
			g2d.fillRect(x, y + 1, digitWidth * text.length(), fontHeight - 1);
		}

		g2d.setColor(color != null ? color : getForeground());
		SwingUtilities2.drawString(LABEL, g2d, text, x, baseline);
	}

	/**
	 * Annotations are drawn in the smaller font directly after the two hex digits, on a baseline
	 * raised by the annotation font's descent.
	 */
	private void paintAnnotation(int row, int column, int y, Graphics2D g2d)
	{
		String annotation = annotationModel.getAnnotation(row, column);
		if (annotation != null)
		{
			g2d.setColor(getForeground());
			g2d.setFont(annotationFont);
			SwingUtilities2.drawString(LABEL, g2d, annotation,
				column * columnWidth + 2 * digitWidth, y - annotationDescent);
		}
	}

	private void paintSymbol(int row, int column, int y, Graphics2D g2d)
	{
		int style = 0;
		if (styleModel.isBold(row, column))
			style |= Font.BOLD;
		if (styleModel.isItalic(row, column))
			style |= Font.ITALIC;
		g2d.setFont(getFont(style));

		String symbol = model.getSymbolAt(row, column);
		// A one-character symbol the main font cannot display is shown as '.', and a whitespace
		// symbol as a plain space.
		if (symbol.length() == 1)
		{
			if (!getFont().canDisplay(symbol.charAt(0)))
				symbol = ".";
			if (Character.isWhitespace(symbol.charAt(0)))
				symbol = " ";
		}

		Color fgColor, bgColor;
		// Selected symbols get selection colors only in the visible blink phase, so a single
		// selected symbol blinks together with its hex cell.
		if (selectionModel.isSelected(row, column) && cursorVisible)
		{
			fgColor = colorModel.getSelectionForegroundAt(row, column);
			bgColor = colorModel.getSelectionBackgroundAt(row, column);
		}
		else
		{
			fgColor = colorModel.getForegroundAt(row, column);
			bgColor = colorModel.getBackgroundAt(row, column);
		}

		drawSymbol(g2d, symbol, textStartX + column * symbolWidth, row * rowHeight, y, fgColor, bgColor);

		if (styleModel.isStrikedThrough(row, column))
		{
			g2d.drawLine(textStartX + column * symbolWidth,
				(row + 1) * rowHeight + 1 - fontHeight / 2,
				textStartX + (column + 1) * symbolWidth - 1,
				(row + 1) * rowHeight + 1 - fontHeight / 2);
		}

		if (styleModel.isUnderlined(row, column))
		{
			g2d.drawLine(textStartX + column * symbolWidth,
				(row + 1) * rowHeight - 1,
				textStartX + (column + 1) * symbolWidth - 1,
				(row + 1) * rowHeight - 1);
		}
	}

	private void drawSymbol(Graphics2D g2d, String text, int x, int y, int baseline, Color color, Color backgroundColor)
	{
		if (backgroundColor != null)
		{
			g2d.setColor(backgroundColor);
			g2d.fillRect(x, y + 1, symbolWidth, fontHeight - 1);
		}

		g2d.setColor(color != null ? color : getForeground());
		// Symbols longer than one character are drawn in the annotation font and centered in the
		// cell; the finally block puts back the component's main font.
		if (text.length() > 1)
		{
			Font componentFont = getFont();
			try
			{
				g2d.setFont(annotationFont);
				SwingUtilities2.drawString(LABEL, g2d, text,
					x + (symbolWidth - getFontMetrics(annotationFont)
					.stringWidth(text)) / 2, baseline);
			}
			finally
			{
				g2d.setFont(componentFont);
			}
		}
		else
		{
			SwingUtilities2.drawString(LABEL, g2d, text,
				x + (symbolWidth - getFontMetrics(g2d.getFont()).stringWidth(text)) / 2, baseline);
		}
	}

	/**
	 * Sets symbolWidth to the widest given symbol, but never below digitWidth. One-character
	 * symbols are measured in the main font and longer ones in the annotation font, matching how
	 * drawSymbol draws them. A null collection leaves the width unchanged, and null entries are
	 * skipped.
	 */
	public void updateSymbolWidth(Collection<String> symbols)
	{
		if (symbols == null)
			return;

		int width = digitWidth;
		for (String symbol : symbols)
		{
			if (symbol != null)
			{
				int symWidth = getFontMetrics(symbol.length() == 1 ? getFont() : annotationFont).stringWidth(symbol);
				if (symWidth > width)
					width = symWidth;
			}
		}

		symbolWidth = width;
		resizeAndRepaint();
	}

	// convenience methods

	public int[] getSelectedBytes()
	{
		// An empty selection gives an empty array; otherwise values are gathered in row order
		// using the same walk as valueTyped.
		if (selectionModel.isSelectionEmpty())
			return new int[0];

		List<Integer> buf = new ArrayList<Integer>();
		for (int i = getFirstSelectedRow(); i <= getLastSelectedRow(); i++)
		{
			for (int j = i == getFirstSelectedRow() ? getFirstSelectedColumn() : 0;
				j <= (i == getLastSelectedRow() ? getLastSelectedColumn() : model.getColumnCount(i) - 1); j++)
			{
				buf.add(model.getValueAt(i, j));
			}
		}

		int[] bytes = new int[buf.size()];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = buf.get(i);
		return bytes;
	}

	public boolean canCopyToClipboard()
	{
		return !selectionModel.isSelectionEmpty();
	}

	/**
	 * Writes the selected bytes as "$XX" tokens, separated by spaces and 16 to a line. The counter
	 * reaches 16 after the sixteenth byte, so the seventeenth starts a new line and resets the
	 * counter to 1.
	 */
	public void copyToClipboard()
	{
		if (!canCopyToClipboard())
			return;

		// copy byte representation to clipboard
		StringBuilder buf = new StringBuilder();
		int b = 0;
		for (int i : getSelectedBytes())
		{
			if (b++ < 16)
			{
				if (buf.length() != 0)
					buf.append(' ');
			}
			else
			{
				buf.append('\n');
				b = 1;
			}
			buf.append(String.format("$%02X", i));
		}

		final String data = buf.toString();

		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable()
		{
			public boolean isDataFlavorSupported(DataFlavor flavor)
			{
				return DataFlavor.stringFlavor.equals(flavor);
			}

			public DataFlavor[] getTransferDataFlavors()
			{
				return new DataFlavor[]
				{
					DataFlavor.stringFlavor
				};
			}

			public Object getTransferData(DataFlavor flavor)
				throws UnsupportedFlavorException, IOException
			{
				if (!isDataFlavorSupported(flavor))
					throw new UnsupportedFlavorException(flavor);
				return data;
			}
		}, null);
	}

	/**
	 * Concatenates the symbols of the selected cells in row order, with no separators.
	 */
	public void copyTextToClipboard()
	{
		if (!canCopyToClipboard())
			return;

		String data = "";
		for (int i = getFirstSelectedRow(); i <= getLastSelectedRow(); i++)
		{
			for (int j = i == getFirstSelectedRow() ? getFirstSelectedColumn() : 0;
				j <= (i == getLastSelectedRow() ? getLastSelectedColumn() : model.getColumnCount(i) - 1); j++)
			{
				data += model.getSymbolAt(i, j);
			}
		}

		final String dataString = data;
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable()
		{
			public boolean isDataFlavorSupported(DataFlavor flavor)
			{
				return DataFlavor.stringFlavor.equals(flavor);
			}

			public DataFlavor[] getTransferDataFlavors()
			{
				return new DataFlavor[]
				{
					DataFlavor.stringFlavor
				};
			}

			public Object getTransferData(DataFlavor flavor)
				throws UnsupportedFlavorException, IOException
			{
				if (!isDataFlavorSupported(flavor))
					throw new UnsupportedFlavorException(flavor);
				return dataString;
			}
		}, null);
	}

	/**
	 * Reports true only when something is selected and every whitespace-separated token left after
	 * stripping non-hex characters parses as a hexadecimal int. An IllegalStateException, thrown
	 * while the clipboard is busy, gives false.
	 */
	public boolean canPasteFromClipboard()
	{
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		try
		{
			if (!selectionModel.isSelectionEmpty() && clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor))
			{
				String data = (String)clipboard.getData(DataFlavor.stringFlavor);
				data = data.replaceAll("[^0-9A-Fa-f\\s]", "");
				
				String[] reps = data.split("\\s+");
				for (int j = 0; j < reps.length; j++)
				{
					try
					{
						// tests whether the substring can be parsed as an int
						Integer.parseInt(reps[j], 16);
					}
					catch (NumberFormatException e)
					{
						return false;
					}
				}
				return true;
			}
		}
		catch (IllegalStateException e)
		{
			return false;
		}
		catch (UnsupportedFlavorException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Strips non-hex characters and parses each whitespace-separated token as a hex int. Each
	 * token is split into bytes from the low end, so "1234" yields 0x34 then 0x12, and "0" yields
	 * one zero byte. The bytes are written from the first selected cell onward, and the selection
	 * is widened to end at the last cell written.
	 */
	public void pasteFromClipboard()
	{
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		try
		{
			if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor))
			{
				String data = (String)clipboard.getData(DataFlavor.stringFlavor);
				data = data.replaceAll("[^0-9A-Fa-f\\s]", "");
				
				String[] reps = data.split("\\s+");
				List<Integer> values = new ArrayList<Integer>();
				// lastRow is the row count, used as an exclusive bound when the write position
				// advances past the end of a row.
				int lastRow = model.getRowCount(), row = getFirstSelectedRow(), column = getFirstSelectedColumn();
				for (int j = 0; j < reps.length; j++)
				{
					// split the input into bytes
					int value = Integer.parseInt(reps[j], 16);
					while (true)
					{
						values.add(value & 0xff);
						if (++column >= model.getColumnCount(row))
						{
							if (++row < lastRow)
								column = 0;
							else
							{
								// At the very end of the grid the position is pinned just past the
								// last cell of the last row, so the selection computed below stops
								// there.
								column = model.getColumnCount(--row);
								break;
							}
						}
						value = value >> 8;
						if (value <= 0)
							break;
					}
				}

				// The position points one cell past the last pasted byte, so stepping back one,
				// and wrapping to the previous row's end at column 0, gives the selection's last
				// cell.
				if (--column < 0)
					column = model.getColumnCount(--row) - 1;
				// Sets the range on the selection model directly, keeping the first selected cell
				// as the start; this bypasses the wrapping and clamping in setSelectionEnd.
				selectionModel.setSelection(getFirstSelectedRow(), getFirstSelectedColumn(), row, column);

				row = getFirstSelectedRow();
				column = getFirstSelectedColumn();

				// Values are written only after parsing has finished, so a token too large for an
				// int throws NumberFormatException before any cell changes and the paste is
				// dropped silently.
				for (int j = 0; j < values.size(); j++)
				{
					model.setValueAt(values.get(j), row, column++);

					if (column >= model.getColumnCount(row))
					{
						if (++row < lastRow)
							column = 0;
						else
							break;
					}
				}
			}
		}
		catch (UnsupportedFlavorException e)
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
		}
		catch (NumberFormatException e)
		{
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
