package hexeditor;

public interface HexEditorAnnotationModel
{
	/**
	 * Returns the small text drawn after the cell's digits, or null for none.
	 */
	String getAnnotation(int row, int column);
}
