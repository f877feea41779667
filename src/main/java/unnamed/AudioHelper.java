package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.HashMap;
import java.util.Map;

public final class AudioHelper {
    private static int counter = 0;
    public static int channelLeft = 1;
    public static int channelRight = 2;
    private static int[] streamTypes = new int[] { AudioManager.STREAM_ALARM, AudioManager.STREAM_DTMF, AudioManager.STREAM_MUSIC,
            AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_RING, AudioManager.STREAM_SYSTEM,
            AudioManager.STREAM_VOICE_CALL };
    /**
     * This map is filled by saveVolumes. restoreVolumes must run only after it, since a missing
     * entry unboxes null and throws.
     */
    private static Map savedVolumes = new HashMap();

    public static void saveVolumes(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        for (int type : streamTypes) {
            savedVolumes.put(type, audio.getStreamVolume(type));
        }
    }

    public static void restoreVolumes(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        for (int type : streamTypes) {
            int level = (Integer) savedVolumes.get(type);
            // Streams already at the saved level are skipped. Flags 0 changes the volume without
            // showing the system volume panel.
            if (level >= 0 && level != audio.getStreamVolume(type)) {
                audio.setStreamVolume(type, level, 0);
            }
        }
    }

    public static void maxMusicVolume(Context context, int iteration) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int current = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (current < max) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        }
    }

    public static void muteMusic(Context context, int iteration) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int current = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (current > 0) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
    }

    /**
     * 0 plays both sides, channelLeft or channelRight keeps only that side, and any other value
     * mutes both. The return value is the status from setStereoVolume.
     */
    public static int setChannelVolume(AudioTrack track, int channelConfig) {
        float left = 0.0F;
        float right = 0.0F;
        if (channelConfig == 0) {
            left = 1.0F;
            right = 1.0F;
        } else if (channelConfig == channelLeft) {
            left = 1.0F;
        } else if (channelConfig == channelRight) {
            right = 1.0F;
        }

        return track.setStereoVolume(left, right);
    }

    public static short[] generateTone(int freqHz, int sampleRate, boolean isLowTone) {
        // The phase step is pi*f/sr, so one full sine cycle spans 2*sr/f samples. With f=8000 and
        // sr=44100 the step is about 0.57 rad, the buffer holds 44100/8000*3 = 15 samples, and
        // periodLength ends at 12.
        double freq = 3.141592653589793D * (double) freqHz / (double) sampleRate;
        double angle = 0.0D;
        // This is integer division: freqHz 0 throws, and a freqHz above sampleRate gives an empty
        // buffer and an empty result.
        double[] buffer = new double[sampleRate / freqHz * 3];
        boolean lastNegative = false;
        int zero = 0;
        int periodLength = 0;
        int negative = 0;
        int positive = 0;

        // sample the sine until two sign changes mark one full period
        for (int i = 0; i < buffer.length; ++i) {
            buffer[i] = Math.sin(angle);
            angle += freq;
            if (buffer[i] > 0.0D) {
                if (lastNegative && negative > 0) {
                    ++zero;
                    negative = 0;
                }
                lastNegative = false;
                ++positive;
            } else if (buffer[i] < 0.0D) {
                if (!lastNegative && positive > 0) {
                    ++zero;
                    positive = 0;
                }
                lastNegative = true;
                ++negative;
            }

            if (zero == 2) {
                break;
            }

            ++periodLength;
        }

        // The single period is repeated 1000 times. Samples at or beyond ±0.3 are forced to full
        // scale, which gives a near-square wave.
        short[] pcm = new short[periodLength * 1000];
        for (int i = 0; i < pcm.length; ++i) {
            double sample = buffer[i % periodLength];
            short pcmSample = (short) ((int) (sample * 32767.0D));
            if (sample >= 0.3D) {
                pcmSample = 32767;
            } else if (sample <= -0.3D) {
                pcmSample = -32768;
            }

            pcm[i] = pcmSample;
        }

        return pcm;
    }
}
