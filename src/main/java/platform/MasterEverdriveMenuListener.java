/*
 * Rebuilds the Master Everdrive submenu from Emulicious.properties each time it opens, so every
 * item reflects the current stored setting. The menu starts with a checkbox controlling
 * MasterEverdriveEnabled. It then has an OS file chooser followed by the recent OS files, and a
 * font file chooser followed by a default-font choice and the recent font files. Actions write the
 * properties directly or open a chooser over Emulicious.window, and closing the menu does nothing.
 */
package platform;

class MasterEverdriveMenuListener implements javax.swing.event.MenuListener {
    private final javax.swing.JMenu menu;
    
    MasterEverdriveMenuListener(javax.swing.JMenu menu) {
        this.menu = menu;
    }

    @Override
    public void menuSelected(javax.swing.event.MenuEvent menuEvent) {
        // Emptying first keeps entries from accumulating across openings and replaces items with
        // stale checked states.
        menu.removeAll();

        // A missing MasterEverdriveEnabled key parses as false, so the box is checked only when
        // the key holds "true".
        common.CheckBoxMenuItem enabled = new common.CheckBoxMenuItem("Run games via Master Everdrive", Boolean.parseBoolean(Emulicious.properties.getProperty("MasterEverdriveEnabled")));
        // The box stays greyed out unless Emulicious.canEnableMasterEverdrive returns true at the
        // moment the menu opens.
        enabled.setEnabled(Emulicious.canEnableMasterEverdrive());
        enabled.addActionListener(new java.awt.event.ActionListener() { public void actionPerformed(java.awt.event.ActionEvent e) {
            // Unchecking removes the key rather than storing "false", and both are read as
            // unchecked next time.
            if (!enabled.isSelected()) {
                Emulicious.properties.remove("MasterEverdriveEnabled");
            } else {
                Emulicious.properties.setProperty("MasterEverdriveEnabled", enabled.isSelected() + ""); 
            }
            
        } });
        menu.add(enabled);
        
        common.MenuItem select = new common.MenuItem("Select OS File...", 98);
        select.addActionListener(new java.awt.event.ActionListener() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { Emulicious.showMasterEverdriveOSfileChooser(Emulicious.window); }
        });
        menu.add(select);
        menu.addSeparator();

        for (javax.swing.JRadioButtonMenuItem menuItem : Emulicious.recentMasterEverdriveOSfiles.generateMenuItems()) {
            menu.add(menuItem);
        }
        
        menu.addSeparator();
        select = new common.MenuItem("Select Font File...", 102);
        select.addActionListener(new java.awt.event.ActionListener() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { Emulicious.showMasterEverdriveFontFileChooser(Emulicious.window); }
        });
        menu.add(select);
        menu.addSeparator();
        
        // This choice is marked only while MasterEverdriveFont is absent, and selecting it deletes
        // that key.
        javax.swing.JRadioButtonMenuItem font = new javax.swing.JRadioButtonMenuItem("Derive from system font", Emulicious.properties.getProperty("MasterEverdriveFont") == null);
        font.addActionListener(new java.awt.event.ActionListener() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { Emulicious.properties.remove("MasterEverdriveFont"); }
        });
        menu.add(font);
        for (javax.swing.JRadioButtonMenuItem menuItem : Emulicious.recentMasterEverdriveFontFiles.generateMenuItems()) {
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
