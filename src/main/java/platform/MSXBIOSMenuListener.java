package platform;

/**
 * Rebuilds the MSX BIOS menu on every opening, so the checked item always reflects the current
 * properties.
 */
class MSXBIOSMenuListener implements javax.swing.event.MenuListener {
    private final javax.swing.JMenu menu;

    MSXBIOSMenuListener(javax.swing.JMenu menu) {
        this.menu = menu;
    }

    @Override
    public void menuSelected(javax.swing.event.MenuEvent menuEvent) {
        menu.removeAll();

        common.MenuItem select = new common.MenuItem("Select File...", 115);
        select.addActionListener(new MSXBIOSSelectFileListener(this));
        menu.add(select);

        menu.addSeparator();

        // There is no built-in MSX BIOS: a missing MSXBIOS key means none.
        javax.swing.JRadioButtonMenuItem bios = new javax.swing.JRadioButtonMenuItem("No BIOS", Emulicious.properties.getProperty("MSXBIOS") == null);
        bios.addActionListener(new MSXBIOSNoBIOSListener(this));
        menu.add(bios);

        for (javax.swing.JRadioButtonMenuItem menuItem : Emulicious.recentMSXBIOSfiles.generateMenuItems()) {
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
