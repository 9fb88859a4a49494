package platform;

/**
 * Video buffer associated with {@link DisplayWindow}.
 */
public interface PixelBuffer {
	/**
	 * Sets all pixels to the specified RGB color.
	 *
	 * @param rgb the specified RGB color.
	 */
	void fill(int rgb);

	/**
	 * Returns the pixels.
	 *
	 * @return the pixels.
	 */
	int[] getPixels();

	/**
	 * Sets a pixel to the specified RGB color.
	 *
	 * @param addressOnScreen the position of the pixel.
	 * @param rgb the specified RGB color.
	 */
	void setPixel(int addressOnScreen, int rgb);

	/**
	 * Returns a pixel.
	 *
	 * @param addressOnScreen the position of the pixel.
	 * @return a pixel.
	 */
	int getPixel(int addressOnScreen);

	/**
	 * Sets pixels in a range to the specified RGB color.
	 *
	 * @param rgb the specified RGB color.
	 * @param offsetOnScreen the first pixel to fill.
	 * @param length the number of pixels to fill.
	 */
	void fill(int rgb, int offsetOnScreen, int length);
}
