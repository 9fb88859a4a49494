package hexeditor;

/**
 * The bytes a HexEditor shows: rows of cells, each with a byte value and a symbol drawn in the
 * text pane.
 */
public interface HexEditorModel
{
	int getRowCount();

	int getColumnCount(int row);

	int getValueAt(int row, int column);

	void setValueAt(int value, int row, int column);

	String getSymbolAt(int row, int column);

	void addHexEditorModelListener(HexEditorModelListener listener);

	void removeHexEditorModelListener(HexEditorModelListener listener);
}
