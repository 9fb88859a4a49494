/*
 * Reports four on-or-off text styles for the cell at a row and column.
 */
package hexeditor;

public interface HexEditorStyleModel
{
	boolean isBold(int row, int column);

	boolean isItalic(int row, int column);

	boolean isStrikedThrough(int row, int column);

	boolean isUnderlined(int row, int column);
}
