package components.input;

/**
 * A device that can be plugged into a port of an emulated system.
 */
public interface InputDevice {
}
