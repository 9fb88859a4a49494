/*
 * Callback a selection model calls with its new range after it changes.
 */
package hexeditor;

public interface HexEditorSelectionListener
{
	void valueChanged(HexEditorSelectionEvent event);
}
