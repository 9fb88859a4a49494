package components.sound;

/**
 * Selects which of the sound chips are heard (port 0xF2).
 */
public class SMSAudioMixer
{
    /** The PSG. */
    private final SN76489 psg;
    /** The FM chip, null if there is none. */
    private final YM2413 fm;
    /** If the PSG is heard. */
    private boolean psgEnabled = true;
    /** If the FM chip is heard. */
    private boolean fmEnabled;

    /**
     * @param psg the PSG.
     * @param fm the FM chip, or null.
     */
    public SMSAudioMixer(final SN76489 psg, final YM2413 fm)
    {
        this.psg = psg;
        this.fm = fm;
    }

    /**
     * Writes the control byte: bit 0 enables the FM chip, the PSG is on unless the byte is 1.
     * @param data the byte.
     */
    public void write(final int data)
    {
        fmEnabled = (data & 1) != 0;
        psgEnabled = data != 1;
    }

    /** @return the PSG. */
    public SN76489 getPSG()
    {
        return psg;
    }

    /** @return the FM chip, or null. */
    public YM2413 getFM()
    {
        return fm;
    }

    /** @return if the PSG is heard. */
    public boolean isPsgEnabled()
    {
        return psgEnabled;
    }

    /** @return if the FM chip is heard. */
    public boolean isFmEnabled()
    {
        return fmEnabled;
    }
}
