package system;

/**
 * Listener for events of an emulated system.
 */
public interface SystemEventListener
{
}
