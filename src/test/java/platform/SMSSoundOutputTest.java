package platform;

import static org.junit.jupiter.api.Assertions.*;

import components.sound.SMSAudioMixer;
import components.sound.SN76489;
import components.sound.YM2413;
import java.util.Arrays;
import output.SMSSoundOutput;
import org.junit.jupiter.api.Test;

/** In package platform to read the protected buffer of {@link SoundOutput}. */
class SMSSoundOutputTest
{
    /** The cycles of one frame: 735 samples. */
    private static final int FRAME = 59699;

    /** Runs updateBuffer for the cycles and returns the samples, left and right interleaved. */
    private static short[] frame(SN76489 psg, YM2413 fm, int mixer, int muted, int... cycles)
    {
        SMSSoundOutput out = new SMSSoundOutput(44100, 4096, 2, 0);
        SMSAudioMixer mix = new SMSAudioMixer(psg, fm);
        mix.write(mixer);
        out.setAudioMixer(mix);
        out.setChannelMuted(muted, true);
        for (int c : cycles)
        {
            out.updateBuffer(c);
        }
        short[] s = new short[out.length / 2];
        for (int i = 0; i < s.length; i++)
        {
            s[i] = (short)((out.buffer[2 * i] & 0xFF) | out.buffer[2 * i + 1] << 8);
        }
        return s;
    }

    /** Counts the crossings of the level on one side (0 left, 1 right). */
    private static int crossings(short[] s, int side, int level)
    {
        int n = 0;
        for (int i = side + 2; i < s.length; i += 2)
        {
            n += (s[i] > level) != (s[i - 2] > level) ? 1 : 0;
        }
        return n;
    }

    /** A PSG with channel 0 at period 0x0FE (about 440 Hz) and the given volume. */
    private static SN76489 tone(int volume)
    {
        SN76489 psg = new SN76489();
        psg.write(0x8E);
        psg.write(0x0F);
        psg.write(0x90 | volume);
        return psg;
    }

    @Test
    void toneIsSquareWaveOfItsPeriodAndVolume15IsSilent()
    {
        short[] s = frame(tone(0), null, 0, -1, FRAME);
        assertEquals(1470, s.length);
        // 3579545 / (32 * 254) = 440.4 Hz gives 14.7 level changes in 1/60 s
        assertEquals(14.7, crossings(s, 0, 1413), 1);
        assertEquals(2827, s[150]);
        assertEquals(0, s[50]);
        assertArrayEquals(new short[1470], frame(tone(15), null, 0, -1, FRAME));
    }

    @Test
    void noiseFollowsLfsr()
    {
        // control 3 periodic, 7 white noise, both shifted at tone 2's period 0x10 (tone 2 silent)
        for (int control : new int[] {3, 7})
        {
            SN76489 psg = new SN76489();
            psg.write(0xC0);
            psg.write(0x01);
            psg.write(0xE0 | control);
            psg.write(0xF0);
            short[] s = frame(psg, null, 0, -1, FRAME);
            // the output toggles every 44100 / 13982 samples, the LFSR shifts every second toggle
            double t = 44100.0 / 13982;
            int lfsr = 0x8000;
            for (int j = 0; (2 * j + 3) * t < 735; j++)
            {
                int bit = lfsr & 1;
                int feedback = control == 7 ? (lfsr ^ lfsr >> 3) & 1 : bit;
                lfsr = lfsr >> 1 | feedback << 15;
                assertEquals(2827 * bit, s[2 * (int)((2 * j + 2) * t)], "control " + control + " step " + j);
            }
        }
    }

    @Test
    void stereoByteSilencesOneSideAndMutedChannelIsRemoved()
    {
        SN76489 psg = tone(0);
        psg.writeStereo(0xEF);
        short[] s = frame(psg, null, 0, -1, FRAME);
        assertEquals(0, crossings(s, 0, 0));
        assertEquals(14.7, crossings(s, 1, 1413), 1);

        psg = tone(0);
        short[] alone = frame(psg, null, 0, -1, FRAME);
        psg.write(0xA3);
        psg.write(0x01);
        psg.write(0xB0);
        assertFalse(Arrays.equals(alone, frame(psg, null, 0, -1, FRAME)));
        assertArrayEquals(alone, frame(psg, null, 0, 1, FRAME));
    }

    /** A keyed-on FM channel 0 at F-number 0x1AC, block 4: 428 * 49716 / 2^15 = 649.4 Hz. */
    private static YM2413 fm()
    {
        YM2413 fm = new YM2413();
        fm.write(0x10, 0xAC);
        fm.write(0x30, 0x00);
        fm.write(0x20, 0x19);
        return fm;
    }

    @Test
    void mixerSelectsChipsAndFmIsResampledSmoothly()
    {
        short[] psgOnly = frame(tone(0), null, 0, -1, FRAME);
        assertArrayEquals(psgOnly, frame(tone(0), fm(), 0, -1, FRAME));
        short[] fmOnly = frame(tone(0), fm(), 1, -1, FRAME);
        assertEquals(21.6, crossings(fmOnly, 0, 0), 1);
        for (int i = 4; i < fmOnly.length; i++)
        {
            assertTrue(Math.abs(fmOnly[i]) <= 2048);
            // a sine of 227 at 649 Hz bends by under 2 per sample, plus rounding
            assertEquals(0, fmOnly[i] - 2 * fmOnly[i - 2] + fmOnly[i - 4], 4, "sample " + i);
        }
        short[] both = frame(tone(0), fm(), 3, -1, FRAME);
        for (int i = 0; i < both.length; i++)
        {
            assertEquals(psgOnly[i] + fmOnly[i], both[i], 1);
        }
    }

    @Test
    void splitUpdateGivesSameSamples()
    {
        SN76489 psg = tone(0);
        psg.write(0xE5);
        psg.write(0xF3);
        short[] one = frame(psg, fm(), 3, -1, FRAME);
        psg.write(0xE5);
        short[] two = frame(psg, fm(), 3, -1, 47906, FRAME);
        assertEquals(one.length, two.length);
        for (int i = 0; i < one.length; i++)
        {
            // the sample completed across the calls and the FM position may round differently
            assertEquals(one[i], two[i], 2, "sample " + i);
        }
    }
}
