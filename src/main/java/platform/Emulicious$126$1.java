package platform;

/**
 * Opens the MSX BIOS file chooser over the main window.
 */
class Emulicious$126$1 implements java.awt.event.ActionListener {
    final Emulicious$126 parent;

    Emulicious$126$1(Emulicious$126 parent) {
        this.parent = parent;
    }
    
    @Override
    public void actionPerformed(java.awt.event.ActionEvent e) {
        Emulicious.showMSXBIOSfileChooser(Emulicious.window);
    }
}
