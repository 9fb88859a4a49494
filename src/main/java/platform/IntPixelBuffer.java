/*
 * Pixel storage that reads and writes the int array backing an image's raster, so every change
 * lands in the image itself. Indices are flat positions in that array.
 */
package platform;

import java.awt.image.DataBufferInt;
import java.util.Arrays;

/**
 * Pixel buffer that writes straight into the int array of an image's raster.
 */
public class IntPixelBuffer implements PixelBuffer {
	private final int[] pixels;

	public IntPixelBuffer(DataBufferInt dataBuffer) {
		// DataBufferInt.getData returns the backing array itself, not a copy.
		pixels = dataBuffer.getData();
	}

	@Override
	public void fill(int rgb) {
		Arrays.fill(pixels, rgb);
	}

	@Override
	public int[] getPixels() {
		return pixels;
	}

	@Override
	public void setPixel(int addressOnScreen, int rgb) {
		pixels[addressOnScreen] = rgb;
	}

	@Override
	public int getPixel(int addressOnScreen) {
		return pixels[addressOnScreen];
	}

	@Override
	public void fill(int rgb, int offsetOnScreen, int length) {
		// Arrays.fill's end index is exclusive: offset 32 and length 8 fill indices 32 to 39.
		Arrays.fill(pixels, offsetOnScreen, offsetOnScreen+length, rgb);
	}
}
