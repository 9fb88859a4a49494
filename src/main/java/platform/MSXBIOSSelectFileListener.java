/*
 * Action handler that calls Emulicious.showMSXBIOSfileChooser with Emulicious.window each time it
 * fires.
 */
package platform;

class MSXBIOSSelectFileListener implements java.awt.event.ActionListener {
    final MSXBIOSMenuListener parent;

    MSXBIOSSelectFileListener(MSXBIOSMenuListener parent) {
        this.parent = parent;
    }
    
    @Override
    public void actionPerformed(java.awt.event.ActionEvent e) {
        Emulicious.showMSXBIOSfileChooser(Emulicious.window);
    }
}
