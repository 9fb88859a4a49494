package system;

/**
 * The map of the RAM and ROM areas of an emulated system.
 */
public interface RamRomMap
{
}
