package output;

import java.awt.Dimension;

import platform.viewers.ViewerWindow;

/**
 * Supplies a sprite viewer with the memory locations, attributes and rendered images of a system's
 * sprites. Every method uses the same sprite index. getCPUAddressOfSprite gives the address as
 * text, unlike the int address getters. getSpriteTile reads from the array returned by
 * getSpriteData, so that array must be fetched first. getSpritesDimension gives the size
 * renderSprites is expected to produce for the given large-sprite and grid flags, and the two
 * renderSprites overloads differ only in the colour of transparent pixels.
 */
public interface SpriteRenderer
{
    /**
     * Gets the address of the sprite where it's y (vertical) coordinate is stored in.
     * @param spriteIndex The index of the sprite.
     */
    int getAddressOfSpriteVpos(int spriteIndex);
    
    /**
     * Gets the address of the sprite where it's x (horizontal) coordinate is stored in.
     * @param spriteIndex The index of the sprite.
     */
    int getAddressOfSpriteHpos(int spriteIndex);
    
    /**
     * Gets the address of the sprite where it's sprite pattern (tile) index is stored in.
     * @param spriteIndex The index of the sprite.
     */
    int getAddressOfSpriteTile(int spriteIndex);
    
    /**
     * Gets the address of the sprite where it's attributes are stored.
     * @param spriteIndex The index of the sprite.
     */
    int getAddressOfSpriteAttributes(int spriteIndex);
    
    /**
     * Gets the address of the sprite in the CPU's address space.
     * @param spriteIndex The index of the sprite.
     */
    String getCPUAddressOfSprite(int spriteIndex);
    
    /**
     * @return Whether or not the sprites have attributes.
     */
    boolean hasSpriteAttributes();
    
    /**
     * @return The human readable name of where the sprite data is stored.
     */
    String getNameOfSpriteLocation();
    
    /**
     * Gets the tile(pattern) this sprite draws.
     * @param spriteIndex index of sprite being acted on.
     * @param allSprites All the sprites gathered from calling {@link #getSpriteData()}.
     * @return The index of the tile that is to be drawn.
     */
    int getSpriteTile(int spriteIndex, int[][] allSprites);
    
    /**
     * Gets the sprite's attributes as text.
     * @param spriteIndex The index of the sprite.
     * @return a string representing the attributes of the sprite.
     */
    String getSpriteAttributes(int spriteIndex);
    
    /**
     * Gets the dimension of the rendered sprites.
     * @return The expected dimension of the sprites when renderSprites is called.
     */
    Dimension getSpritesDimension(boolean isLargeSprites, boolean showGrid);
    
    /**
     * Renders the graphics of the sprites to the viewer.
     */
    void renderSprites(ViewerWindow viewer, boolean largeSprites,
                              boolean showGrid);
        
    /**
     * @param spriteColor the colour of the sprites' transparent pixels.
     * @see #renderSprites(ViewerWindow, boolean, boolean)
     */
    void renderSprites(ViewerWindow viewer, boolean largeSprites, int spriteColor,
                              boolean showGrid);
    
    /**
     * @return whether or not the sprites should display as large.
     */
    boolean isLargeSprites();
    
    /**
     * @return if sprite(s) should be doubled in width.
     */
    boolean isWideSprites();
    
    /**
     * Gets the parsed data of all of the sprites found in the systems
     * memory.
     * @return 2D array. 1st dim- single sprite, 2nd dim: data.
     */
    int[][] getSpriteData();
    
    /**
     * Sets the sprite to highlight.
     * @param index The index of the sprite to highlight.
     */
    void setSpriteToHighlight(int index);
}
