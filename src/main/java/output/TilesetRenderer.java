package output;

import java.awt.Dimension;

import platform.viewers.ViewerWindow;

/**
 * Supplies a tile viewer with a system's tiles (patterns). Tiles are laid out numTilesPerBank to a
 * row; in 8x16 mode two consecutive tiles share a cell, and the tile-select mode leaves a one-pixel
 * grid between tiles. A palette is an index into getPaletteNames.
 */
public interface TilesetRenderer
{
    /**
     * @return the size renderTileset draws at for the layout.
     */
    Dimension getTilesetDimension(int numTilesPerBank, boolean sprite8x16Mode, boolean tileSelectMode);
    
    /**
     * @return the width of a tile in pixels.
     */
    int getTileWidth();
    
    /**
     * @return whether the tiles can be laid out numTilesPerBank to a row.
     */
    boolean isLayoutSupported(int numTilesPerBank);
    
    /**
     * @return whether the 8x16 layout is offered.
     */
    boolean is8x16supported();
    
    /**
     * @return the tile drawn at the point (x,y) of the layout.
     */
    int getTileAt(int x, int y, int numTilesPerBank, boolean sprite8x16Mode, boolean tileSelectMode);
    
    /**
     * @return whether tile is a number of an existing tile.
     */
    boolean isTileValid(int tile);
    
    /**
     * @return the left edge of the tile in the layout.
     */
    int getTileX(int tile, int numTilesPerBank, boolean sprite8x16Mode, boolean tileSelectMode);
    
    /**
     * @return the top edge of the tile in the layout.
     */
    int getTileY(int tile, int numTilesPerBank, boolean sprite8x16Mode, boolean tileSelectMode);
    
    /**
     * @return the offset of the tile's first byte in video memory.
     */
    int getTileVRAMaddress(int tile);
    
    /**
     * @param pixel the pixel of the tile, row-major.
     * @return the palette entry (as numbered by a {@link PaletteRenderer}) the pixel shows, or -1.
     */
    int getTilePixelColor(int tile, int pixel, int palette);
    
    /**
     * @return the offset of the bytes of pixel y (row-major) from the tile's first byte.
     */
    int getTilePixelOffset(int y);
    
    /**
     * @return the tile's address in the CPU's address space as text.
     */
    String getTileCPUaddress(int tile);
    
    /**
     * Draws all tiles into the viewer.
     */
    void renderTileset(ViewerWindow viewer, int palette, int numTilesPerBank, boolean sprite8x16Mode, boolean tileSelectMode);
    
    /**
     * Draws one tile at the viewer's origin.
     */
    void renderTile(ViewerWindow viewer, int tile, int palette, boolean sprite8x16Mode, boolean tileSelectMode);
    
    /**
     * @return the names of the palettes to draw tiles with.
     */
    String[] getPaletteNames();
}
