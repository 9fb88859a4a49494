/*
 * Action handler that deletes the MSXBIOS key from Emulicious.properties whenever it fires.
 */
package platform;

class MSXBIOSNoBIOSListener implements java.awt.event.ActionListener {
    final MSXBIOSMenuListener parent;

    MSXBIOSNoBIOSListener(MSXBIOSMenuListener parent) {
        this.parent = parent;
    }
    
    @Override
    public void actionPerformed(java.awt.event.ActionEvent e) {
        Emulicious.properties.remove("MSXBIOS");
    }
}
