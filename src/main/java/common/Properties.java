package common;

/**
 * Settings with integer look-ups.
 */
@SuppressWarnings("serial")
public class Properties extends java.util.Properties {
	public Properties() {
	}

	/**
	 * Creates settings that answer from the defaults for a key they don't hold.
	 */
	public Properties(java.util.Properties defaults) {
		super(defaults);
	}

	/**
	 * Returns the integer stored under the key.
	 *
	 * @throws NumberFormatException if the key is missing or holds no integer.
	 */
	public int getInt(String key) {
		return Integer.parseInt(getProperty(key));
	}

	/**
	 * Returns the integer stored under the key, or the default if it is missing or holds no integer.
	 */
	public int getInt(String key, int defaultValue) {
		try {
			return getInt(key);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
