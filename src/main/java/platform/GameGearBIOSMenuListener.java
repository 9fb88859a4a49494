/*
 * Rebuilds the Game Gear BIOS submenu from Emulicious.properties each time it opens, so the marked
 * choice reflects the stored GameGearBIOS value. It lists a file chooser entry, then two fixed
 * choices, then the recent BIOS files. The fixed choices write or delete the property when picked.
 */
package platform;

class GameGearBIOSMenuListener implements javax.swing.event.MenuListener {
    private final javax.swing.JMenu menu;
    
    GameGearBIOSMenuListener(javax.swing.JMenu menu) {
        this.menu = menu;
    }

    @Override
    public void menuSelected(javax.swing.event.MenuEvent menuEvent) {
        // Without this, each opening would append another copy of every entry.
        menu.removeAll();

        common.MenuItem select = new common.MenuItem("Select File...", 115);
        select.addActionListener(new java.awt.event.ActionListener() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { Emulicious.showGameGearBIOSfileChooser(Emulicious.window); }
        });
        menu.add(select);
        menu.addSeparator();
        
        // A missing GameGearBIOS key stands for the built-in BIOS, so this is marked only on null
        // and choosing it deletes the key.
        javax.swing.JRadioButtonMenuItem bios = new javax.swing.JRadioButtonMenuItem("Emulicious BIOS (high compatibility)", Emulicious.properties.getProperty("GameGearBIOS") == null);
        bios.addActionListener(new java.awt.event.ActionListener() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { Emulicious.properties.remove("GameGearBIOS"); }
        });
        menu.add(bios);
        
        // "NO_BIOS".equals returns false when the key is absent instead of throwing.
        bios = new javax.swing.JRadioButtonMenuItem("No BIOS (low compatibility)", "NO_BIOS".equals(Emulicious.properties.getProperty("GameGearBIOS")));
        bios.addActionListener(new java.awt.event.ActionListener() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { Emulicious.properties.setProperty("GameGearBIOS", "NO_BIOS"); }
        });
        menu.add(bios);
        
        // Recent files
        for (javax.swing.JRadioButtonMenuItem menuItem : Emulicious.recentGameGearBIOSfiles.generateMenuItems()) {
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
