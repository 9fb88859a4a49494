/*
 * Rebuilds the X-Terminator submenu from Emulicious.properties each time it opens. It holds a
 * checkbox that turns running games through it on or off, the item returned by
 * Emulicious.makeMenuXTerminatorGGactionMode, an OS file chooser entry and the recent OS files.
 */
package platform;

class XTerminatorGGMenuListener implements javax.swing.event.MenuListener {
    private final javax.swing.JMenu menu;
    
    XTerminatorGGMenuListener(javax.swing.JMenu menu) {
        this.menu = menu;
    }

    @Override
    public void menuSelected(javax.swing.event.MenuEvent menuEvent) {
        menu.removeAll();

        common.CheckBoxMenuItem enabled = new common.CheckBoxMenuItem("Run games via X-Terminator", Boolean.parseBoolean(Emulicious.properties.getProperty("XTerminatorGGenabled")));
        // The checkbox can be toggled only once some XTerminatorOS value is stored, and with none
        // set it stays greyed out.
        enabled.setEnabled(Emulicious.properties.getProperty("XTerminatorOS") != null);
        enabled.addActionListener(new java.awt.event.ActionListener() { public void actionPerformed(java.awt.event.ActionEvent e) {
            // Unchecking removes XTerminatorGGenabled instead of storing false, and
            // Boolean.parseBoolean reads the missing key as false, so the box starts unchecked
            // next time.
            if (!enabled.isSelected()) {
                Emulicious.properties.remove("XTerminatorGGenabled");
            } else {
                Emulicious.properties.setProperty("XTerminatorGGenabled", enabled.isSelected() + ""); 
            }
            
        } });
        menu.add(enabled);
        
        // A fresh action-mode item is requested on every opening, since removeAll has discarded
        // the previous one.
        menu.add(Emulicious.makeMenuXTerminatorGGactionMode());
        
        common.MenuItem select = new common.MenuItem("Select OS File...", 98);
        select.addActionListener(new java.awt.event.ActionListener() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { Emulicious.showXTerminatorOSfileChooser(Emulicious.window); }
        });
        menu.add(select);
        menu.addSeparator();

        for (javax.swing.JRadioButtonMenuItem menuItem : Emulicious.recentXTerminatorOSfiles.generateMenuItems()) {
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
