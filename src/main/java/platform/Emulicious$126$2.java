package platform;

/**
 * Clears MSXBIOS so that no chosen BIOS file remains stored.
 */
class Emulicious$126$2 implements java.awt.event.ActionListener {
    final Emulicious$126 parent;

    Emulicious$126$2(Emulicious$126 parent) {
        this.parent = parent;
    }
    
    @Override
    public void actionPerformed(java.awt.event.ActionEvent e) {
        Emulicious.properties.remove("MSXBIOS");
    }
}
