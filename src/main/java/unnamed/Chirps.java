/*
 * Generates the cue sounds as 16 kHz mono PCM, always a whole number of 320-sample frames:
 * 0 talk start (a rising sweep), 1 talk end or end of an incoming message (a falling sweep),
 * 2 refusal or error (two low beeps), 3 incoming message (a three-note chime), 4 alert (two
 * high beeps). Every tone fades in and out over 5 ms so it starts and stops without clicks.
 */
package unnamed;

public final class Chirps {
    static final int RATE = 16000;
    static final double LEVEL = 11000.0;

    /** The cue PCM; an unknown kind gives an empty array. */
    public static short[] generate(int kind) {
        switch (kind) {
            case 0: {
                short[] out = new short[1600];
                tone(out, 0, 1600, 900, 1500);
                return out;
            }
            case 1: {
                short[] out = new short[1600];
                tone(out, 0, 1600, 1500, 900);
                return out;
            }
            case 2: {
                short[] out = new short[3840];
                tone(out, 0, 1280, 480, 480);
                tone(out, 2560, 1280, 480, 480);
                return out;
            }
            case 3: {
                short[] out = new short[3840];
                tone(out, 0, 960, 1046.5, 1046.5);
                tone(out, 1440, 960, 1318.5, 1318.5);
                tone(out, 2880, 960, 1568.0, 1568.0);
                return out;
            }
            case 4: {
                short[] out = new short[5120];
                tone(out, 0, 1920, 880, 880);
                tone(out, 3200, 1920, 880, 880);
                return out;
            }
            default:
                return new short[0];
        }
    }

    public static int durationMs(int kind) {
        return generate(kind).length * 1000 / RATE;
    }

    // Writes a tone whose frequency glides linearly from f0 to f1 Hz over count samples.
    static void tone(short[] out, int start, int count, double f0, double f1) {
        int fade = RATE / 200;
        double phase = 0;
        for (int i = 0; i < count; i++) {
            double f = f0 + (f1 - f0) * i / count;
            phase += 2 * Math.PI * f / RATE;
            double gain = Math.min(1.0, Math.min(i, count - 1 - i) / (double) fade);
            out[start + i] = (short) Math.round(LEVEL * gain * Math.sin(phase));
        }
    }
}
