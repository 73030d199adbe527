/*
 * Contract for a source of coded frames that AudioDecoder plays: needsPadding asks for cue chirps
 * around the stream, nextFrame hands out the next frames through a scratch PacketBuffer, and close
 * ends the stream.
 */
package unnamed;

public interface FrameSource {

    boolean needsPadding();

    int nextFrame(long now, int bufferedMs, PacketBuffer scratch);

    void close();
}
