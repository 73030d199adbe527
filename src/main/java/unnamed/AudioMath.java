/*
 * Codec math on packed "rv1" frames. A frame starts with the byte 0x10|mode and is
 * BandTables.PACKET_SIZES[mode] bytes long, so frames in a packet follow each other without
 * length prefixes.
 */
package unnamed;

public final class AudioMath {

    /** Length of the frame at offset, or -1 when it is malformed or runs past the end. */
    public static int frameLength(int offset, byte[] data) {
        if (data == null || offset < 0 || offset >= data.length) return -1;
        int header = data[offset] & 0xff;
        int mode = header & 0xf;
        if (header >> 4 != 1 || mode >= BandTables.PACKET_SIZES.length) return -1;
        int size = BandTables.PACKET_SIZES[mode];
        return offset + size > data.length ? -1 : size;
    }

    /** Frames in a packet: 0 when empty, -1 when a frame is malformed or bytes are left over. */
    public static int countFrames(byte[] packet) {
        if (packet == null) return 0;
        int count = 0;
        for (int offset = 0; offset < packet.length; count++) {
            int length = frameLength(offset, packet);
            if (length < 0) return -1;
            offset += length;
        }
        return count;
    }
}
