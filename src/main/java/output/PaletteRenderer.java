package output;

import java.awt.Dimension;

import platform.viewers.ViewerWindow;

/**
 * Supplies a palette viewer with a system's colours. A position (pos) numbers the colour entries of
 * all palettes; the viewer lays them out in a grid of square entries.
 */
public interface PaletteRenderer
{
    /**
     * @return the size renderPalettes draws at in the given viewer.
     */
    Dimension getPaletteDimension(ViewerWindow viewer);
    
    /**
     * @return whether the viewer should leave out the index of a colour entry.
     */
    boolean hideColorIndex();
    
    /**
     * Draws all palettes into the viewer.
     */
    void renderPalettes(ViewerWindow viewer);
    
    /**
     * @return the system's value of the colour entry at pos.
     */
    int getColor(int pos);
    
    /**
     * @return the blue component (0-31) of the entry at pos.
     */
    int getBlue(int pos);
    
    /**
     * @return the green component (0-31) of the entry at pos.
     */
    int getGreen(int pos);
    
    /**
     * @return the red component (0-31) of the entry at pos.
     */
    int getRed(int pos);
    
    /**
     * @return whether pos names an entry of the current palettes.
     */
    boolean isColorValid(int pos);
    
    /**
     * @return the entry drawn at the viewer point (x,y), or -1 for none.
     */
    int getColorAt(int x, int y, ViewerWindow viewer);
    
    /**
     * @return the left edge of the entry at pos in the viewer.
     */
    int getColorX(int pos, ViewerWindow viewer);
    
    /**
     * @return the top edge of the entry at pos in the viewer.
     */
    int getColorY(int pos, ViewerWindow viewer);
    
    /**
     * @return the width and height of one drawn entry.
     */
    int getColorEntrySize();
}
