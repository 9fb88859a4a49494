package hexeditor;

/**
 * A range of cells in row-major order, from the first end to the second, which is not before
 * it. An empty selection has -1 as its first row.
 */
public interface HexEditorSelectionModel
{
	void setSelection(int row, int column);

	void setSelection(int row1, int column1, int row2, int column2);

	void clearSelection();

	boolean isSelectionEmpty();

	boolean isSelected(int row, int column);

	int getFirstSelectedRow();

	int getFirstSelectedColumn();

	int getLastSelectedRow();

	int getLastSelectedColumn();

	void addHexEditorSelectionListener(HexEditorSelectionListener listener);

	void removeHexEditorSelectionListener(HexEditorSelectionListener listener);
}
