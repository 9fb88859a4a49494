/*
 * Checks that DisplayWindow scales its frame by a whole factor, centres it and maps points back.
 * Both PixelBuffer kinds must fill and read pixels by linear index.
 */
package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import org.junit.jupiter.api.Test;

class DisplayWindowTest {
	@Test
	void paintsScaledCenteredAndMapsPointsBack() {
		DisplayWindow window = new DisplayWindow();
		window.init(160, 144);
		window.setSize(480, 288); // scale 2, 80 pixels left and right
		window.setCursorDirect(159, 9);
		window.setNextColor(0x123456);
		window.setNextColor(0x654321); // continues at (0,10)
		BufferedImage image = new BufferedImage(480, 288, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.createGraphics();
		window.paint(g);
		g.dispose();
		// Pixel (159,9) covers x 80 + 318 to 319 and y 18 to 19. The next colour wraps to (0,10),
		// at x 80 and y 20, and x 79 is the black margin.
		assertEquals(0x123456, image.getRGB(80 + 319, 19) & 0xFFFFFF);
		assertEquals(0x654321, image.getRGB(80, 20) & 0xFFFFFF);
		assertEquals(0, image.getRGB(79, 20) & 0xFFFFFF);
		// toScreenX removes the margin, then the scale: (101 - 80) / 2 = 10; toScreenY(21) is 21 /
		// 2 = 10.
		assertEquals(10, window.toScreenX(101));
		assertEquals(10, window.toScreenY(21));
	}

	@Test
	void pixelBuffersFillRunsAcrossRows() {
		BufferedImage ints = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
		BufferedImage bytes = new BufferedImage(4, 2, BufferedImage.TYPE_3BYTE_BGR);
		for (PixelBuffer buffer : new PixelBuffer[] {
				new IntPixelBuffer((DataBufferInt)ints.getRaster().getDataBuffer()), new CompatiblePixelBuffer(bytes)}) {
			buffer.fill(0x0000FF);
			// Indexes run row after row across the 4-wide image, so 3 pixels from index 3 cover
			// the last pixel of row 0 and the first two of row 1.
			buffer.fill(0xFF0000, 3, 3);
			buffer.setPixel(7, 0x00FF00);
			int[] expected = {0xFF, 0xFF, 0xFF, 0xFF0000, 0xFF0000, 0xFF0000, 0xFF, 0xFF00};
			for (int i = 0; i < 8; i++) {
				assertEquals(expected[i], buffer.getPixel(i));
				assertEquals(expected[i], buffer.getPixels()[i] & 0xFFFFFF);
			}
		}
		assertEquals(0xFF0000, bytes.getRGB(0, 1) & 0xFFFFFF);
	}
}
