/*
 * The two background jobs of a WebSocketClient, picked by mode. Mode 0 is the writer: it sends the
 * queued ByteMessages as single masked frames, in order, until the close frame is written or the
 * client stops with an empty queue. Mode 1 is the closer: it lets the writer finish, then closes
 * the sockets.
 */
package unnamed;

import java.io.OutputStream;

public final class SocketWriterTask implements Runnable {
    public final WebSocketClient ws;
    public final byte mode;

    public SocketWriterTask(WebSocketClient ws, byte mode) {
        this.ws = ws;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 1) {
            ws.awaitWriter();
            ws.closeSockets();
            return;
        }
        try {
            while (true) {
                ByteMessage m;
                synchronized (ws.frameQueue) {
                    // The queue drains even while stopping, since close() queues the close frame first.
                    while (ws.frameQueue.isEmpty() && !ws.stopping) {
                        ws.frameQueue.wait();
                    }
                    if (ws.frameQueue.isEmpty()) {
                        return;
                    }
                    m = (ByteMessage) ws.frameQueue.poll();
                    ws.queuedBytes -= m.data.length;
                }
                writeFrame(ws.output, m);
                ws.runPendingTasks(false);
                if (m.type == 8) {
                    return;
                }
            }
        } catch (Throwable ex) {
            ws.closing = true;
            ws.closeSockets();
        } finally {
            synchronized (ws.frameQueue) {
                ws.writerEnded = true;
                ws.frameQueue.notifyAll();
            }
            ws.runPendingTasks(true);
        }
    }

    /** One final frame with a client mask, as RFC 6455 requires of every client frame. */
    public void writeFrame(OutputStream out, ByteMessage m) throws java.io.IOException {
        int len = m.data.length;
        byte[] head = new byte[14];
        int n = 0;
        head[n++] = (byte) (0x80 | (m.type & 0x0F));
        if (len < 126) {
            head[n++] = (byte) (0x80 | len);
        } else if (len < 65536) {
            head[n++] = (byte) (0x80 | 126);
            head[n++] = (byte) (len >>> 8);
            head[n++] = (byte) len;
        } else {
            head[n++] = (byte) (0x80 | 127);
            for (int i = 7; i >= 0; i--) {
                head[n++] = (byte) ((long) len >>> (8 * i));
            }
        }
        byte[] mask = new byte[4];
        ws.random.nextBytes(mask);
        System.arraycopy(mask, 0, head, n, 4);
        n += 4;
        byte[] body = new byte[len];
        for (int i = 0; i < len; i++) {
            body[i] = (byte) (m.data[i] ^ mask[i & 3]);
        }
        out.write(head, 0, n);
        out.write(body);
        out.flush();
    }
}
