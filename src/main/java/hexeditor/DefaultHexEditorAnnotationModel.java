/*
 * Returns null for every cell, so no cell gets an annotation.
 */
package hexeditor;

public class DefaultHexEditorAnnotationModel implements HexEditorAnnotationModel
{
	public String getAnnotation(int row, int column)
	{
		return null;
	}
}
