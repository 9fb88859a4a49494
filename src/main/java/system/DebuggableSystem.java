package system;

/**
 * An emulated system whose memory, registers and timing a debugger can inspect and change.
 * Memories are RAM, VRAM, SRAM and the palette bytes; their indexes are offsets inside that memory.
 * Addresses are CPU addresses unless named otherwise.
 */
public interface DebuggableSystem extends EmulatableSystem
{
    /** @return the size of the CPU address space */
    int getMemoryLength();

    /** The CPU's own read at {@code memoryStart + address}. */
    int readByte(int memoryStart, int address);

    /** The CPU's own write at {@code memoryStart + address}. */
    void writeByte(int memoryStart, int address, int data);

    void uninitializeMemory(int memLoc);

    int[] getRAM();

    int[] getSRAM();

    int[] getVRAM();

    int getNumberOfPaletteBytes();

    int getNumberOfPaletteEntries();

    int getPaletteByte(int memLoc);

    void setPaletteByte(int memLoc, int data);

    String getPaletteName(int paletteEntry);

    String[] getRegisterNames();

    int indexOfPC();

    int getNumberOfAdditionalMemoryLocations();

    String getAdditionalMemoryLocationName(int memLoc);

    int[] getErrorCodes();

    int getRegisterValue(int registerIndex);

    int getVRAMaddress();

    boolean isAdditionalRegister(int memLoc);

    String getAdditionalRegisterName(int offset);

    int getAdditionalRegisterValue(int offset);

    int getAdditionalRegisterSize(int offset);

    boolean hasSRAM();

    boolean isROMaddress(int address);

    boolean isRAMaddress(int address);

    boolean isSRAMaddress(int address);

    boolean isVRAMaddress(int address);

    /** @return the offset inside the memory that the address lies in */
    int mapAddress(int address);

    /** @return the offset inside the memory that the address lies in while the bank is mapped */
    int mapAddress(int address, int bank);

    void setAddress(int address, int value);

    int getPrevPC();

    int getPC();

    int getSP();

    int getReturnAddress();

    int getROMsize();

    /** The debugger's read of a CPU address. */
    int getByte(int address);

    /** The debugger's write of a CPU address. */
    void setByte(int address, int value);

    String getMemoryName(int address);

    void setMemoryAt(int address, int[] bytes);

    void setRegValue(int registerIndex, int value);

    void setAdditionalRegValue(int value, int offset);

    String[] getFlagNames();

    boolean isFlagSet(int flagIndex);

    void setFlagSet(int flagIndex, boolean set);

    int getRAMlength();

    int getStackStart();

    int getStackLength();

    int getRAMvalue(int address);

    int getBank0();

    int getBank1();

    int getBank2();

    boolean isSRAMenabled();

    int getSRAMbank();

    int getScanline();

    boolean isVBlank();

    boolean isInterruptsEnabled();

    boolean isInterruptAddress(int address);

    boolean isConditionMet(int address);

    boolean canStepOver();

    boolean isCartridgeEnabled();

    boolean isBiosEnabled();

    RamRomMap getRamRomMap();

    /** @param debugger the outermost system of the chain, through which the CPU accesses memory */
    void setDebugger(DebuggableSystem debugger);

    String cpuAddressToString(int cpuAddress);

    String romAddressToString(int romAddress);

    String ramAddressToString(int ramAddress);

    String vramAddressToString(int vramAddress);

    String sramAddressToString(int sramAddress);

    String palAddressToString(int palIndex);

    boolean isRamInitialized(int ramAddress);

    boolean isVramInitialized(int vramAddress);

    boolean isSramInitialized(int sramAddress);

    boolean isCpuMemoryInitialized(int address);

    boolean isPaletteInitialized(int palIndex);
}
