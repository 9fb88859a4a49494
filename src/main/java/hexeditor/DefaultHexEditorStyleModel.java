/*
 * Answers false for every style at every cell, so each cell is plain: not bold, italic, struck
 * through or underlined.
 */
package hexeditor;

public class DefaultHexEditorStyleModel implements HexEditorStyleModel
{
	public boolean isBold(int row, int column)
	{
		return false;
	}

	public boolean isItalic(int row, int column)
	{
		return false;
	}

	public boolean isStrikedThrough(int row, int column)
	{
		return false;
	}

	public boolean isUnderlined(int row, int column)
	{
		return false;
	}
}
