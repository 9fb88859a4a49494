/*
 * Holds one cell range as its two ends and fires an event on every set or clear, even one that
 * leaves the range unchanged.
 */
package hexeditor;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects every cell from one end to the other in row-major order. Each change is reported to
 * the listeners with the new range.
 */
public class DefaultHexEditorSelectionModel implements HexEditorSelectionModel
{
	private final List<HexEditorSelectionListener> listeners = new ArrayList<HexEditorSelectionListener>();
	/**
	 * All four start at -1, so a new model is empty until setSelection is called.
	 */
	private int firstRow = -1, firstColumn = -1, lastRow = -1, lastColumn = -1;

	public void setSelection(int row, int column)
	{
		setSelection(row, column, row, column);
	}

	/**
	 * Stores the ends as given, without reordering; the caller keeps the second end not before the
	 * first, as isSelected needs.
	 */
	public void setSelection(int row1, int column1, int row2, int column2)
	{
		firstRow = row1;
		firstColumn = column1;
		lastRow = row2;
		lastColumn = column2;
		fireValueChanged();
	}

	public void clearSelection()
	{
		firstRow = firstColumn = lastRow = lastColumn = -1;
		fireValueChanged();
	}

	public boolean isSelectionEmpty()
	{
		return firstRow < 0;
	}

	/**
	 * An empty selection ends at row -1, so it holds no cell.
	 */
	public boolean isSelected(int row, int column)
	{
		// Example: ends (1,14) and (2,3) select (1,15) and (2,0), but not (1,5) or (2,4).
		return (row > firstRow || (row == firstRow && column >= firstColumn)) &&
			(row < lastRow || (row == lastRow && column <= lastColumn));
	}

	public int getFirstSelectedRow()
	{
		return firstRow;
	}

	public int getFirstSelectedColumn()
	{
		return firstColumn;
	}

	public int getLastSelectedRow()
	{
		return lastRow;
	}

	public int getLastSelectedColumn()
	{
		return lastColumn;
	}

	public void addHexEditorSelectionListener(HexEditorSelectionListener listener)
	{
		listeners.add(listener);
	}

	public void removeHexEditorSelectionListener(HexEditorSelectionListener listener)
	{
		listeners.remove(listener);
	}

	private void fireValueChanged()
	{
		// Built after the fields change, so each listener, in registration order, reads the new
		// range.
		HexEditorSelectionEvent event = new HexEditorSelectionEvent(firstRow, firstColumn, lastRow, lastColumn);
		for (HexEditorSelectionListener listener : listeners)
			listener.valueChanged(event);
	}
}
