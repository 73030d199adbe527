/*
 * Contract for a sink that reports readiness, writes frames and flushes.
 */
package unnamed;

public interface FrameSink {

    boolean isReady();

    int write(long now, int framesAvailable, AudioScratch scratch);

    void flush();
}
