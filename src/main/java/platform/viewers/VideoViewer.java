/*
 * Combines the four video viewers into one singleton dialog by taking their content panes and
 * nesting them in split panes. open creates or reshows the dialog, and close saves its visibility,
 * position and size before disposing it. split undoes the combination and reopens each viewer
 * separately. The static viewer field and the CombineVideoViewers property together record whether
 * the combined mode is active, which isCombined reads.
 */
package platform.viewers;

import common.CheckBoxMenuItem;
import common.ScreenUtilities;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSplitPane;

import platform.Emulicious;

public class VideoViewer extends JDialog {
	private final Window owner;
	
	private static VideoViewer viewer;
	
	private VideoViewer(Window owner) {
		this.owner = owner;
		
		setTitle(Emulicious.TITLE+" - Video Viewer");
		setIconImages(owner.getIconImages());
		
		// Tiles sit over sprites on the left and the tilemap over the palette on the right. The
		// weights give each half equal extra height, give the tilemap 80 percent, and give the
		// left column 40 percent of extra width.
		JSplitPane tileSpritePane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, TileViewer.stealContentPane(owner), SpriteViewer.stealContentPane(owner));
		tileSpritePane.setResizeWeight(.5);
		JSplitPane tilemapPalettePane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, TilemapViewer.stealContentPane(owner), PaletteViewer.stealContentPane(owner));
		tilemapPalettePane.setResizeWeight(.8);
		JSplitPane mainPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, tileSpritePane, tilemapPalettePane);
		mainPane.setResizeWeight(.4);
		
		
		setContentPane(mainPane);
		JMenuBar bar = new JMenuBar();
		setJMenuBar(bar);
		
		bar.add(makeMenuView());
		
		// Restore the stored position and size, falling back to defaults
		if (viewer == null || !viewer.isVisible()) {
			// Keys are built from the class name, such as WindowVideoViewerX. A value that getInt
			// rejects with NumberFormatException falls back to centering over the owner.
			try {
				setLocation(
						Emulicious.getProperties().getInt("Window"+getClass().getSimpleName()+"X"),
						Emulicious.getProperties().getInt("Window"+getClass().getSimpleName()+"Y"));
			} catch (NumberFormatException e) {
				setLocationRelativeTo(owner);
			}
			
			try {
				setSize(
						Emulicious.getProperties().getInt("Window"+getClass().getSimpleName()+"Width"),
						Emulicious.getProperties().getInt("Window"+getClass().getSimpleName()+"Height"));
			} catch (NumberFormatException e) {
				// With no stored size, the dialog packs and then grows to at least 980 by 940, so
				// a packed 900 by 1000 becomes 980 by 1000.
				pack();
				setSize(Math.max(980, getWidth()), Math.max(940, getHeight()));
			}
		}
		
		// Recenter if the stored location is not on any screen
		if (ScreenUtilities.getScreenAt(getX(), getY()) == null) {
			setLocationRelativeTo(owner);
		}
	}
	

	private JMenu makeMenuView() {
		JMenu menu = new JMenu("View");
		menu.setMnemonic('v');
		
		// The item starts checked only when all three image viewers have integer scaling on.
		// Toggling it writes the same value to all three, so a mixed state becomes uniform; the
		// palette viewer is left out.
		final CheckBoxMenuItem menuItemIntegerScaling = new CheckBoxMenuItem("Always Scale to Integer Multiples", isIntegerScaling());
		menuItemIntegerScaling.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setIntegerScaling(menuItemIntegerScaling.isSelected());
			}
		});
		menu.add(menuItemIntegerScaling);
		
		final CheckBoxMenuItem menuItemShowGrid = new CheckBoxMenuItem("Show Grid", isShowGrid());
		menuItemShowGrid.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setShowGrid(menuItemShowGrid.isSelected());
			}
		});
		menu.add(menuItemShowGrid);
		
		menu.addSeparator();
		
		menu.add(TileViewer.makeLayoutMenu());
		
		menu.addSeparator();
		
		JMenuItem splitItem = new JMenuItem("Split Video Viewers");
		splitItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				split();
			}
		});
		menu.add(splitItem);
		
		return menu;
	}
	
	
	private static boolean isIntegerScaling() {
		if (TileViewer.isIntegerScaling() && TilemapViewer.isIntegerScaling() && SpriteViewer.isIntegerScaling())
			return true;
		return false;
	}
	
	private static void setIntegerScaling(boolean integerScaling) {
		TileViewer.setIntegerScaling(integerScaling);
		TilemapViewer.setIntegerScaling(integerScaling);
		SpriteViewer.setIntegerScaling(integerScaling);
	}
	
	private static boolean isShowGrid() {
		if (TileViewer.isShowGrid() && TilemapViewer.isShowGrid() && SpriteViewer.isShowGrid())
			return true;
		return false;
	}
	
	private static void setShowGrid(boolean showGrid) {
		TileViewer.setShowGrid(showGrid);
		TilemapViewer.setShowGrid(showGrid);
		SpriteViewer.setShowGrid(showGrid);
	}
	
	/**
	 * The first call always creates and shows the dialog, even when suppressShow is true. Later
	 * calls show it only when suppressShow is false.
	 */
	public static void open(Window window, boolean suppressShow) {
		if (viewer == null) {
			viewer = new VideoViewer(window);
			viewer.setVisible(true);
		} else if (!suppressShow){
			viewer.setVisible(true);
		}
		
		Emulicious.getProperties().setProperty("CombineVideoViewers", "true");
	}
	
	/**
	 * Hiding before close stores the Open flag as false. Removing the property after viewer is
	 * null makes isCombined false before each viewer is reopened.
	 */
	private void split() {
		TileViewer.close();
		TilemapViewer.close();
		SpriteViewer.close();
		PaletteViewer.close();
		
		viewer.setVisible(false);
		close();
		
		Emulicious.getProperties().remove("CombineVideoViewers");
		
		TileViewer.open(owner, true);
		TilemapViewer.open(owner, true);
		SpriteViewer.open(owner, true);
		PaletteViewer.open(owner, true);
	}
	
	/**
	 * Boolean.parseBoolean returns false for a missing property.
	 */
	public static boolean isCombined() {
		if (viewer != null && viewer.isVisible() || Boolean.parseBoolean(Emulicious.getProperties().getProperty("CombineVideoViewers"))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Writes to the same Window-prefixed keys the constructor reads; with no dialog it does
	 * nothing.
	 */
	public static void close() {
		if (viewer != null) {
			Emulicious.getProperties().setProperty("Window"+viewer.getClass().getSimpleName()+"Open", ""+viewer.isVisible());
			Emulicious.getProperties().setProperty("Window"+viewer.getClass().getSimpleName()+"X", ""+viewer.getX());
			Emulicious.getProperties().setProperty("Window"+viewer.getClass().getSimpleName()+"Y", ""+viewer.getY());
			Emulicious.getProperties().setProperty("Window"+viewer.getClass().getSimpleName()+"Width", ""+viewer.getWidth());
			Emulicious.getProperties().setProperty("Window"+viewer.getClass().getSimpleName()+"Height", ""+viewer.getHeight());
			
			viewer.dispose();
			viewer = null;
		}
	}
}
