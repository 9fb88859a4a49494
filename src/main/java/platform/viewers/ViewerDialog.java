package platform.viewers;

import common.CheckBoxMenuItem;
import common.ScreenUtilities;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.function.IntFunction;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import platform.Emulicious;

/**
 * The part the sprite, tilemap and palette viewers share, laid out like TileViewer: the view on
 * the left, a side panel with one titled label per detail of the hovered or selected item, Auto
 * Refresh and Refresh below it, and a View menu. Bounds and flags are kept in the properties under
 * the simple name of the subclass.
 */
abstract class ViewerDialog extends JDialog {
	private static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	final Window owner;
	final ViewerWindow window = new ViewerWindow();
	final JPanel controlsPanel = new JPanel();
	private final ItemLabels labels;
	private final JCheckBox autoRefresh = new JCheckBox("Auto Refresh");
	/**
	 * Fires every 50 ms while Auto Refresh is checked, as in TileViewer.
	 */
	private final Timer refreshTimer = new Timer(50, evt -> refresh());

	ViewerDialog(final Window owner, final String title, final boolean hasGrid, final String... labelTitles) {
		this.owner = owner;
		setTitle(Emulicious.TITLE + " - " + title);
		setIconImages(owner.getIconImages());
		controlsPanel.setLayout(new BoxLayout(controlsPanel, BoxLayout.Y_AXIS));
		labels = new ItemLabels(this::getLabelTexts, labelTitles);
		controlsPanel.add(labels);

		setLayout(new BorderLayout());
		final JPanel windowPanel = new JPanel(new BorderLayout());
		windowPanel.add(window, BorderLayout.CENTER);
		windowPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		final JPanel sidePanel = new JPanel(new BorderLayout());
		sidePanel.add(controlsPanel, BorderLayout.NORTH);
		final JPanel refreshPanel = new JPanel();
		refreshPanel.add(autoRefresh);
		final JButton refreshButton = new JButton("Refresh");
		refreshButton.addActionListener(evt -> refresh());
		refreshPanel.add(refreshButton);
		sidePanel.add(refreshPanel, BorderLayout.SOUTH);
		add(windowPanel, BorderLayout.CENTER);
		add(sidePanel, BorderLayout.EAST);

		window.setBackground(getBackground());
		window.setIntegerScaling(isSet(getClass().getSimpleName() + "IntegerScaling"));
		final MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent evt) {
				final int item = itemAt(window.toScreenX(evt.getX()), window.toScreenY(evt.getY()));
				window.setCursor(item >= 0 ? HAND_CURSOR : null);
				highlight(item);
			}

			@Override
			public void mousePressed(MouseEvent evt) {
				select(itemAt(window.toScreenX(evt.getX()), window.toScreenY(evt.getY())));
				selected(labels.selected);
			}

			@Override
			public void mouseExited(MouseEvent evt) {
				window.setCursor(null);
				highlight(-1);
			}
		};
		window.addMouseListener(mouse);
		window.addMouseMotionListener(mouse);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				refreshTimer.stop();
			}
		});
		autoRefresh.addItemListener(evt -> {
			if (autoRefresh.isSelected()) {
				refreshTimer.restart();
			} else {
				refreshTimer.stop();
			}
		});

		final JMenu menu = new JMenu("View");
		menu.setMnemonic('v');
		final CheckBoxMenuItem menuItemIntegerScaling = new CheckBoxMenuItem("Always Scale to Integer Multiples", window.isIntegerScaling());
		menuItemIntegerScaling.addActionListener(evt -> scaleToIntegers(menuItemIntegerScaling.isSelected()));
		menu.add(menuItemIntegerScaling);
		if (hasGrid) {
			final CheckBoxMenuItem menuItemShowGrid = new CheckBoxMenuItem("Show Grid", isSet(getClass().getSimpleName() + "ShowGrid"));
			menuItemShowGrid.addActionListener(evt -> showGrid(menuItemShowGrid.isSelected()));
			menu.add(menuItemShowGrid);
		}
		menu.addSeparator();
		final JMenuItem combineItem = new JMenuItem("Combine Video Viewers");
		combineItem.addActionListener(evt -> VideoViewer.open(owner, false));
		menu.add(combineItem);
		final JMenuBar bar = new JMenuBar();
		bar.add(menu);
		setJMenuBar(bar);
	}

	/**
	 * Applies the saved bounds, or 2x scale and pack when none are saved; a position on no
	 * connected screen is recentred on the owner. Called at the end of the subclass constructor.
	 */
	final void restoreBounds() {
		final String name = "Window" + getClass().getSimpleName();
		try {
			setSize(Emulicious.getProperties().getInt(name + "Width"), Emulicious.getProperties().getInt(name + "Height"));
		} catch (final NumberFormatException nfe) {
			refresh();
			window.setScale(2.0f);
			pack();
		}
		try {
			setLocation(Emulicious.getProperties().getInt(name + "X"), Emulicious.getProperties().getInt(name + "Y"));
		} catch (final NumberFormatException nfe) {
			setLocationRelativeTo(owner);
		}
		if (ScreenUtilities.getScreenAt(getX(), getY()) == null) {
			setLocationRelativeTo(owner);
		}
	}

	/**
	 * Shows the dialog if asked, restores Auto Refresh from the properties (missing reads as
	 * false) and queues a refresh.
	 */
	final void start(final boolean show) {
		if (show) {
			setVisible(true);
		}
		autoRefresh.setSelected(isSet("AutoRefresh" + getClass().getSimpleName()));
		if (autoRefresh.isSelected()) {
			refreshTimer.restart();
		}
		SwingUtilities.invokeLater(this::refresh);
	}

	/**
	 * Hands the content pane to the combined viewer; the disposed dialog keeps refreshing it.
	 */
	final Container steal() {
		start(false);
		final Container contentPane = getContentPane();
		dispose();
		return contentPane;
	}

	/**
	 * Stores the bounds, the open flag and Auto Refresh as TileViewer.close does, and disposes the
	 * dialog.
	 */
	final void store() {
		final String name = getClass().getSimpleName();
		Emulicious.getProperties().setProperty("Window" + name + "Open", isVisible() + "");
		Emulicious.getProperties().setProperty("Window" + name + "X", getX() + "");
		Emulicious.getProperties().setProperty("Window" + name + "Y", getY() + "");
		Emulicious.getProperties().setProperty("Window" + name + "Width", getWidth() + "");
		Emulicious.getProperties().setProperty("Window" + name + "Height", getHeight() + "");
		if (autoRefresh.isSelected()) {
			Emulicious.getProperties().remove("AutoRefresh" + name);
		} else {
			Emulicious.getProperties().setProperty("AutoRefresh" + name, "false");
		}
		refreshTimer.stop();
		autoRefresh.setSelected(false);
		dispose();
	}

	static boolean isSet(final String key) {
		return Boolean.parseBoolean(Emulicious.getProperties().getProperty(key));
	}

	final void scaleToIntegers(final boolean integerScaling) {
		window.setIntegerScaling(integerScaling);
		Emulicious.getProperties().setProperty(getClass().getSimpleName() + "IntegerScaling", Boolean.toString(integerScaling));
	}

	final void showGrid(final boolean showGrid) {
		Emulicious.getProperties().setProperty(getClass().getSimpleName() + "ShowGrid", Boolean.toString(showGrid));
		refresh();
	}

	/**
	 * Renders the view anew and puts the selection cursor and the labels back on it.
	 */
	final void refresh() {
		render();
		window.repaint();
		setSelectionCursor(labels.selected);
		labels.refresh();
	}

	/**
	 * Moves the highlight cursor to the item and shows it in the labels; -1 hides the cursor and
	 * shows the selected item again.
	 */
	final void highlight(final int item) {
		if (item < 0) {
			window.hideHighlightCursor();
		} else {
			final Rectangle bounds = getItemBounds(item);
			window.setHighlightCursor(bounds.x, bounds.y, bounds.width, bounds.height);
		}
		labels.highlight(item);
		highlighted(item);
	}

	/**
	 * Moves the selection cursor to the item and shows it in the labels; -1 hides the cursor.
	 */
	final void select(final int item) {
		setSelectionCursor(item);
		labels.select(item);
	}

	private void setSelectionCursor(final int item) {
		final Rectangle bounds = item < 0 ? new Rectangle() : getItemBounds(item);
		window.setSelectionCursor(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	/**
	 * The side panel's titled labels, one per detail: they show the hovered item, else the
	 * selected one, and keep the item they show across a refresh.
	 */
	static final class ItemLabels extends JPanel {
		private final JLabel[] labels;
		private final IntFunction<String[]> texts;
		/**
		 * The item under the selection cursor and the item the labels show, -1 for none. Item 0
		 * to start with, as in TileViewer, so the first pack makes room for its details.
		 */
		int selected;
		private int shown;

		ItemLabels(final IntFunction<String[]> texts, final String... titles) {
			super(new GridLayout(0, 1));
			this.texts = texts;
			labels = new JLabel[titles.length];
			for (int i = 0; i < labels.length; i++) {
				labels[i] = new JLabel(" ");
				labels[i].setBorder(BorderFactory.createTitledBorder(titles[i]));
				add(labels[i]);
			}
		}

		void select(final int item) {
			selected = item;
			showItem(item);
		}

		/** Shows the item, or the selected item again for -1. */
		void highlight(final int item) {
			showItem(item < 0 ? selected : item);
		}

		/** Shows the item shown before anew, after the view was rendered. */
		void refresh() {
			showItem(shown);
		}

		private void showItem(final int item) {
			shown = item;
			final String[] itemTexts = item < 0 ? null : texts.apply(item);
			for (int i = 0; i < labels.length; i++) {
				labels[i].setText(itemTexts == null ? " " : itemTexts[i]);
			}
		}
	}

	/**
	 * The cell of a grid of w x h cells that fills d, row by row, at the point; -1 outside d.
	 */
	static int cellAt(final int x, final int y, final Dimension d, final int w, final int h) {
		return x >= 0 && y >= 0 && x < d.width && y < d.height ? y / h * ((d.width + w - 1) / w) + x / w : -1;
	}

	/**
	 * The bounds of cell i as cellAt counts them, less the grid line g at its right and bottom.
	 */
	static Rectangle cellBounds(final int i, final Dimension d, final int w, final int h, final int g) {
		final int columns = (d.width + w - 1) / w;
		return new Rectangle(i % columns * w, i / columns * h, w - g, h - g);
	}

	/** Sizes the view and draws it. */
	abstract void render();

	/** The item at the point of the view, or -1. */
	abstract int itemAt(int x, int y);

	abstract Rectangle getItemBounds(int item);

	/** One text per label for the item. */
	abstract String[] getLabelTexts(int item);

	/** Called after the mouse moved onto the item, -1 when onto none. */
	void highlighted(final int item) {
	}

	/** Called after a click selected the item, -1 when it hit none. */
	void selected(final int item) {
	}
}
