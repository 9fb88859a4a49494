package common;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

/**
 * Helpers for the screens of a multi-monitor desktop.
 */
public final class ScreenUtilities {
	private ScreenUtilities() {
	}

	/**
	 * Returns the configuration of the screen that contains the point, or null if no screen does.
	 */
	public static GraphicsConfiguration getScreenAt(int x, int y) {
		if (GraphicsEnvironment.isHeadless())
			return null;
		for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
			GraphicsConfiguration configuration = device.getDefaultConfiguration();
			if (configuration.getBounds().contains(x, y))
				return configuration;
		}
		return null;
	}
}
