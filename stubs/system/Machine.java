/*
 * Routes each address of the memory map through the predicates isROMaddress, isRAMaddress,
 * isSRAMaddress and isVRAMaddress: getByte reads the BIOS, ROM, RAM, SRAM, the LCD controller or
 * the I/O array, and setByte writes every region except ROM and BIOS. writePort passes Game Boy
 * register writes to the LCD controller, or Z80 port writes to the PSG, FM chip and mixer, and
 * then tells each port listener the address, value and PC.
 */
package system;

import components.OutputListener;
import components.cartridge.Cartridge;
import components.input.InputDevice;
import components.sound.SMSAudioMixer;
import components.video.GBLCDController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the emulated consoles (Game Boy, Game Boy Color, Master System, Game Gear, MSX),
 * which are not rebuilt here. It holds the memories and the memory map, maps the BIOS or boot ROM
 * over the cartridge ROM from 0x0000 while enabled, and passes I/O writes and time on to the chips
 * it was given. It has no CPU: nothing runs code, and the registers keep their reset values until
 * the debugger sets them. Banks are fixed: window n of the ROM shows bank n. Every byte of memory
 * starts at 0, so all memory counts as initialized.
 */
public class Machine implements DebuggableSystem
{
    /** The console a machine is built as. */
    public enum Kind
    {
        GB, GBC, SMS, GG, MSX
    }

    private static final int[] GB_FLAG_BITS = {7, 6, 5, 4};
    private static final int[] Z80_FLAG_BITS = {7, 6, 4, 2, 1, 0};

    private final Kind kind;
    private final boolean gb;
    private final byte[] bios;
    private final GBLCDController lcd;
    private final SMSAudioMixer mixer;
    /** The CPU address of the ROM window and its size. */
    private final int romBase, romWindow;
    private final int[] ram;
    private final int[] vram;
    private final int[] sram = new int[0x2000];
    /** Palette bytes of the SMS, GG and MSX; the Game Boy's live in the LCD controller. */
    private final int[] palette;
    /** Game Boy I/O registers and high RAM, 0xFF00-0xFFFF. */
    private final int[] io = new int[0x100];
    private final int[] registers;
    private final InputDevice[] ports = new InputDevice[2];
    private final List<OutputListener> portListeners = new ArrayList<OutputListener>();
    private byte[] rom;
    private boolean biosEnabled;
    /** SMS / GG memory control, port 0x3E. */
    private int memControl;
    private int fmAddress;
    private long cycles;
    private State state = State.PAUSED;
    private File fontFile;
    private boolean actionMode;

    /**
     * @param kind the console
     * @param cartridge the cartridge inserted
     * @param bios the BIOS or boot ROM image, null for none
     * @param lcd the LCD controller of a GB (GBLCDController) or GBC (GBCLCDController), else null
     * @param mixer the sound chips of an SMS or GG, else null
     */
    public Machine(Kind kind, Cartridge cartridge, byte[] bios, GBLCDController lcd, SMSAudioMixer mixer)
    {
        this.kind = kind;
        this.bios = bios;
        this.lcd = lcd;
        this.mixer = mixer;
        gb = kind == Kind.GB || kind == Kind.GBC;
        romBase = kind == Kind.MSX ? 0x4000 : 0;
        romWindow = gb || kind == Kind.MSX ? 0x8000 : 0xC000;
        ram = new int[kind == Kind.MSX ? 0x4000 : 0x2000];
        vram = gb ? lcd.getVRAM() : new int[0x4000];
        palette = new int[kind == Kind.GG ? 64 : 32];
        registers = new int[gb ? 6 : 8];
        insertCartridge(cartridge);
        reset();
    }

    /** Keeps the font file of a flash cart. */
    public void setFontFile(File fontFile)
    {
        this.fontFile = fontFile;
    }

    /** Keeps the action mode of an X-Terminator. */
    public void setActionMode(boolean actionMode)
    {
        this.actionMode = actionMode;
    }

    /**
     * An I/O write: a Z80 port (SMS, GG, MSX) or a Game Boy register at 0xFF00-0xFF7F, 0xFFFF.
     */
    public void writePort(int port, int value)
    {
        if (gb)
        {
            io[port & 0xFF] = value;
            if (port == 0xFF46)
            {
                for (int i = 0; i < 0xA0; i++)
                {
                    lcd.write(0xFE00 + i, getByte(value << 8 | i));
                }
            }
            if (port == 0xFF50)
            {
                biosEnabled = false;
            }
            if (isLCDregister(port))
            {
                lcd.write(port, value);
            }
        }
        else if (kind != Kind.MSX)
        {
            switch (port & 0xFF)
            {
                case 0x3E -> {
                    memControl = value;
                    biosEnabled = bios != null && (value & 8) == 0;
                }
                case 0x06 -> {
                    if (kind == Kind.GG)
                        mixer.getPSG().writeStereo(value);
                }
                case 0x7F -> mixer.getPSG().write(value);
                case 0xF0 -> fmAddress = value;
                case 0xF1 -> {
                    if (mixer.getFM() != null)
                        mixer.getFM().write(fmAddress, value);
                }
                case 0xF2 -> mixer.write(value);
                default -> { }
            }
        }
        for (OutputListener listener : portListeners)
        {
            listener.outputAvailable(port, value, getPC());
        }
    }

    private static boolean isLCDregister(int address)
    {
        return address >= 0xFF40 && address <= 0xFF4B || address == 0xFF4F || address >= 0xFF68 && address <= 0xFF6B;
    }

    private boolean isOAMaddress(int address)
    {
        return gb && address >= 0xFE00 && address < 0xFEA0;
    }

    private boolean inBios(int address)
    {
        return biosEnabled && address < bios.length && address < 0xC000 && !(gb && address >= 0x100 && address < 0x200);
    }

    /** Reads or writes a GBC palette byte through the LCD controller's index and data registers. */
    private int gbcPalette(int memLoc, int data)
    {
        final int register = memLoc < 64 ? 0xFF68 : 0xFF6A;
        final int index = lcd.read(register);
        lcd.write(register, memLoc & 0x3F);
        if (data >= 0)
        {
            lcd.write(register + 1, data);
        }
        data = lcd.read(register + 1);
        lcd.write(register, index);
        return data;
    }

    private static String toString(int bank, int address)
    {
        return String.format("%02X:%04X", bank, address);
    }

    @Override
    public State getState()
    {
        return state;
    }

    @Override
    public void setState(State state, boolean startNewThread)
    {
        this.state = state;
    }

    @Override
    public void insertCartridge(Cartridge cartridge)
    {
        rom = cartridge.getROM();
    }

    @Override
    public void ejectCartridge()
    {
        rom = new byte[0];
    }

    @Override
    public void shutdown()
    {
        state = State.PAUSED;
    }

    @Override
    public void reset()
    {
        biosEnabled = bios != null;
        memControl = 0;
        Arrays.fill(registers, 0);
        registers[indexOfPC()] = gb ? 0x100 : 0;
        registers[indexOfPC() - 1] = getStackStart();
    }

    /** Runs the chips' time; a cycle is a Game Boy dot or a Z80 clock. */
    @Override
    public int execute(int clocksToExecute)
    {
        if (gb)
        {
            lcd.execute(clocksToExecute);
        }
        cycles += clocksToExecute;
        return clocksToExecute;
    }

    @Override
    public int getCyclesPerSecond()
    {
        return gb ? 4194304 : 3579545;
    }

    @Override
    public int getCyclesPerFrame()
    {
        return gb ? 70224 : 59736;
    }

    @Override
    public void plugInInputDevice(int port, InputDevice device)
    {
        ports[port] = device;
    }

    @Override
    public int getNumberOfPorts()
    {
        return ports.length;
    }

    /** The stand-in raises no system events. */
    @Override
    public void addSystemEventListener(SystemEventListener listener)
    {
    }

    @Override
    public void removeSystemEventListener(SystemEventListener listener)
    {
    }

    @Override
    public void addPortListener(OutputListener listener)
    {
        portListeners.add(listener);
    }

    @Override
    public void removePortListener(OutputListener listener)
    {
        portListeners.remove(listener);
    }

    @Override
    public int getMemoryLength()
    {
        return 0x10000;
    }

    @Override
    public int readByte(int memoryStart, int address)
    {
        return getByte(memoryStart + address);
    }

    @Override
    public void writeByte(int memoryStart, int address, int data)
    {
        setByte(memoryStart + address, data);
    }

    @Override
    public void uninitializeMemory(int memLoc)
    {
    }

    @Override
    public int[] getRAM()
    {
        return ram;
    }

    @Override
    public int[] getSRAM()
    {
        return sram;
    }

    @Override
    public int[] getVRAM()
    {
        return vram;
    }

    @Override
    public int getNumberOfPaletteBytes()
    {
        return kind == Kind.GB ? 3 : kind == Kind.GBC ? 128 : palette.length;
    }

    @Override
    public int getNumberOfPaletteEntries()
    {
        return kind == Kind.GB ? 12 : kind == Kind.GBC ? 64 : kind == Kind.MSX ? 16 : 32;
    }

    @Override
    public int getPaletteByte(int memLoc)
    {
        return kind == Kind.GB ? lcd.read(0xFF47 + memLoc) : kind == Kind.GBC ? gbcPalette(memLoc, -1) : palette[memLoc];
    }

    @Override
    public void setPaletteByte(int memLoc, int data)
    {
        if (kind == Kind.GB)
        {
            lcd.write(0xFF47 + memLoc, data);
        }
        else if (kind == Kind.GBC)
        {
            gbcPalette(memLoc, data);
        }
        else
        {
            palette[memLoc] = data;
        }
    }

    @Override
    public String getPaletteName(int paletteEntry)
    {
        return gb ? "Palette " + paletteEntry / 4 + " Color " + paletteEntry % 4 : "Color " + paletteEntry;
    }

    @Override
    public String[] getRegisterNames()
    {
        return gb ? new String[] {"AF", "BC", "DE", "HL", "SP", "PC"} : new String[] {"AF", "BC", "DE", "HL", "IX", "IY", "SP", "PC"};
    }

    @Override
    public int indexOfPC()
    {
        return registers.length - 1;
    }

    @Override
    public int getNumberOfAdditionalMemoryLocations()
    {
        return 0;
    }

    @Override
    public String getAdditionalMemoryLocationName(int memLoc)
    {
        return null;
    }

    @Override
    public int[] getErrorCodes()
    {
        return new int[0];
    }

    @Override
    public int getRegisterValue(int registerIndex)
    {
        return registers[registerIndex];
    }

    /** No video chip with an address register is wired: 0. */
    @Override
    public int getVRAMaddress()
    {
        return 0;
    }

    @Override
    public boolean isAdditionalRegister(int memLoc)
    {
        return false;
    }

    @Override
    public String getAdditionalRegisterName(int offset)
    {
        return null;
    }

    @Override
    public int getAdditionalRegisterValue(int offset)
    {
        return 0;
    }

    @Override
    public int getAdditionalRegisterSize(int offset)
    {
        return 0;
    }

    @Override
    public boolean hasSRAM()
    {
        return gb;
    }

    @Override
    public boolean isROMaddress(int address)
    {
        return !inBios(address) && isCartridgeEnabled() && address >= romBase && address - romBase < Math.min(romWindow, rom.length);
    }

    @Override
    public boolean isRAMaddress(int address)
    {
        return address >= 0xC000 && address < (gb ? 0xFE00 : 0x10000);
    }

    @Override
    public boolean isSRAMaddress(int address)
    {
        return gb && address >= 0xA000 && address < 0xC000;
    }

    @Override
    public boolean isVRAMaddress(int address)
    {
        return gb && address >= 0x8000 && address < 0xA000;
    }

    /** @return the ROM, RAM, VRAM or SRAM offset; else the BIOS offset or the address itself */
    @Override
    public int mapAddress(int address)
    {
        if (isROMaddress(address))
        {
            return address - romBase;
        }
        if (isRAMaddress(address))
        {
            return (address - 0xC000) % ram.length;
        }
        if (isVRAMaddress(address))
        {
            return (kind == Kind.GBC ? (lcd.read(0xFF4F) & 1) << 13 : 0) | address & 0x1FFF;
        }
        return isSRAMaddress(address) ? address - 0xA000 : address;
    }

    @Override
    public int mapAddress(int address, int bank)
    {
        return isROMaddress(address) ? bank << 14 | address & 0x3FFF : mapAddress(address);
    }

    @Override
    public void setAddress(int address, int value)
    {
        setByte(address, value);
    }

    @Override
    public int getPrevPC()
    {
        return getPC();
    }

    @Override
    public int getPC()
    {
        return registers[indexOfPC()];
    }

    @Override
    public int getSP()
    {
        return registers[indexOfPC() - 1];
    }

    @Override
    public int getReturnAddress()
    {
        return getByte(getSP()) | getByte(getSP() + 1 & 0xFFFF) << 8;
    }

    @Override
    public int getROMsize()
    {
        return rom.length;
    }

    @Override
    public int getByte(int address)
    {
        if (inBios(address))
        {
            return bios[address] & 0xFF;
        }
        if (isROMaddress(address))
        {
            return rom[address - romBase] & 0xFF;
        }
        if (isRAMaddress(address))
        {
            return ram[mapAddress(address)];
        }
        if (isSRAMaddress(address))
        {
            return sram[mapAddress(address)];
        }
        if (isVRAMaddress(address) || isOAMaddress(address) || gb && isLCDregister(address))
        {
            return lcd.read(address);
        }
        return gb && address >= 0xFF00 ? io[address & 0xFF] : 0xFF;
    }

    @Override
    public void setByte(int address, int value)
    {
        if (isRAMaddress(address))
        {
            ram[mapAddress(address)] = value;
        }
        else if (isSRAMaddress(address))
        {
            sram[mapAddress(address)] = value;
        }
        else if (isVRAMaddress(address) || isOAMaddress(address))
        {
            lcd.write(address, value);
        }
        else if (gb && address >= 0xFF80 && address < 0xFFFF)
        {
            io[address & 0xFF] = value;
        }
        else if (gb && address >= 0xFF00)
        {
            writePort(address, value);
        }
    }

    @Override
    public String getMemoryName(int address)
    {
        return inBios(address) ? "BIOS" : isROMaddress(address) ? "ROM" : isRAMaddress(address) ? "RAM"
                : isVRAMaddress(address) ? "VRAM" : isSRAMaddress(address) ? "SRAM" : isOAMaddress(address) ? "OAM"
                : gb && address >= 0xFF00 ? "I/O" : "Unmapped";
    }

    @Override
    public void setMemoryAt(int address, int[] bytes)
    {
        for (int i = 0; i < bytes.length; i++)
        {
            setByte(address + i & 0xFFFF, bytes[i]);
        }
    }

    @Override
    public void setRegValue(int registerIndex, int value)
    {
        registers[registerIndex] = value & 0xFFFF;
    }

    @Override
    public void setAdditionalRegValue(int value, int offset)
    {
    }

    @Override
    public String[] getFlagNames()
    {
        return gb ? new String[] {"Z", "N", "H", "C"} : new String[] {"S", "Z", "H", "P/V", "N", "C"};
    }

    @Override
    public boolean isFlagSet(int flagIndex)
    {
        return (registers[0] >> (gb ? GB_FLAG_BITS : Z80_FLAG_BITS)[flagIndex] & 1) != 0;
    }

    @Override
    public void setFlagSet(int flagIndex, boolean set)
    {
        final int bit = 1 << (gb ? GB_FLAG_BITS : Z80_FLAG_BITS)[flagIndex];
        registers[0] = set ? registers[0] | bit : registers[0] & ~bit;
    }

    @Override
    public int getRAMlength()
    {
        return ram.length;
    }

    /** @return the top of the stack: SP after reset */
    @Override
    public int getStackStart()
    {
        return gb ? 0xFFFE : 0xFFFF;
    }

    @Override
    public int getStackLength()
    {
        return getStackStart() - getSP();
    }

    @Override
    public int getRAMvalue(int address)
    {
        return ram[address];
    }

    @Override
    public int getBank0()
    {
        return 0;
    }

    @Override
    public int getBank1()
    {
        return 1;
    }

    @Override
    public int getBank2()
    {
        return 2;
    }

    @Override
    public boolean isSRAMenabled()
    {
        return gb;
    }

    @Override
    public int getSRAMbank()
    {
        return 0;
    }

    @Override
    public int getScanline()
    {
        return gb ? lcd.getRegLY() : (int) (cycles % getCyclesPerFrame() / 228);
    }

    @Override
    public boolean isVBlank()
    {
        return getScanline() >= (gb ? 144 : 192);
    }

    @Override
    public boolean isInterruptsEnabled()
    {
        return false;
    }

    @Override
    public boolean isInterruptAddress(int address)
    {
        return gb ? address >= 0x40 && address <= 0x60 && (address & 7) == 0 : address == 0x38 || address == 0x66;
    }

    /** No CPU decodes the instruction: false. */
    @Override
    public boolean isConditionMet(int address)
    {
        return false;
    }

    @Override
    public boolean canStepOver()
    {
        return false;
    }

    @Override
    public boolean isCartridgeEnabled()
    {
        return (memControl & 0x40) == 0;
    }

    @Override
    public boolean isBiosEnabled()
    {
        return biosEnabled;
    }

    /** None. */
    @Override
    public RamRomMap getRamRomMap()
    {
        return null;
    }

    /** No CPU accesses memory through the debugger. */
    @Override
    public void setDebugger(DebuggableSystem debugger)
    {
    }

    @Override
    public String cpuAddressToString(int cpuAddress)
    {
        return toString(isROMaddress(cpuAddress) ? mapAddress(cpuAddress) >> 14 : 0, cpuAddress);
    }

    @Override
    public String romAddressToString(int romAddress)
    {
        final int bank = romAddress >> 14;
        return toString(bank, romBase + Math.min(bank, romWindow / 0x4000 - 1) * 0x4000 + (romAddress & 0x3FFF));
    }

    @Override
    public String ramAddressToString(int ramAddress)
    {
        return toString(0, 0xC000 + ramAddress);
    }

    @Override
    public String vramAddressToString(int vramAddress)
    {
        return gb ? toString(vramAddress >> 13, 0x8000 | vramAddress & 0x1FFF) : toString(0, vramAddress);
    }

    @Override
    public String sramAddressToString(int sramAddress)
    {
        return toString(0, (gb ? 0xA000 : 0x8000) + sramAddress);
    }

    @Override
    public String palAddressToString(int palIndex)
    {
        return toString(0, palIndex);
    }

    @Override
    public boolean isRamInitialized(int ramAddress)
    {
        return true;
    }

    @Override
    public boolean isVramInitialized(int vramAddress)
    {
        return true;
    }

    @Override
    public boolean isSramInitialized(int sramAddress)
    {
        return true;
    }

    @Override
    public boolean isCpuMemoryInitialized(int address)
    {
        return true;
    }

    @Override
    public boolean isPaletteInitialized(int palIndex)
    {
        return true;
    }
}
