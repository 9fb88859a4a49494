package platform;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Base of the sound outputs. Opens a line of the sound system and plays the
 * bytes its subclass writes into {@link #buffer}. When no line can be opened,
 * sound is disabled and everything else still runs.
 */
public abstract class SoundOutput
{
    /**
     * Receives the amplitude of each channel for every sample.
     */
    public interface AmplitudeListener
    {
        /**
         * Called with a channel's amplitude of the current sample.
         * @param channel the channel number.
         * @param amplitude the amplitude.
         */
        void amplitude(int channel, int amplitude);
    }

    /** The number of samples per second. */
    protected final int sampleRate;
    /** The bytes to be played. */
    protected byte[] buffer;
    /** The number of bytes written into {@link #buffer}. */
    protected int length;
    /** If a line could be opened. */
    protected boolean soundEnabled;
    /** Receives the channel amplitudes, never null. */
    protected AmplitudeListener amplitudeListener = (channel, amplitude) -> { };
    /** The line the sound is played on, null if sound is disabled. */
    private SourceDataLine line;

    /**
     * Opens the line.
     * @param sampleRate the number of samples per second.
     * @param bufferSize the size of the line's buffer in bytes.
     * @param bitsPerSample the bits per sample, 8 or 16.
     * @param channels the number of channels, 1 mono, 2 stereo.
     */
    protected SoundOutput(final int sampleRate, final int bufferSize, final int bitsPerSample, final int channels)
    {
        this.sampleRate = sampleRate;
        try
        {
            AudioFormat format = new AudioFormat(sampleRate, bitsPerSample, channels, true, false);
            line = AudioSystem.getSourceDataLine(format);
            line.open(format, bufferSize);
            line.start();
            soundEnabled = true;
        }
        catch (LineUnavailableException | IllegalArgumentException e)
        {
            // no line: sound stays disabled
        }
    }

    /**
     * Writes a 16 bit little-endian sample into the buffer, clamped to the 16 bit range.
     * @param sample the sample.
     */
    protected void writeSample16bit(final int sample)
    {
        int value = Math.max(-32768, Math.min(32767, sample));
        buffer[length++] = (byte)value;
        buffer[length++] = (byte)(value >> 8);
    }

    /**
     * Plays the bytes written into the buffer and starts the buffer over.
     */
    protected void play()
    {
        if (soundEnabled)
        {
            line.write(buffer, 0, length);
        }
        length = 0;
    }

    /**
     * Stops and closes the line.
     */
    public void close()
    {
        if (soundEnabled)
        {
            line.stop();
            line.close();
        }
    }

    /**
     * Sets if the channel is to be muted or not.
     * @param channel the channel number.
     * @param muted if the channel is to be muted.
     */
    public abstract void setChannelMuted(int channel, boolean muted);

    /**
     * @return the names of the channels.
     */
    public abstract String[] getChannelNames();

    /**
     * @return the minimum amplitude of each channel.
     */
    public abstract int[] getChannelMinValues();

    /**
     * @return the maximum amplitude of each channel.
     */
    public abstract int[] getChannelMaxValues();
}
