package output;

import java.awt.Dimension;

import platform.viewers.ViewerWindow;

/**
 * Supplies a tilemap viewer with a system's background map. A base address is an index into
 * getBaseAddressNames; an entry is numbered row-major, and data is the array getTilemapData
 * returns.
 */
public interface TilemapRenderer
{
    /**
     * @return the size renderTilemap draws at.
     */
    Dimension getTilemapDimension(boolean tileSelectMode);
    
    /**
     * @return the names of the maps to choose from.
     */
    String[] getBaseAddressNames();
    
    /**
     * Draws the map with the visible area outlined.
     */
    void renderTilemap(ViewerWindow viewer, int baseAddress, boolean tileSelectMode);
    
    /**
     * @return whether the display is switched on.
     */
    boolean isDisplayOn(int baseAddress);
    
    /**
     * @return the horizontal scroll for map entry i.
     */
    int getHorizontalScroll(int i);
    
    /**
     * @return the vertical scroll.
     */
    int getVerticalScroll();
    
    /**
     * @return one value per map entry.
     */
    int[] getTilemapData(int baseAddress);
    
    /**
     * @return a description of the display's current mode, or null while it is off.
     */
    String getModeName();
    
    /**
     * @return the entry's offset in video memory.
     */
    int getVRAMAddressOfTilemapEntry(int mapIndex, int baseAddress);
    
    /**
     * @return the offset of the entry's attributes in video memory.
     */
    int getVRAMAddressOfTilemapEntryAttributes(int mapIndex, int baseAddress);
    
    /**
     * @return the entry's address in the CPU's address space as text.
     */
    String getCPUAddressOfTilemapEntry(int mapIndex, int baseAddress);
    
    /**
     * @return the entry's attributes as text.
     */
    String getTilemapEntryAttributes(int i, int[] data);
    
    /**
     * @return the width of a drawn entry.
     */
    int getTilemapTileWidth(boolean tileSelectMode);
    
    /**
     * @return the height of a drawn entry.
     */
    int getTilemapTileHeight(boolean tileSelectMode);
    
    /**
     * @return the tile (as numbered by a {@link TilesetRenderer}) of entry i, or -1.
     */
    int getTilemapEntryTile(int i, int[] data);
}
