package hexeditor;

import java.awt.Color;

import javax.swing.UIManager;

/**
 * Selected cells take the look and feel's selection colours, and other cells the component's.
 */
public class DefaultHexEditorColorModel implements HexEditorColorModel
{
	public Color getForegroundAt(int row, int column)
	{
		return null;
	}

	public Color getBackgroundAt(int row, int column)
	{
		return null;
	}

	public Color getSelectionForegroundAt(int row, int column)
	{
		return UIManager.getColor("Table.selectionForeground");
	}

	public Color getSelectionBackgroundAt(int row, int column)
	{
		return UIManager.getColor("Table.selectionBackground");
	}
}
