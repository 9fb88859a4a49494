/*
 * Rebuilds the Master System BIOS submenu from Emulicious.properties each time it opens, so the
 * marked choice matches the stored MasterSystemBIOS value. It lists a file chooser entry, then two
 * fixed choices, then the recent BIOS files. The fixed choices write or delete the property when
 * picked.
 */
package platform;

class MasterSystemBIOSMenuListener implements javax.swing.event.MenuListener {
    private final javax.swing.JMenu menu;
    
    MasterSystemBIOSMenuListener(javax.swing.JMenu menu) {
        this.menu = menu;
    }

    @Override
    public void menuSelected(javax.swing.event.MenuEvent menuEvent) {
        // Emptying first keeps every opening from appending a second copy of each entry.
        menu.removeAll();
        
        common.MenuItem select = new common.MenuItem("Select File...", 115);
        select.addActionListener(new java.awt.event.ActionListener() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { Emulicious.showMasterSystemBIOSfileChooser(Emulicious.window); }
        });
        menu.add(select);
        menu.addSeparator();
        
        // An absent MasterSystemBIOS key means the built-in BIOS, so this is marked only on null
        // and choosing it deletes the key.
        javax.swing.JRadioButtonMenuItem bios = new javax.swing.JRadioButtonMenuItem("Emulicious BIOS (high compatibility)", Emulicious.properties.getProperty("MasterSystemBIOS") == null);
        bios.addActionListener(new java.awt.event.ActionListener() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { Emulicious.properties.remove("MasterSystemBIOS"); }
        });
        menu.add(bios);
        
        // Calling equals on the literal gives false for an absent key rather than throwing.
        bios = new javax.swing.JRadioButtonMenuItem("No BIOS (low compatibility)", "NO_BIOS".equals(Emulicious.properties.getProperty("MasterSystemBIOS")));
        bios.addActionListener(new java.awt.event.ActionListener() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { Emulicious.properties.setProperty("MasterSystemBIOS", "NO_BIOS"); }
        });
        menu.add(bios);
        
        // Recent files
        for (javax.swing.JRadioButtonMenuItem menuItem : Emulicious.recentMasterSystemBIOSfiles.generateMenuItems()) {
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
