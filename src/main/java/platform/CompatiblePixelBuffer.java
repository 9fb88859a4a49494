package platform;

import java.awt.image.BufferedImage;

/**
 * Pixel buffer for an image of any type. Each pixel goes through the image's RGB accessors, with
 * addresses taken row-major over the image width.
 */
public class CompatiblePixelBuffer implements PixelBuffer {
	private final BufferedImage image;

	public CompatiblePixelBuffer(BufferedImage image) {
		this.image = image;
	}

	@Override
	public void fill(int rgb) {
		fill(rgb, 0, image.getWidth()*image.getHeight());
	}

	/**
	 * Returns a copy: writing into it does not change the image.
	 */
	@Override
	public int[] getPixels() {
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	@Override
	public void setPixel(int addressOnScreen, int rgb) {
		image.setRGB(addressOnScreen%image.getWidth(), addressOnScreen/image.getWidth(), rgb);
	}

	/**
	 * The alpha byte is dropped, so the result matches {@link IntPixelBuffer} on RGB images.
	 */
	@Override
	public int getPixel(int addressOnScreen) {
		return image.getRGB(addressOnScreen%image.getWidth(), addressOnScreen/image.getWidth()) & 0xFFFFFF;
	}

	@Override
	public void fill(int rgb, int offsetOnScreen, int length) {
		for (int i = 0; i < length; i++) {
			setPixel(offsetOnScreen+i, rgb);
		}
	}
}
