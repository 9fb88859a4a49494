package platform;

/**
 * Rebuilds the MSX BIOS menu on every opening, so the checked item always reflects the current
 * properties.
 */
class Emulicious$126 implements javax.swing.event.MenuListener {
    private final javax.swing.JMenu menu;

    Emulicious$126(javax.swing.JMenu menu) {
        this.menu = menu;
    }

    @Override
    public void menuSelected(javax.swing.event.MenuEvent menuEvent) {
        menu.removeAll();

        common.MenuItem select = new common.MenuItem("Select File...", 115);
        select.addActionListener(new Emulicious$126$1(this));
        menu.add(select);

        menu.addSeparator();

        // There is no built-in MSX BIOS: a missing MSXBIOS key means none.
        javax.swing.JRadioButtonMenuItem bios = new javax.swing.JRadioButtonMenuItem("No BIOS", Emulicious.properties.getProperty("MSXBIOS") == null);
        bios.addActionListener(new Emulicious$126$2(this));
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
