/*
 * Renders an offscreen pixel image inside a Swing component, scaled uniformly and centered, with a
 * text overlay and two XOR cursor rectangles on top. Callers size the image with setDimensions,
 * write pixels through setColor, xorColor or drawLine, and add text with drawString.
 * paintComponent recomputes the scale on each paint, and drawString and the coordinate conversions
 * reuse that value. The two cursors are stored in image coordinates and converted to window
 * coordinates only while painting.
 */
package platform.viewers;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;

import javax.swing.JComponent;
import javax.swing.JLabel;

import platform.CompatiblePixelBuffer;
import platform.IntPixelBuffer;
import platform.PixelBuffer;

public class ViewerWindow extends JComponent {
	/**
	 * Null until setDimensions runs; setColor, xorColor, drawString and drawLine read it without a
	 * null check.
	 */
	private BufferedImage image;
	/**
	 * ARGB, so its untouched pixels stay transparent over the image. Null means the next
	 * drawString rebuilds it.
	 */
	private BufferedImage fontImage;
	private Font derivedFont;
	private PixelBuffer pixelBuffer;
	private float scale = 1.0f;
	private boolean integerScaling;
	
	private boolean hasHighlightCursor;
	private int highlightCursorX;
	private int highlightCursorY;
	private int highlightCursorW;
	private int highlightCursorH;
	
	private boolean hasSelectionCursor;
	private int selectionCursorX;
	private int selectionCursorY;
	private int selectionCursorW;
	private int selectionCursorH;

	public ViewerWindow() {
		setFont(new JLabel().getFont());
	}
	
	@Override
	public void setFont(Font font) {
		super.setFont(font);
		fontImage = null;
		derivedFont = null;
	}
	

	
	public int getBackgroundRGB() {
		return getBackground().getRGB();
	}
	
	
	public int getFontHeight() {
		return getFontMetrics(getFont()).getHeight();
	}
	
	public int getCharWidth(char c) {
		return getFontMetrics(getFont()).charWidth(c);
	}
	
	public int getStringWidth(String s) {
		return getFontMetrics(getFont()).stringWidth(s);
	}
	
	public void fill(int color) {
		pixelBuffer.fill(color);
	}
	
	public void setColor(int x, int y, int color) {
		setColor(x, y, 1, color);
	}
	
	/**
	 * Pixels are indexed row-major, so a run can wrap into the next row; at width 256, (3,2)
	 * starts at index 515.
	 */
	public void setColor(int x, int y, int length, int color) {
		pixelBuffer.fill(color,
				x+y*image.getWidth(),
				length);
	}
	
	public void xorColor(int x, int y, int mask) {
		xorColor(x, y, 1, mask);
	}
	
	public void xorColor(int x, int y, int length, int mask) {
		int start = x+y*image.getWidth();
		for (int i = 0; i < length; i++) {
			pixelBuffer.setPixel(start+i, pixelBuffer.getPixel(start+i) ^ mask);
		}
	}
	
	public void drawString(String s, int x, int y) {
		int scaledWidth = (int)(image.getWidth()*scale);
		int scaledHeight = (int)(image.getHeight()*scale);
		
		// A 256 by 192 image at scale 2 gives a 512 by 384 overlay and a 12 point font scaled to
		// 24 points. A new overlay discards earlier text.
		if (fontImage == null || fontImage.getWidth() != scaledWidth || fontImage.getHeight() != scaledHeight) {
			derivedFont = getFont().deriveFont(getFont().getSize2D() * scale);
			fontImage = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
		}
		
		Graphics2D g = fontImage.createGraphics();
		g.setColor(getForeground());
		// y is the top of the text; adding the unscaled ascent gives the baseline before both
		// coordinates are scaled.
		g.setFont(derivedFont);
		
		// Text is drawn at screen scale onto the overlay image
		g.drawString(s, x*scale, (y+getFontMetrics(getFont()).getAscent())*scale);
		g.dispose();
	}
	
	public void drawLine(int x1, int y1, int x2, int y2, Color color) {
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.drawLine(x1, y1, x2, y2);
		g.dispose();
	}
	
	public void hideHighlightCursor() {
		hasHighlightCursor = false;
		
		repaint();
	}
	
	public void setHighlightCursor(int x, int y, int w, int h) {
		if (!hasHighlightCursor || x != highlightCursorX || y != highlightCursorY || w != highlightCursorW || h != highlightCursorH) {
			// Shown only when non-empty and reaching past the origin. Identical arguments skip the
			// repaint while the cursor shows.
			hasHighlightCursor = w > 0 && h > 0 && x+w > 0 && y+h > 0;
			highlightCursorX = x;
			highlightCursorY = y;
			highlightCursorW = w;
			highlightCursorH = h;
			
			repaint();
		}
	}
	
	/**
	 * The highlight also compares hasHighlightCursor because hideHighlightCursor clears the flag
	 * without touching the coordinates. Here visibility depends only on the four values, so
	 * comparing them is enough.
	 */
	public void setSelectionCursor(int x, int y, int w, int h) {
		if (x != selectionCursorX || y != selectionCursorY || w != selectionCursorW || h != selectionCursorH) {
			hasSelectionCursor = w > 0 && h > 0 && x+w > 0 && y+h > 0;
			selectionCursorX = x;
			selectionCursorY = y;
			selectionCursorW = w;
			selectionCursorH = h;
			
			repaint();
		}
	}
	
	/**
	 * A new image starts black, the highlight is hidden and the overlay is dropped, while the
	 * selection cursor keeps its values.
	 */
	private void setDimensions(int width, int height) {
		if (image == null || width != image.getWidth() || height != image.getHeight()) {
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			pixelBuffer = createPixelBuffer(image);
			hasHighlightCursor = false;
			fontImage = null;
		}
	}
	
	public void setDimensions(Dimension dimension) {
		setDimensions((int)dimension.getWidth(), (int)dimension.getHeight());
	}
	
	public void setScale(float scale) {
		this.scale = scale;
	}
	
	public float getScale() {
		return scale;
	}
	
	public void setIntegerScaling(boolean integerScaling) {
		this.integerScaling = integerScaling;
	}
	
	public boolean isIntegerScaling() {
		return integerScaling;
	}
	
	private float getScaleX() {
		return (float)getWidth()/image.getWidth();
	}
	
	private float getScaleY() {
		return (float)getHeight()/image.getHeight();
	}
	
	/**
	 * This inverts toWindowX: with a 256 wide image at scale 2 in a 700 wide component, the offset
	 * is 94, so window x 300 maps to 103.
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
	
	public int toWindowX(int imageX) {
		if (image == null)
			return 0;
		
		int scaledWidth = (int)(image.getWidth()*getScale());
		int offsetX = Math.max(0, getWidth()-scaledWidth)/2;
		
		return (int)(imageX*getScale()) + offsetX;
	}
	
	public int toWindowY(int imageY) {
		if (image == null)
			return 0;
		
		int scaledHeight = (int)(image.getHeight()*getScale());
		int offsetY = Math.max(0, getHeight()-scaledHeight)/2;
		
		return (int)(imageY*getScale()) + offsetY;
	}
	
	
	private static PixelBuffer createPixelBuffer(BufferedImage image) {
		DataBuffer dataBuffer = image.getRaster().getDataBuffer();
		if (dataBuffer instanceof DataBufferInt) {
			return new IntPixelBuffer((DataBufferInt)dataBuffer);
		}
		
		return new CompatiblePixelBuffer(image);
	}
	

	@Override
	public Dimension getMinimumSize() {
		if (image == null)
			return super.getMinimumSize();
		
		return new Dimension(image.getWidth(), image.getHeight());
	}
	
	@Override
	public Dimension getPreferredSize() {
		if (image == null)
			return super.getPreferredSize();
		
		return new Dimension((int)(image.getWidth()*scale), (int)(image.getHeight()*scale));
	}
	
	@Override
	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		
		if (image != null) {
			// A 256 by 192 image in a 700 by 500 component gives min(2.73, 2.60) = 2.60. Integer
			// scaling floors that to 2 and never goes below 1.
			scale = Math.min(getScaleX(), getScaleY());
			if (integerScaling)
				scale = Math.max(1, (int)scale);
			
			int scaledWidth = (int)(image.getWidth()*scale);
			int scaledHeight = (int)(image.getHeight()*scale);
			
			int offsetX = Math.max(0, getWidth()-scaledWidth)/2;
			int offsetY = Math.max(0, getHeight()-scaledHeight)/2;
			
			graphics.drawImage(image,
					offsetX, offsetY, offsetX+scaledWidth, offsetY+scaledHeight,
					0, 0, image.getWidth(), image.getHeight(),
					null);
			
			if (fontImage != null) {
				// The overlay was rendered at screen scale, so it is drawn unscaled.
				graphics.drawImage(fontImage, offsetX, offsetY, null);
			}

			if (hasHighlightCursor) {
				// Highlight cursor is an XOR rectangle
				graphics.setXORMode(Color.WHITE);
				graphics.drawRect(
						toWindowX(highlightCursorX), toWindowY(highlightCursorY),
						(int)(highlightCursorW*scale), (int)(highlightCursorH*scale));
			}
			
			// The thicker stroke stays set on the Graphics for the rest of this paint, so the
			// highlight has to be drawn first.
			if (hasSelectionCursor) {
				// Selection cursor is drawn with a thicker stroke
				((Graphics2D)graphics).setStroke(new BasicStroke(2.0f));
				graphics.setXORMode(Color.WHITE);
				graphics.drawRect(
						toWindowX(selectionCursorX), toWindowY(selectionCursorY),
						(int)(selectionCursorW*scale), (int)(selectionCursorH*scale));
			}
		}
	}
}
