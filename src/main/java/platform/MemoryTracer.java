package platform;

import components.OutputListener;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import system.DebuggableSystem;

/**
 * Records, while enabled, where the values written by the CPU into RAM, VRAM, SRAM and the palette
 * come from, and which ROM bytes the CPU reads as data. The last tracer created is the one that the
 * static methods use.
 *
 * A source packs the PC of the writing instruction (bits 0-15), its ROM offset (bits 16-38) and
 * whether the PC lies in ROM (bit 39), the ROM offset last read by {@link #readByte} before the
 * write (bits 40-62) and whether there was one (bit 63). 0 means no source.
 */
public class MemoryTracer extends DebuggableSystemDecorator {
	private static final String UNKNOWN = "??:????";

	private static boolean enabled;
	private static boolean displayFileOffsetsForROM;
	private static final List<OutputListener> listeners = new ArrayList<OutputListener>();

	/** The tracer of the loaded system, null while none is loaded. */
	static MemoryTracer tracer;

	final long[] ramSources;
	final long[] vramSources;
	final long[] sramSources;
	final long[] colorSources;
	/** The ROM bytes read as data. */
	private final boolean[] romData;
	/** The ROM offset last read with bit 63 set, 0 if the last read was not from ROM. */
	private long lastRead;

	public MemoryTracer(DebuggableSystem system) {
		super(system);
		ramSources = new long[getRAM().length];
		vramSources = new long[getVRAM().length];
		sramSources = new long[getSRAM().length];
		colorSources = new long[getNumberOfPaletteBytes()];
		romData = new boolean[getROMsize()];
		tracer = this;
	}

	@Override
	public int readByte(int memoryStart, int address) {
		if (enabled) {
			final int cpuAddress = memoryStart + address;
			lastRead = 0;
			if (isROMaddress(cpuAddress)) {
				final int romAddress = mapAddress(cpuAddress);
				romData[romAddress] = true;
				lastRead = 1L << 63 | (long) romAddress << 40;
			}
		}
		return super.readByte(memoryStart, address);
	}

	@Override
	public void writeByte(int memoryStart, int address, int data) {
		super.writeByte(memoryStart, address, data);
		if (enabled) {
			final int cpuAddress = memoryStart + address;
			final long[] sources = isRAMaddress(cpuAddress) ? ramSources : isVRAMaddress(cpuAddress) ? vramSources
					: isSRAMaddress(cpuAddress) ? sramSources : null;
			if (sources != null)
				record(sources, mapAddress(cpuAddress), cpuAddress, data);
		}
	}

	@Override
	public void setPaletteByte(int memLoc, int data) {
		super.setPaletteByte(memLoc, data);
		if (enabled)
			record(colorSources, memLoc, memLoc, data);
	}

	private void record(long[] sources, int index, int address, int data) {
		final int pc = getPC() & 0xFFFF;
		long source = lastRead | pc;
		if (isROMaddress(pc))
			source |= 1L << 39 | (long) mapAddress(pc) << 16;
		sources[index] = source;
		for (OutputListener listener : listeners)
			listener.outputAvailable(address, data, pc);
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enabled) {
		MemoryTracer.enabled = enabled;
	}

	public static void addOutputListener(OutputListener listener) {
		listeners.add(listener);
	}

	public static void removeOutputListener(OutputListener listener) {
		listeners.remove(listener);
	}

	/**
	 * @param displayFileOffsetsForROM whether ROM addresses print as file offsets instead of bank:address
	 */
	public static void setDisplayFileOffsetsForROM(boolean displayFileOffsetsForROM) {
		MemoryTracer.displayFileOffsetsForROM = displayFileOffsetsForROM;
	}

	/**
	 * Writes one line per run of ROM bytes of the same use: "start-end data" or "start-end unused",
	 * as file offsets.
	 */
	public static void printROMMap(File file) throws IOException {
		try (PrintWriter out = new PrintWriter(file)) {
			final boolean[] romData = tracer.romData;
			for (int start = 0, end; start < romData.length; start = end) {
				for (end = start + 1; end < romData.length && romData[end] == romData[start]; end++)
					;
				out.printf("%06X-%06X %s%n", start, end - 1, romData[start] ? "data" : "unused");
			}
		}
	}

	/**
	 * @return "&lt;source&gt; (see &lt;instruction&gt;)", a notice while the tracer is disabled
	 */
	public static String sourceToString(long source) {
		if (!enabled)
			return "Memory Tracer disabled";
		final String instruction = isRomInstruction(source) ? romToString((int) (source >>> 16) & 0x7FFFFF)
				: source != 0 ? tracer.cpuAddressToString(getInstructionAddress(source)) : UNKNOWN;
		return (isRomSource(source) ? romToString(getSourceAddress(source)) : UNKNOWN) + " (see " + instruction + ")";
	}

	/**
	 * Sources are always ROM reads, so a value's trace back to its origin is its source.
	 */
	public static String traceToString(long source) {
		return sourceToString(source);
	}

	private static String romToString(int romAddress) {
		return displayFileOffsetsForROM ? String.format("%06X", romAddress) : tracer.romAddressToString(romAddress);
	}

	public static boolean isRomInstruction(long source) {
		return (source & 1L << 39) != 0;
	}

	public static boolean isRomSource(long source) {
		return source < 0;
	}

	/** @return the ROM offset the value was read from */
	public static int getSourceAddress(long source) {
		return (int) (source >>> 40) & 0x7FFFFF;
	}

	/** @return the PC of the writing instruction */
	public static int getInstructionAddress(long source) {
		return (int) source & 0xFFFF;
	}

	/**
	 * @param sources an array to reuse if it has the length of the VRAM
	 * @return the sources of the VRAM bytes, null while no system is loaded
	 */
	public static long[] getVRAMSources(long[] sources) {
		if (tracer == null)
			return null;
		if (sources == null || sources.length != tracer.vramSources.length)
			return tracer.vramSources.clone();
		System.arraycopy(tracer.vramSources, 0, sources, 0, sources.length);
		return sources;
	}
}
