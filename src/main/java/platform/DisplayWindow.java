package platform;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.swing.JComponent;

/**
 * The emulated screen. The system draws into an image at the screen's resolution, either pixel by
 * pixel from a cursor that advances to the right or at given positions; the image is painted
 * centered and scaled to fit the component, with an optional XOR selection rectangle on top.
 */
public class DisplayWindow extends JComponent {
	public static final int COLOR_WHITE = 0xFFFFFF;
	public static final int COLOR_LIGHT_GRAY = 0xAAAAAA;
	public static final int COLOR_DARK_GRAY = 0x555555;
	public static final int COLOR_BLACK = 0x000000;
	public static final int COLOR_GRAY = 0x808080;

	private BufferedImage image;
	private PixelBuffer pixelBuffer;
	private int cursor;

	private boolean hasSelectionCursor;
	private int selectionCursorX;
	private int selectionCursorY;
	private int selectionCursorW;
	private int selectionCursorH;

	/**
	 * Packs 8-bit components into an RGB int.
	 */
	public static int toPlatformColor(int r, int g, int b) {
		return r << 16 | g << 8 | b;
	}

	/**
	 * Sets the screen's resolution. The image starts black.
	 */
	public void init(int width, int height) {
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		pixelBuffer = new IntPixelBuffer((DataBufferInt)image.getRaster().getDataBuffer());
	}

	public void fill(int rgb) {
		pixelBuffer.fill(rgb);
	}

	/**
	 * Moves the cursor that setNextColor writes at.
	 */
	public void setCursorDirect(int x, int y) {
		cursor = x+y*image.getWidth();
	}

	/**
	 * Sets the pixel at the cursor and moves the cursor one to the right; past the row end it goes
	 * on with the next row.
	 */
	public void setNextColor(int rgb) {
		pixelBuffer.setPixel(cursor++, rgb);
	}

	public void setColorDirect(int x, int y, int rgb) {
		pixelBuffer.setPixel(x+y*image.getWidth(), rgb);
	}

	public void setColor(int x, int y, int rgb) {
		setColor(x, y, 1, rgb);
	}

	/**
	 * Sets a run of length pixels from (x,y); a run past the row end continues on the next row.
	 */
	public void setColor(int x, int y, int length, int rgb) {
		pixelBuffer.fill(rgb, x+y*image.getWidth(), length);
	}

	public void setSelectionCursor(int x, int y, int w, int h) {
		hasSelectionCursor = true;
		selectionCursorX = x;
		selectionCursorY = y;
		selectionCursorW = w;
		selectionCursorH = h;

		repaint();
	}

	public void eraseSelectionCursor() {
		hasSelectionCursor = false;

		repaint();
	}

	/**
	 * Shows the frame drawn so far. The flag tells whether it ends an emulated frame (false for
	 * blank and repeated frames); the display is the same either way.
	 */
	public void renderFrame(boolean frameFinished) {
		repaint();
	}

	/**
	 * Frames are never skipped.
	 */
	public boolean shouldSkipFrame() {
		return false;
	}

	private float getScale() {
		return Math.min((float)getWidth()/image.getWidth(), (float)getHeight()/image.getHeight());
	}

	/**
	 * Maps a component x coordinate to the screen's x coordinate, reversing the centering and
	 * scaling of the paint.
	 */
	public int toScreenX(int windowX) {
		if (image == null)
			return 0;

		int scaledWidth = (int)(image.getWidth()*getScale());

		return (int)((windowX-Math.max(0, getWidth()-scaledWidth)/2)/getScale());
	}

	public int toScreenY(int windowY) {
		if (image == null)
			return 0;

		int scaledHeight = (int)(image.getHeight()*getScale());

		return (int)((windowY-Math.max(0, getHeight()-scaledHeight)/2)/getScale());
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);

		if (image != null) {
			float scale = getScale();
			int scaledWidth = (int)(image.getWidth()*scale);
			int scaledHeight = (int)(image.getHeight()*scale);
			int offsetX = (getWidth()-scaledWidth)/2;
			int offsetY = (getHeight()-scaledHeight)/2;

			graphics.drawImage(image,
					offsetX, offsetY, offsetX+scaledWidth, offsetY+scaledHeight,
					0, 0, image.getWidth(), image.getHeight(),
					null);

			if (hasSelectionCursor) {
				((Graphics2D)graphics).setStroke(new BasicStroke(2.0f));
				graphics.setXORMode(Color.WHITE);
				graphics.drawRect(
						offsetX+(int)(selectionCursorX*scale), offsetY+(int)(selectionCursorY*scale),
						(int)(selectionCursorW*scale), (int)(selectionCursorH*scale));
			}
		}
	}
}
