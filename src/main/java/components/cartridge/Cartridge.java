package components.cartridge;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A loaded ROM: the file it was read from and its bytes.
 */
public class Cartridge {
	private final File file;
	private final byte[] rom;

	/**
	 * Reads the ROM file.
	 * @param file the ROM file
	 * @throws IOException if the file cannot be read
	 */
	public Cartridge(File file) throws IOException {
		this.file = file;
		rom = Files.readAllBytes(file.toPath());
	}

	public File getFile() {
		return file;
	}

	public byte[] getROM() {
		return rom;
	}
}
