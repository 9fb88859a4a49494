package platform;

/**
 * The memories of the loaded system and the sources that the {@link MemoryTracer} recorded for
 * them. It follows the tracer of the loaded system, so one model serves every system loaded.
 */
public class MemoryEditorModel {
	/**
	 * A memory beyond RAM, VRAM, SRAM and the palette.
	 */
	public interface MemoryModel {
		String getName();

		int length();

		String addressToString(int address);

		String getSource(int address);
	}

	public int[] getRAM() {
		return MemoryTracer.tracer.getRAM();
	}

	public int[] getVRAM() {
		return MemoryTracer.tracer.getVRAM();
	}

	public int[] getSRAM() {
		return MemoryTracer.tracer.getSRAM();
	}

	public int getNumberOfPaletteBytes() {
		return MemoryTracer.tracer.getNumberOfPaletteBytes();
	}

	public String ramAddressToString(int address) {
		return MemoryTracer.tracer.ramAddressToString(address);
	}

	public String vramAddressToString(int address) {
		return MemoryTracer.tracer.vramAddressToString(address);
	}

	public String palAddressToString(int address) {
		return MemoryTracer.tracer.palAddressToString(address);
	}

	public String sramAddressToString(int address) {
		return MemoryTracer.tracer.sramAddressToString(address);
	}

	public long getRAMsource(int address) {
		return MemoryTracer.tracer.ramSources[address];
	}

	public long getVRAMsource(int address) {
		return MemoryTracer.tracer.vramSources[address];
	}

	public long getColorSource(int address) {
		return MemoryTracer.tracer.colorSources[address];
	}

	public long getSRAMsource(int address) {
		return MemoryTracer.tracer.sramSources[address];
	}

	public String sourceToString(long source) {
		return MemoryTracer.sourceToString(source);
	}

	public String traceToString(long source) {
		return MemoryTracer.traceToString(source);
	}

	/**
	 * The tracer records no writes into the additional memories, so their bytes have no source.
	 * @return one model per additional memory location of the loaded system
	 */
	public MemoryModel[] getAdditionalMemoryModels() {
		final MemoryTracer system = MemoryTracer.tracer;
		final MemoryModel[] models = new MemoryModel[system.getNumberOfAdditionalMemoryLocations()];
		for (int a = 0; a < models.length; a++) {
			final int memLoc = a;
			models[a] = new MemoryModel() {
					@Override
					public String getName() {
						return system.getAdditionalMemoryLocationName(memLoc);
					}

					@Override
					public int length() {
						return system.getAdditionalRegisterSize(memLoc);
					}

					@Override
					public String addressToString(int address) {
						return String.format("%04X", address);
					}

					@Override
					public String getSource(int address) {
						return MemoryTracer.sourceToString(0);
					}
				};
		}
		return models;
	}
}
