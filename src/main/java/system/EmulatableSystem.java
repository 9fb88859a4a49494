package system;

import components.OutputListener;
import components.cartridge.Cartridge;
import components.input.InputDevice;

/**
 * An emulated machine that can be run: cartridge, power, timing and the devices on its ports.
 */
public interface EmulatableSystem
{
    /**
     * Whether the machine is running.
     */
    enum State
    {
        RUNNING, PAUSED
    }

    State getState();

    /**
     * @param startNewThread whether running goes on in a thread of its own
     */
    void setState(State state, boolean startNewThread);

    void insertCartridge(Cartridge cartridge);

    void ejectCartridge();

    void shutdown();

    void reset();

    /**
     * Runs the machine for the given number of clock cycles.
     * @return the number of cycles run
     */
    int execute(int clocksToExecute);

    int getCyclesPerSecond();

    int getCyclesPerFrame();

    void plugInInputDevice(int port, InputDevice device);

    int getNumberOfPorts();

    void addSystemEventListener(SystemEventListener listener);

    void removeSystemEventListener(SystemEventListener listener);

    /**
     * The listener is told of every value the CPU writes to an I/O port.
     */
    void addPortListener(OutputListener listener);

    void removePortListener(OutputListener listener);
}
