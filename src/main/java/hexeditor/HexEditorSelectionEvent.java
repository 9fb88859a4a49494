package hexeditor;

/**
 * The new selection, from the first to the last cell inclusive; all -1 when it is empty.
 */
public class HexEditorSelectionEvent
{
	private final int firstRow, firstColumn, lastRow, lastColumn;

	public HexEditorSelectionEvent(int firstRow, int firstColumn, int lastRow, int lastColumn)
	{
		this.firstRow = firstRow;
		this.firstColumn = firstColumn;
		this.lastRow = lastRow;
		this.lastColumn = lastColumn;
	}

	public int getFirstRow()
	{
		return firstRow;
	}

	public int getFirstColumn()
	{
		return firstColumn;
	}

	public int getLastRow()
	{
		return lastRow;
	}

	public int getLastColumn()
	{
		return lastColumn;
	}
}
