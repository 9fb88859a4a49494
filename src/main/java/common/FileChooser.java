package common;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * A file chooser that starts in the given directory.
 */
@SuppressWarnings("serial")
public class FileChooser extends JFileChooser {
	public FileChooser(File directory) {
		super(directory);
	}
}
