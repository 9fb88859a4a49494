package common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JRadioButtonMenuItem;

/**
 * The recently chosen files of one settings key, newest first. The list is kept in the settings
 * under the key followed by "Recent" and the position.
 */
public class RecentFiles {
	private static final int MAX_FILES = 10;

	private final Properties properties;

	private final String key;

	public RecentFiles(Properties properties, String key) {
		this.properties = properties;
		this.key = key;
	}

	/**
	 * Returns the recent files, newest first.
	 */
	private List<File> getFiles() {
		List<File> files = new ArrayList<File>();
		for (int i = 0; properties.getProperty(key + "Recent" + i) != null; i++)
			files.add(new File(properties.getProperty(key + "Recent" + i)));
		return files;
	}

	/**
	 * Puts the file first, dropping an older entry of it and the oldest past the limit.
	 */
	public void add(File file) {
		List<File> files = getFiles();
		files.remove(file);
		files.add(0, file);
		for (int i = 0; i < files.size() || properties.getProperty(key + "Recent" + i) != null; i++) {
			if (i < Math.min(files.size(), MAX_FILES))
				properties.setProperty(key + "Recent" + i, files.get(i).getPath());
			else
				properties.remove(key + "Recent" + i);
		}
	}

	/**
	 * Returns one radio item a file, checked when the key holds that file; choosing one stores it
	 * under the key.
	 */
	public List<JRadioButtonMenuItem> generateMenuItems() {
		List<JRadioButtonMenuItem> items = new ArrayList<JRadioButtonMenuItem>();
		for (final File file : getFiles()) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(file.getPath(), file.getPath().equals(properties.getProperty(key)));
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					properties.setProperty(key, file.getPath());
				}
			});
			items.add(item);
		}
		return items;
	}
}
