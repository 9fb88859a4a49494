/*
 * Checks two things. Properties.getInt throws NumberFormatException for a missing or non-numeric
 * value unless a default is given. RecentFiles lists added files newest first without duplicates,
 * selects the item matching the stored property and writes a file back to it when its item is
 * clicked.
 */
package common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import javax.swing.JRadioButtonMenuItem;

import org.junit.jupiter.api.Test;

class SettingsTest {
	@Test
	void getIntThrowsForMissingAndBadValuesUnlessGivenADefault() {
		Properties properties = new Properties();
		assertThrows(NumberFormatException.class, () -> properties.getInt("Width"));
		properties.setProperty("Width", "wide");
		assertThrows(NumberFormatException.class, () -> properties.getInt("Width"));
		// The default covers the unparsable value "wide" as well as a missing key.
		assertEquals(32, properties.getInt("Width", 32));
		properties.setProperty("Width", "300");
		assertEquals(300, properties.getInt("Width", 32));
	}

	@Test
	void recentFilesKeepTheNewestFirstAndCheckTheStoredOne() {
		Properties properties = new Properties();
		RecentFiles recentFiles = new RecentFiles(properties, "GameBoyBootROM");
		recentFiles.add(new File("a.bin"));
		recentFiles.add(new File("b.bin"));
		// Adding a.bin again moves it to the front instead of adding a second entry, so two items
		// remain.
		recentFiles.add(new File("a.bin"));
		properties.setProperty("GameBoyBootROM", "b.bin");

		List<JRadioButtonMenuItem> items = recentFiles.generateMenuItems();
		assertEquals(2, items.size());
		assertEquals("a.bin", items.get(0).getText());
		assertEquals("b.bin", items.get(1).getText());
		assertTrue(!items.get(0).isSelected() && items.get(1).isSelected());

		items.get(0).doClick();
		assertEquals("a.bin", properties.getProperty("GameBoyBootROM"));
	}
}
