package components.sound;

/**
 * Stand-in for the FM sound chip (YM2413), which is not rebuilt: each keyed-on
 * melody channel plays a plain sine at its F-number/block frequency and volume.
 */
public class YM2413
{
    /** The registers. */
    private final int[] registers = new int[0x40];
    /** The sine phase of each melody channel. */
    private final double[] phases = new double[9];

    /**
     * Writes a register.
     * @param address the register.
     * @param data the value.
     */
    public void write(final int address, final int data)
    {
        registers[address & 0x3F] = data & 0xFF;
    }

    /**
     * Adds each keyed-on channel into its slot; keyed-off channels set their slot to null.
     * @param channels the slots, all pointing at one zeroed buffer.
     * @param length the number of samples.
     */
    public void generateChannels(final float[][] channels, final int length)
    {
        for (int ch = 0; ch < channels.length; ch++)
        {
            int r = (ch < 9) ? registers[0x20 + ch] : 0;
            if ((r & 0x10) == 0)
            {
                channels[ch] = null;
                continue;
            }
            // The frequency is fnum * rate / 2^(19 - block) at the rate 3579545 / 72.
            double step = 2 * Math.PI * (registers[0x10 + ch] | (r & 1) << 8) / (1 << (19 - (r >> 1 & 7)));
            double amp = 2048.0 / 9 * (15 - (registers[0x30 + ch] & 15)) / 15;
            for (int i = 0; i < length; i++)
            {
                channels[ch][i] += amp * Math.sin(phases[ch]);
                phases[ch] = (phases[ch] + step) % (2 * Math.PI);
            }
        }
    }
}
