/*
 * Counters of the silent-microphone watch that MicRecorder keeps for the diagnostics report: the
 * last audio source used, how often a silent source was switched for the next one, and how many
 * talks found every source silent.
 */
package unnamed;

public final class MicWatch {
    public static volatile String lastSource = "-";
    public static volatile int switches;
    public static volatile int silentTalks;
}
