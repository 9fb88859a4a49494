/*
 * Rebuilds the Game Boy boot ROM submenu from Emulicious.properties each time it opens, so the
 * marked choice matches the stored GameBoyBootROM value. The menu holds a file chooser entry, then
 * two fixed choices, then the recent boot ROM files. Each fixed choice's action writes or deletes
 * the property directly.
 */
package platform;

class GameBoyBootROMMenuListener implements javax.swing.event.MenuListener {
    private final javax.swing.JMenu menu;
    
    GameBoyBootROMMenuListener(javax.swing.JMenu menu) {
        this.menu = menu;
    }

    @Override
    public void menuSelected(javax.swing.event.MenuEvent menuEvent) {
        // Emptying the menu first keeps the items from being added again on every opening.
        menu.removeAll();
        
        common.MenuItem select = new common.MenuItem("Select File...", 115);
        select.addActionListener(new java.awt.event.ActionListener() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { Emulicious.showGameBoyBootROMfileChooser(Emulicious.window); }
        });
        menu.add(select);
        
        menu.addSeparator();
        
        // A missing GameBoyBootROM key means the built-in boot ROM, so this item is marked only
        // when the key is null, and picking it deletes the key.
        javax.swing.JRadioButtonMenuItem bootROM = new javax.swing.JRadioButtonMenuItem("Emulicious Boot ROM (high compatibility)", Emulicious.properties.getProperty("GameBoyBootROM") == null);
        bootROM.addActionListener(new java.awt.event.ActionListener() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { Emulicious.properties.remove("GameBoyBootROM"); }
        });
        menu.add(bootROM);
        
        // Calling equals on the literal yields false for a missing key instead of throwing a
        // NullPointerException.
        bootROM = new javax.swing.JRadioButtonMenuItem("No Boot ROM (low compatibility)", "NO_BOOT_ROM".equals(Emulicious.properties.getProperty("GameBoyBootROM")));
        bootROM.addActionListener(new java.awt.event.ActionListener() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { Emulicious.properties.setProperty("GameBoyBootROM", "NO_BOOT_ROM"); }
        });
        menu.add(bootROM);
        
        // Recent files
        for (javax.swing.JRadioButtonMenuItem menuItem : Emulicious.recentGameBoyBootROMfiles.generateMenuItems()) {
            menu.add(menuItem);
        }
    }

    @Override
    public void menuDeselected(javax.swing.event.MenuEvent menuEvent) {
    }

    @Override
    public void menuCanceled(javax.swing.event.MenuEvent menuEvent) {
    }
}
