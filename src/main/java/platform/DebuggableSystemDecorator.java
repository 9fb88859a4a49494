/*
 * Wraps a DebuggableSystem so that subclasses can change chosen behaviour while every other call
 * is passed on. It holds two references: the next system in the chain, which may itself be a
 * decorator, and the bottom-most system found by walking the chain once at construction. Non-final
 * methods mostly forward to the next link, so decorators stacked above one another each get a
 * chance to act. Final methods, and a few non-final ones, go straight to the bottom system and
 * skip every decorator in between. setSystem lets the next link be replaced, but only by a chain
 * that ends at the same bottom system, so the two references always agree.
 */
package platform;

import components.OutputListener;
import components.cartridge.Cartridge;
import components.input.InputDevice;

import system.DebuggableSystem;
import system.EmulatableSystem;
import system.RamRomMap;
import system.SystemEventListener;

/**
 * Subclasses override the non-final methods they need to intercept; the final ones cannot be
 * overridden and always answer from the bottom system.
 */
public abstract class DebuggableSystemDecorator
    implements DebuggableSystem
{
    /**
     * Fixed at construction, so the final methods below keep reaching the same bottom system even
     * after setSystem swaps the link above it.
     */
    private final DebuggableSystem decoratedSystem;
    
    /**
     * The next link in the chain, which may be another decorator; only setSystem replaces it, and
     * only when the new chain ends at the same bottom system.
     */
    private DebuggableSystem system;
    
    /**
     * Creates a {@link DebuggableSystem} {@code Decorator}.
     * @param system the {@link DebuggableSystem} to wrap in the {@code Decorator}
     */
    public DebuggableSystemDecorator(final DebuggableSystem system)
    {
        this.system = system;
        // Resolved from the argument rather than from a field, so it walks the whole chain beneath
        // the given system, e.g. this wrapping B wrapping core C gives C.
        this.decoratedSystem = getDecoratedSystem(system);
    }
    
    /**
     * Replaces the {@link DebuggableSystem} wrapped by this {@code Decorator}.
     * @param system the {@link DebuggableSystem} to wrap in the {@code Decorator}
     * @throws IllegalArgumentException if the decorated system differs from the
     * one generated when this {@code Decorator} was constructed 
     */
    public void setSystem(final DebuggableSystem system)
    {
        // Compares by reference. If the bottom system is core C, a new chain D wrapping C is
        // accepted, while a different core E, or a chain ending at E, throws.
        if (getDecoratedSystem(system) != getDecoratedSystem())
        {
            throw new IllegalArgumentException("The decorated system must not "
                    + "be changed.");
        }
        this.system = system;
    }

    /**
     * Gets a reference to the bottom most {@link DebuggableSystem} in
     * {@code Decorator} chain.
     * @return the decorated {@link DebuggableSystem}
     */
    public DebuggableSystem getDecoratedSystem()
    {
        return decoratedSystem;
    }

    /**
     * Follows getSystem links down the chain until it reaches an object that is not a
     * DebuggableSystemDecorator, then returns that object.
     */
    private static DebuggableSystem getDecoratedSystem(DebuggableSystem system)
    {
        while (system instanceof DebuggableSystemDecorator)
        {
            // Each step goes one link deeper, so a chain of n decorators takes n steps.
            system = ((DebuggableSystemDecorator) system).getSystem();
        }
        return system;
    }

    /**
     * Gets a reference to the {@link DebuggableSystem} wrapped by this
     * {@code Decorator}.
     * @return the {@link DebuggableSystem} wrapped by this {@code Decorator}
     */
    public DebuggableSystem getSystem()
    {
        return system;
    }

    /**
     * Lifecycle and execution calls such as state changes, reset and execute go through the next
     * link, so each decorator in the chain sees them.
     */
    @Override
    public EmulatableSystem.State getState()
    {
        return system.getState();
    }

    @Override
    public int getMemoryLength()
    {
        return system.getMemoryLength();
    }

    @Override
    public int readByte(int memoryStart, int address)
    {
        return system.readByte(memoryStart, address);
    }
    
    @Override
    public void writeByte(int memoryStart, int address, int data)
    {
        system.writeByte(memoryStart, address, data);
    }
    @Override
    public void insertCartridge(Cartridge cartridge)
    {
        system.insertCartridge(cartridge);
    }
    
    @Override
    public void ejectCartridge()
    {
        system.ejectCartridge();
    }

    @Override
    public void shutdown()
    {
        system.shutdown();
    }

    @Override
    public void setState(EmulatableSystem.State state, boolean startNewThread)
    {
        system.setState(state, startNewThread);
    }

    @Override
    public void reset()
    {
        system.reset();
    }

    @Override
    public int execute(int clocksToExecute)
    {
        return system.execute(clocksToExecute);
    }

    /**
     * This and the other final methods return fixed facts about the bottom system (timing, memory
     * arrays, names, sizes, address kinds), so no decorator in the chain can alter them.
     */
    @Override
    public final int getCyclesPerSecond()
    {
        return decoratedSystem.getCyclesPerSecond();
    }

    @Override
    public final int getCyclesPerFrame()
    {
        return decoratedSystem.getCyclesPerFrame();
    }
    @Override
    public void uninitializeMemory(int memLoc)
    {
        system.uninitializeMemory(memLoc);
    }
    @Override
    public final int[] getRAM()
    {
        return decoratedSystem.getRAM();
    }

    @Override
    public final int[] getSRAM()
    {
        return decoratedSystem.getSRAM();
    }

    @Override
    public final int[] getVRAM()
    {
        return decoratedSystem.getVRAM();
    }

    @Override
    public final int getNumberOfPaletteBytes()
    {
        return decoratedSystem.getNumberOfPaletteBytes();
    }

    @Override
    public final int getNumberOfPaletteEntries()
    {
        return decoratedSystem.getNumberOfPaletteEntries();
    }

    @Override
    public int getPaletteByte(int memLoc)
    {
        return system.getPaletteByte(memLoc);
    }

    @Override
    public void setPaletteByte(int memLoc, int data)
    {
        system.setPaletteByte(memLoc, data);
    }

    @Override
    public final String getPaletteName(int paletteEntry)
    {
        return decoratedSystem.getPaletteName(paletteEntry);
    }

    @Override
    public final String[] getRegisterNames()
    {
        return decoratedSystem.getRegisterNames();
    }

    @Override
    public final int indexOfPC()
    {
        return decoratedSystem.indexOfPC();
    }

    @Override
    public final int getNumberOfAdditionalMemoryLocations()
    {
        return decoratedSystem.getNumberOfAdditionalMemoryLocations();
    }

    @Override
    public final String getAdditionalMemoryLocationName(int memLoc)
    {
        return decoratedSystem.getAdditionalMemoryLocationName(memLoc);
    }

    @Override
    public final int[] getErrorCodes()
    {
        return decoratedSystem.getErrorCodes();
    }

    /**
     * Register, flag and palette reads and writes go through the chain, while the register and
     * flag names come from the bottom system.
     */
    @Override
    public int getRegisterValue(int registerIndex)
    {
        return system.getRegisterValue(registerIndex);
    }

    @Override
    public int getVRAMaddress()
    {
        return system.getVRAMaddress();
    }

    @Override
    public final boolean isAdditionalRegister(int memLoc)
    {
        return decoratedSystem.isAdditionalRegister(memLoc);
    }

    @Override
    public final String getAdditionalRegisterName(int offset)
    {
        return decoratedSystem.getAdditionalRegisterName(offset);
    }
    @Override
    public int getAdditionalRegisterValue(int offset)
    {
        return system.getAdditionalRegisterValue(offset);
    }

    @Override
    public final int getAdditionalRegisterSize(int offset)
    {
        return decoratedSystem.getAdditionalRegisterSize(offset);
    }

    @Override
    public final boolean hasSRAM()
    {
        return decoratedSystem.hasSRAM();
    }

    @Override
    public final boolean isROMaddress(int address)
    {
        return decoratedSystem.isROMaddress(address);
    }

    @Override
    public final boolean isRAMaddress(int address)
    {
        return decoratedSystem.isRAMaddress(address);
    }

    @Override
    public final boolean isSRAMaddress(int address)
    {
        return decoratedSystem.isSRAMaddress(address);
    }

    @Override
    public final boolean isVRAMaddress(int address)
    {
        return decoratedSystem.isVRAMaddress(address);
    }

    /**
     * Address mapping is forwarded through the chain, so a decorator can change how addresses
     * resolve. The isXaddress checks above always use the bottom system.
     */
    @Override
    public int mapAddress(int address)
    {
        return system.mapAddress(address);
    }

    @Override
    public int mapAddress(int address, int bank)
    {
        return system.mapAddress(address, bank);
    }

    @Override
    public void plugInInputDevice(int port, InputDevice device)
    {
        system.plugInInputDevice(port, device);
    }

    @Override
    public void setAddress(int address, int value)
    {
        system.setAddress(address, value);
    }
    @Override
    public final int getPrevPC()
    {
        return decoratedSystem.getPrevPC();
    }

    @Override
    public final int getPC()
    {
        return decoratedSystem.getPC();
    }

    @Override
    public final int getSP()
    {
        return decoratedSystem.getSP();
    }

    @Override
    public int getReturnAddress()
    {
        return system.getReturnAddress();
    }
    
    @Override
    public final int getROMsize()
    {
        return decoratedSystem.getROMsize();
    }

    /**
     * Not final, yet it reads from the bottom system directly, so decorators in the chain are
     * skipped unless a subclass overrides it on this decorator.
     */
    @Override
    public int getByte(int address)
    {
        return decoratedSystem.getByte(address);
    }

    /**
     * Writes straight to the bottom system, unlike setAddress and setMemoryAt, which go through
     * the chain.
     */
    @Override
    public void setByte(int address, int value)
    {
        decoratedSystem.setByte(address, value);
    }

    @Override
    public String getMemoryName(int address)
    {
        return decoratedSystem.getMemoryName(address);
    }

    /**
     * Forwarded through the chain, so decorators can intercept block writes even though
     * single-byte setByte bypasses them.
     */
    @Override
    public void setMemoryAt(int address, int[] bytes)
    {
        system.setMemoryAt(address, bytes);
    }

    /**
     * The array length comes from the bottom system's register names, while each value comes from
     * getRegisterValue, which goes through the chain or a subclass override. For example, 3 names
     * give the values of registers 0, 1 and 2 in that order.
     */
    public int[] getRegValues()
    {
        int[] regValues = new int[getRegisterNames().length];
        
        for (int i = 0; i < regValues.length; i++)
        {
            regValues[i] = getRegisterValue(i);
        }
        return regValues;
    }

    @Override
    public void setRegValue(int registerIndex, int value)
    {
        system.setRegValue(registerIndex, value);
    }

    @Override
    public void setAdditionalRegValue(int value, int offset)
    {
        system.setAdditionalRegValue(value, offset);
    }

    @Override
    public final String[] getFlagNames()
    {
        return decoratedSystem.getFlagNames();
    }

    @Override
    public boolean isFlagSet(int flagIndex)
    {
        return system.isFlagSet(flagIndex);
    }

    @Override
    public void setFlagSet(int flagIndex, boolean set)
    {
        system.setFlagSet(flagIndex, set);
    }

    @Override
    public final int getNumberOfPorts()
    {
        return decoratedSystem.getNumberOfPorts();
    }

    @Override
    public final int getRAMlength()
    {
        return decoratedSystem.getRAMlength();
    }
    
    @Override
    public final int getStackStart()
    {
        return decoratedSystem.getStackStart();
    }

    @Override
    public final int getStackLength()
    {
        return decoratedSystem.getStackLength();
    }

    /**
     * Reads one RAM value through the chain, whereas getRAM returns the bottom system's array
     * directly.
     */
    @Override
    public int getRAMvalue(int address)
    {
        return system.getRAMvalue(address);
    }

    /**
     * Bank numbers, SRAM state, scanline, interrupt and stepping queries are passed to the next
     * link, so a decorator can report its own view of them.
     */
    @Override
    public int getBank0()
    {
        return system.getBank0();
    }

    @Override
    public int getBank1()
    {
        return system.getBank1();
    }

    @Override
    public int getBank2()
    {
        return system.getBank2();
    }

    @Override
    public boolean isSRAMenabled()
    {
        return system.isSRAMenabled();
    }

    @Override
    public int getSRAMbank()
    {
        return system.getSRAMbank();
    }

    @Override
    public int getScanline()
    {
        return system.getScanline();
    }

    @Override
    public boolean isVBlank()
    {
        return system.isVBlank();
    }

    @Override
    public boolean isInterruptsEnabled()
    {
        return system.isInterruptsEnabled();
    }

    @Override
    public boolean isInterruptAddress(int address)
    {
        return system.isInterruptAddress(address);
    }

    @Override
    public boolean isConditionMet(int address)
    {
        return system.isConditionMet(address);
    }

    @Override
    public boolean canStepOver()
    {
        return system.canStepOver();
    }

    @Override
    public boolean isCartridgeEnabled()
    {
        return system.isCartridgeEnabled();
    }

    @Override
    public boolean isBiosEnabled()
    {
        return system.isBiosEnabled();
    }
    /**
     * The memory map is taken from the bottom system and cannot be changed by any decorator.
     */
    @Override
    public final RamRomMap getRamRomMap()
    {
        return decoratedSystem.getRamRomMap();
    }

    /**
     * Forwarded through the chain so that each decorator passes the debugger reference down to the
     * systems beneath it.
     */
    @Override
    public void setDebugger(DebuggableSystem debugger)
    {
        system.setDebugger(debugger);
    }

    /**
     * Address formatting is final and uses the bottom system, so addresses read the same at every
     * level of the chain.
     */
    @Override
    public final String cpuAddressToString(int cpuAddress)
    {
        return decoratedSystem.cpuAddressToString(cpuAddress);
    }

    @Override
    public final String romAddressToString(int romAddress)
    {
        return decoratedSystem.romAddressToString(romAddress);
    }

    @Override
    public final String ramAddressToString(int ramAddress)
    {
        return decoratedSystem.ramAddressToString(ramAddress);
    }

    @Override
    public final String vramAddressToString(int vramAddress)
    {
        return decoratedSystem.vramAddressToString(vramAddress);
    }

    @Override
    public final String sramAddressToString(int sramAddress)
    {
        return decoratedSystem.sramAddressToString(sramAddress);
    }

    @Override
    public final String palAddressToString(int palIndex)
    {
        return decoratedSystem.palAddressToString(palIndex);
    }

    /**
     * Initialization checks are not final but read from the bottom system directly, skipping the
     * chain unless a subclass overrides them here.
     */
    @Override
    public boolean isRamInitialized(int ramAddress)
    {
        return decoratedSystem.isRamInitialized(ramAddress);
    }

    @Override
    public boolean isVramInitialized(int vramAddress)
    {
        return decoratedSystem.isVramInitialized(vramAddress);
    }

    @Override
    public boolean isSramInitialized(int sramAddress)
    {
        return decoratedSystem.isSramInitialized(sramAddress);
    }

    @Override
    public boolean isCpuMemoryInitialized(int address)
    {
        return decoratedSystem.isCpuMemoryInitialized(address);
    }

    @Override
    public boolean isPaletteInitialized(int palIndex)
    {
        return decoratedSystem.isPaletteInitialized(palIndex);
    }

    /**
     * Listeners are added to and removed from the bottom system, so they receive its events no
     * matter how many decorators wrap it or how the chain is later changed by setSystem.
     */
    @Override
    public final void addSystemEventListener(SystemEventListener listener)
    {
        decoratedSystem.addSystemEventListener(listener);
    }

    @Override
    public final void removeSystemEventListener(SystemEventListener listener)
    {
        decoratedSystem.removeSystemEventListener(listener);
    }

    @Override
    public final void addPortListener(OutputListener listener)
    {
        decoratedSystem.addPortListener(listener);
    }

    @Override
    public final void removePortListener(OutputListener listener)
    {
        decoratedSystem.removePortListener(listener);
    }
}
