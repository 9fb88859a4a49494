package hexeditor;

import java.awt.Color;

/**
 * Colours of single cells. Null means the component's default.
 */
public interface HexEditorColorModel
{
	Color getForegroundAt(int row, int column);

	Color getBackgroundAt(int row, int column);

	Color getSelectionForegroundAt(int row, int column);

	Color getSelectionBackgroundAt(int row, int column);
}
