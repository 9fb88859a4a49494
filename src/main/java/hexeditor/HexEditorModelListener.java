package hexeditor;

public interface HexEditorModelListener
{
	/**
	 * A null event means the whole model changed.
	 */
	void modelChanged(HexEditorModelEvent event);
}
