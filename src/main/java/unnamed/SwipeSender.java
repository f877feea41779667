package unnamed;

import android.media.AudioTrack;
import android.os.Build;

import com.fenrino.SwipeHandler;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * This class turns hex command strings into PCM and queues the result on pending, where
 * PlaybackLoop writes it to track.
 */
public final class SwipeSender {
    public boolean playing = false;
    public boolean stopped = false;
    private int toneDurationMs = 0;
    private int sampleRate = 0;
    private int channel = 0;
    short[] idleBuffer = (short[]) null;
    private int samplesPerBit = 0;
    int minBufferSize = 0;
    private short restLevel = 0;
    private short highLevel = 0;
    private boolean extended = false;
    public List pending = Collections.synchronizedList(new LinkedList());
    public AudioTrack track;

    public SwipeSender(SwipeHandler handler, int requestedSampleRate, int bitRate, int channel, short restLevel, short highLevel, boolean extended) {
        toneDurationMs = 1320;
        sampleRate = 44100;
        this.channel = channel;
        this.restLevel = restLevel;
        this.highLevel = highLevel;
        this.extended = extended;
        if (this.extended) {
            // Non-extended: (int)(2*1.32/(1000/44100)) = 116 samples per tone. Extended divides by
            // 8 after the cast, giving 14. Output is interleaved stereo, so 116 shorts make 58
            // frames.
            samplesPerBit = (int) (2.0D * ((double) toneDurationMs / 1000.0D)
                            / (1000.0D / (double) sampleRate)) / 8;
        } else {
            samplesPerBit = (int) (2.0D * ((double) toneDurationMs / 1000.0D)
                            / (1000.0D / (double) sampleRate));
        }

        // This holds four tones of restLevel, played by PlaybackLoop whenever the queue is empty:
        // 464 shorts, or 56 when extended.
        idleBuffer = new short[samplesPerBit * 4];
        Arrays.fill(idleBuffer, this.restLevel);
        minBufferSize = AudioTrack.getMinBufferSize(sampleRate, 12, 2);
        // 3 is the music stream, 12 is stereo output, 2 is 16-bit PCM and 1 is streaming mode.
        track = new AudioTrack(3, sampleRate, 12, 2, minBufferSize, 1);
        AudioHelper.setChannelVolume(track, this.channel);
    }

    public final void send(String signalHex) {
        if (extended) {
            signalHex = "02 " + signalHex;
        }

        String[] parts = signalHex.split(" ");
        short[] tones = new short[parts.length * 12 + 12];
        long totalPayloadBytes = 0L;
        int offset = 0;

        for (int i = 0; i < parts.length; ++i) {
            // The checksum sums every token except the first. When extended, the prepended 02 and
            // the original first token are both skipped, and the third token counts only while
            // parts.length - 3 is below 255.
            if (i != 0 && (!extended || i != 1) && (!extended || i != 2 || parts.length - 3 < 255)) {
                totalPayloadBytes += (long) Integer.parseInt(parts[i], 16);
            }

            // A one-digit token leaves four tones at 0 instead of restLevel, and three or more
            // digits overrun the 12-tone array.
            short[] encoded = encodeBits(SettingsStore.hexToBinary(parts[i]));
            System.arraycopy(encoded, 0, tones, offset, 12);
            offset += 12;
        }

        // This is the sum modulo 256 as two hex digits. For "02 07 05", 0x07 + 0x05 gives "0c",
        // and the extended form gives the same.
        String checksumHex = Long.toHexString(totalPayloadBytes % 256L);
        if (checksumHex.length() == 1) {
            checksumHex = "0" + checksumHex;
        }

        short[] checksumTone = encodeBits(SettingsStore.hexToBinary(checksumHex));
        System.arraycopy(checksumTone, 0, tones, offset, 12);
        String man = Build.MANUFACTURER;
        // Non-extended messages use modulateAlternate except on the three listed manufacturers.
        // Extended messages always use modulate.
        short[] modulated = !extended && !"htc".equalsIgnoreCase(man) && !"coolpad".equalsIgnoreCase(man) && !"xiaomi".equalsIgnoreCase(man) ? modulateAlternate(tones)
                        : modulate(tones);
        // Adding under the list's lock means PlaybackLoop only ever removes whole segments.
        // notifyAll wakes any thread waiting on the list.
        synchronized (pending) {
            pending.add(modulated);
            pending.notifyAll();
        }
    }

    // Two start tones, the bits from last to first, a parity tone and a closing rest tone.
    private short[] encodeBits(String bits) {
        short[] tones = new short[12];
        tones[0] = highLevel;
        tones[1] = highLevel;
        byte[] bytes = bits.getBytes();
        int tonePosition = 2;
        boolean sum = false;

        // Bits are sent least significant first, and any character other than '0' counts as 1.
        for (int i = bytes.length - 1; i >= 0; --i) {
            if (bytes[i] == 48) {
                bytes[i] = 0;
            } else {
                bytes[i] = 1;
            }

            tones[tonePosition++] = (bytes[i] == 1) ? highLevel : restLevel;
            if (i == bytes.length - 1) {
                sum = bytes[i] == 1;
            } else {
                sum = (bytes[i] == 1) ^ sum;
            }
        }

        // The parity tone is high when the count of ones is odd. "00001100" has two ones, so its
        // parity tone is restLevel.
        tones[tonePosition++] = sum ? highLevel : restLevel;
        tones[tonePosition] = restLevel;
        return tones;
    }

    private short[] modulate(short[] tones) {
        int pauseSamples;
        if (extended) {
            pauseSamples = samplesPerBit * 10;
        } else {
            pauseSamples = samplesPerBit * 4;
        }

        int length = tones.length;
        // length/12 is the frame count, and the total is rounded up to whole minBufferSize blocks,
        // at least one. Example with 4 frames, non-extended: 928 + 48*116 + 4*464 = 8352 before
        // rounding.
        int totalLength = pauseSamples * 2 + samplesPerBit * length + length / 12 * pauseSamples;
        if (totalLength < minBufferSize) {
            totalLength = minBufferSize;
        } else if (totalLength % minBufferSize != 0) {
            int blocks = totalLength / minBufferSize + 1;
            totalLength = minBufferSize * blocks;
        }

        short[] audioData = new short[totalLength];
        Arrays.fill(audioData, restLevel);
        // omega = pi*(1000/2.64)/44100, which is about 0.027 rad per sample.
        double omega = 3.141592653589793D * (1000.0D / (toneDurationMs * 2 / 1000.0D)) / (double) sampleRate;
        short midLevel = (short) ((highLevel + restLevel) / 2);
        int outputIdx = 0;

        for (int toneIdx = 0; toneIdx < length; ++toneIdx) {
            boolean groupStart = toneIdx == 0 || toneIdx % 12 == 0;
            boolean groupEnd = toneIdx == length - 1 || toneIdx % 12 == 11;
            if (groupStart) {
                for (int i = 0; i < pauseSamples; ++i) {
                    audioData[outputIdx++] = restLevel;
                }
            }

            if (tones[toneIdx] == highLevel) {
                int i = 0;
                // A high tone after another high holds highLevel with no ramp, so a run of ones
                // becomes one pulse.
                if (!groupStart && tones[toneIdx - 1] == highLevel) {
                    while (i < samplesPerBit / 3) {
                        audioData[outputIdx++] = highLevel;
                        ++i;
                    }
                } else {
                    // rising edge: short sine ramp from the mid level, then hold
                    double angle = 4.71238898038469D;
                    // 11 steps of about 0.27 rad take sin from -1 to about +0.98. That moves from
                    // restLevel to highLevel, since 2*midLevel - highLevel equals restLevel up to
                    // rounding.
                    while (i < samplesPerBit / 10) {
                        angle += 2.0D * omega * 10.0D / 2.0D;
                        audioData[outputIdx++] = (short) ((int) ((double) midLevel + (double) (highLevel - midLevel) * Math.sin(angle)));
                        ++i;
                    }

                    while (i < samplesPerBit / 3) {
                        audioData[outputIdx++] = highLevel;
                        ++i;
                    }
                }

                // Only the first tone of a frame gets samplesPerBit/6 extra high samples;
                // encodeBits always makes that tone high.
                if (groupStart) {
                    for (int extra = 0; extra < samplesPerBit / 6; ++extra) {
                        audioData[outputIdx++] = highLevel;
                    }
                }

                while (i < samplesPerBit * 2 / 3) {
                    audioData[outputIdx++] = highLevel;
                    ++i;
                }

                // The short-circuit keeps tones[toneIdx + 1] in range on the last tone.
                if (groupEnd || tones[toneIdx + 1] != highLevel) {
                    while (i < samplesPerBit * 9 / 10) {
                        audioData[outputIdx++] = highLevel;
                        ++i;
                    }

                    // falling edge: short sine ramp back towards the mid level
                    double angle = 1.5707963267948966D;
                    // About 12 steps from pi/2 bring sin near -1, which returns the signal to
                    // restLevel.
                    while (i < samplesPerBit) {
                        angle += 2.0D * omega * 10.0D / 2.0D;
                        audioData[outputIdx++] = (short) ((int) ((double) midLevel + (double) (highLevel - midLevel) * Math.sin(angle)));
                        ++i;
                    }
                } else {
                    while (i < samplesPerBit) {
                        audioData[outputIdx++] = highLevel;
                        ++i;
                    }
                }
            } else {
                for (int i = 0; i < samplesPerBit; ++i) {
                    audioData[outputIdx++] = restLevel;
                }
            }
        }

        return audioData;
    }

    /**
     * Every tone boundary shows movement. Equal neighbours get a full swing to the opposite level
     * and back, while unequal ones split one move through midLevel across the boundary. With steps
     * of 1.5*omega or 3*omega, 38 samples turn a quarter or a half cycle.
     */
    private short[] modulateAlternate(short[] tones) {
        int pauseSamples = samplesPerBit * 2;
        int length = tones.length;
        int totalLength = pauseSamples * 2 + samplesPerBit * length + length / 12 * pauseSamples;
        if (totalLength < minBufferSize) {
            totalLength = minBufferSize;
        } else if (totalLength % minBufferSize != 0) {
            int blocks = totalLength / minBufferSize + 1;
            totalLength = minBufferSize * blocks;
        }

        short[] audioData = new short[totalLength];
        Arrays.fill(audioData, restLevel);
        // phase carried over from one tone to the next
        double angle = 0.0D;
        double omega = 3.141592653589793D * (1000.0D / (toneDurationMs * 2 / 1000.0D)) / (double) sampleRate;
        short midLevel = (short) ((highLevel + restLevel) / 2);
        int outputIdx = 0;

        for (int toneIdx = 0; toneIdx < length; ++toneIdx) {
            boolean groupStart = toneIdx == 0 || toneIdx % 12 == 0;
            boolean groupEnd = toneIdx == length - 1 || toneIdx % 12 == 11;
            if (groupStart) {
                for (int i = 0; i < pauseSamples; ++i) {
                    audioData[outputIdx++] = restLevel;
                }
            }

            if (tones[toneIdx] == highLevel) {
                int i = 0;
                if (!groupStart && tones[toneIdx - 1] != highLevel) {
                    while (i < samplesPerBit / 3) {
                        angle += 3.0D * omega / 2.0D;
                        audioData[outputIdx++] = (short) ((int) ((double) midLevel + (double) (highLevel - midLevel) * Math.sin(angle)));
                        ++i;
                    }
                } else {
                    double rampAngle = 4.71238898038469D;
                    while (i < samplesPerBit / 3) {
                        rampAngle += 2.0D * omega * 3.0D / 2.0D;
                        audioData[outputIdx++] = (short) ((int) ((double) midLevel + (double) (highLevel - midLevel) * Math.sin(rampAngle)));
                        ++i;
                    }
                }

                if (groupStart) {
                    for (int extra = 0; extra < samplesPerBit / 4; ++extra) {
                        audioData[outputIdx++] = highLevel;
                    }
                }

                while (i < samplesPerBit * 2 / 3) {
                    audioData[outputIdx++] = highLevel;
                    ++i;
                }

                angle = 1.5707963267948966D;
                if (!groupEnd) {
                    if (tones[toneIdx + 1] == highLevel) {
                        while (i < samplesPerBit) {
                            angle += 2.0D * omega * 3.0D / 2.0D;
                            audioData[outputIdx++] = (short) ((int) ((double) midLevel + (double) (highLevel - midLevel) * Math.sin(angle)));
                            ++i;
                        }
                    } else {
                        while (i < samplesPerBit) {
                            angle += 3.0D * omega / 2.0D;
                            audioData[outputIdx++] = (short) ((int) ((double) midLevel + (double) (highLevel - midLevel) * Math.sin(angle)));
                            ++i;
                        }
                    }
                }
            } else {
                int i = 0;
                if (!groupStart) {
                    if (tones[toneIdx - 1] == highLevel) {
                        while (i < samplesPerBit / 3) {
                            angle += 3.0D * omega / 2.0D;
                            audioData[outputIdx++] = (short) ((int) ((double) midLevel + (double) (highLevel - midLevel) * Math.sin(angle)));
                            ++i;
                        }
                    } else {
                        double rampAngle = 1.5707963267948966D;
                        while (i < samplesPerBit / 3) {
                            rampAngle += 2.0D * omega * 3.0D / 2.0D;
                            audioData[outputIdx++] = (short) ((int) ((double) midLevel + (double) (highLevel - midLevel) * Math.sin(rampAngle)));
                            ++i;
                        }
                    }
                }

                while (i < samplesPerBit * 2 / 3) {
                    audioData[outputIdx++] = restLevel;
                    ++i;
                }

                angle = 4.71238898038469D;
                if (!groupEnd) {
                    if (tones[toneIdx + 1] == highLevel) {
                        while (i < samplesPerBit) {
                            angle += 3.0D * omega / 2.0D;
                            audioData[outputIdx++] = (short) ((int) ((double) midLevel + (double) (highLevel - midLevel) * Math.sin(angle)));
                            ++i;
                        }
                    } else {
                        while (i < samplesPerBit) {
                            angle += 2.0D * omega * 3.0D / 2.0D;
                            audioData[outputIdx++] = (short) ((int) ((double) midLevel + (double) (highLevel - midLevel) * Math.sin(angle)));
                            ++i;
                        }
                    }
                } else {
                    while (i < samplesPerBit) {
                        audioData[outputIdx++] = restLevel;
                        ++i;
                    }
                }
            }
        }

        return audioData;
    }
}
