package components.sound;

/**
 * The PSG: three square wave channels and a noise channel.
 */
public class SN76489
{
    /** The clock in cycles per second. */
    private static final int CLOCK = 3579545;

    /** The tone periods of the channels 0 to 2 (10 bits). */
    private final int[] periods = new int[3];
    /** The attenuation of the channels 0 to 3, 15 is silent. */
    private final int[] volumes = {15, 15, 15, 15};
    /** The noise control: bit 2 white noise, bits 0-1 the shift rate. */
    private int noise;
    /** The noise shift register. */
    private int lfsr = 0x8000;
    /** The latched register: bits 1-2 the channel, bit 0 volume. */
    private int latched;
    /** The stereo byte: bits 0-3 the channels on the right, bits 4-7 on the left. */
    private int stereo = 0xFF;

    /**
     * Writes a latch/data byte (port 0x7F).
     * @param data the byte.
     */
    public void write(final int data)
    {
        if ((data & 0x80) != 0)
        {
            latched = (data >> 4) & 7;
        }
        int channel = latched >> 1;
        if ((latched & 1) != 0)
        {
            volumes[channel] = data & 0x0F;
        }
        else if (channel == 3)
        {
            noise = data & 7;
            lfsr = 0x8000;
        }
        else if ((data & 0x80) != 0)
        {
            periods[channel] = (periods[channel] & 0x3F0) | (data & 0x0F);
        }
        else
        {
            periods[channel] = (periods[channel] & 0x0F) | ((data & 0x3F) << 4);
        }
    }

    /**
     * Writes the Game Gear stereo byte (port 0x06).
     * @param data bits 0-3 enable the channels on the right, bits 4-7 on the left.
     */
    public void writeStereo(final int data)
    {
        stereo = data;
    }

    /**
     * @return the clock in cycles per second.
     */
    public int getCyclesPerSecond()
    {
        return CLOCK;
    }

    /**
     * @return the frames per second.
     */
    public int getFramesPerSecond()
    {
        return 60;
    }

    /**
     * @param channel the channel (0-3).
     * @return the attenuation 0 to 15, 15 is silent.
     */
    public int getVolume(final int channel)
    {
        return volumes[channel];
    }

    /**
     * @param right true for the right side, false for the left.
     * @param channel the channel (0-3).
     * @return if the channel is heard on that side.
     */
    public boolean isChannelEnabled(final boolean right, final int channel)
    {
        return (stereo >> (right ? channel : channel + 4) & 1) != 0;
    }

    /**
     * @param channel the channel (0-3).
     * @return the number of output toggles per second.
     */
    public int getFrequency(final int channel)
    {
        int period = (channel < 3) ? periods[channel]
                   : ((noise & 3) == 3) ? periods[2] : 0x10 << (noise & 3);
        return CLOCK / (16 * Math.max(period, 1));
    }

    /**
     * Shifts the noise register once.
     * @return the output bit, 0 or 1.
     */
    public int calcNextLFSRNumber()
    {
        int output = lfsr & 1;
        int feedback = ((noise & 4) != 0) ? (lfsr ^ (lfsr >> 3)) & 1 : output;
        lfsr = (lfsr >> 1) | (feedback << 15);
        return output;
    }
}
