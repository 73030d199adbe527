/*
 * Runs one WebSocket connection: run() opens the socket through the factory, performs the HTTP
 * upgrade and checks Sec-WebSocket-Accept, then reads frames on the calling thread, while a daemon
 * thread running SocketWriterTask with mode 0 serves frameQueue. Every outgoing frame, from
 * close(), closeWithCode() or ping replies, goes through enqueueFrame; frameQueue is also the lock
 * for all queue and shutdown flags and pendingTasks. Whichever way the connection ends, run()
 * finishes with awaitWriter, closeSockets and a single onClosed callback. Complete text messages
 * go to TalkManager.onText, and binary messages go to listener.onBinary.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;

import javax.net.ssl.SSLSocket;

/** RFC 6455 WebSocket client; replies to ping with pong frames. */
public final class WebSocketClient implements Runnable {
    public final String uri;
    public final WsSocketFactory socketFactory;
    public final RequestCallback listener;
    public final String userAgent;
    public volatile SSLSocket sslSocket;
    public volatile Socket rawSocket;
    public final SecureRandom random = new SecureRandom();
    public volatile OutputStream output;
    public volatile boolean connected;
    public volatile boolean closing;
    /**
     * Stays 1006 unless a close code is recorded, so an abrupt end is reported to onClosed with
     * that code.
     */
    public volatile int closeCode = 1006;
    public volatile String closeReason = "";
    /**
     * Holds ByteMessage entries; its monitor guards queuedBytes, the close and stop flags,
     * writerThread and pendingTasks, and notifyAll on it wakes waiting threads.
     */
    public final ArrayDeque frameQueue = new ArrayDeque();
    /**
     * Incremented by enqueueFrame for every accepted payload, control frames included, but
     * compared with 131072 only for data frames.
     */
    public int queuedBytes;
    public boolean closeFrameQueued;
    public boolean stopping;
    public boolean writerEnded;
    public boolean closeScheduled;
    public final ArrayList pendingTasks = new ArrayList();
    public Thread writerThread;
    public final Object eventLock = new Object();
    /**
     * Guarded by eventLock so that onClosed fires once even if several threads end the connection.
     */
    public boolean closedNotified;

    public WebSocketClient(String uri, WsSocketFactory socketFactory, RequestCallback listener, String userAgent) {
        this.uri = uri;
        this.socketFactory = socketFactory;
        this.listener = listener;
        this.userAgent = userAgent;
    }

    /** Reads one CRLF- or LF-terminated line; returns null at end of stream with nothing read. */
    public static String readLine(BufferedInputStream reader) throws IOException {
        StringBuilder line = new StringBuilder();
        while (true) {
            int read = reader.read();
            if (read < 0) {
                if (line.length() == 0) {
                    return null;
                }
                return line.toString();
            }
            if (read == '\n') {
                int length = line.length();
                if (length > 0) {
                    length--;
                    if (line.charAt(length) == '\r') {
                        line.setLength(length);
                    }
                }
                return line.toString();
            }
            // The check runs before the append, so a line may grow to 8193 characters and the next
            // byte then throws; each byte becomes one char of the same value.
            if (line.length() > 8192) {
                throw new IOException("header");
            }
            line.append((char) read);
        }
    }

    /**
     * Builds the upgrade request; Host carries the port only when it is not the scheme default,
     * e.g. host h, secure, port 8443 gives "Host: h:8443", while port 443 gives "Host: h".
     */
    public static String handshakeRequest(String host, int port, boolean secure, String path, String key,
            String userAgent) {
        boolean defaultPort = secure && port == 443 || !secure && port == 80;
        return new StringBuilder("GET ").append(path).append(" HTTP/1.1\r\nHost: ").append(host)
                .append(defaultPort ? "" : ":" + port)
                .append("\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: ").append(key)
                .append("\r\nSec-WebSocket-Version: 13\r\n").append("User-Agent: " + userAgent + "\r\n").append("\r\n")
                .toString();
    }

    /** Starts a daemon thread that finishes closing; only the first call has an effect. */
    public final void scheduleClose() {
        try {
            synchronized (frameQueue) {
                // The flag is tested and set under the queue lock, so two racing callers cannot
                // both start a closer thread.
                if (closeScheduled) {
                    return;
                }
                closeScheduled = true;
            }
            Thread closer = new Thread(new SocketWriterTask(this, (byte) 1), "talk-ws-close");
            closer.setDaemon(true);
            closer.start();
        } catch (Throwable ex) {
            // If the closer thread cannot be created or started, the sockets are closed here
            // instead, so shutdown still happens.
            closeSockets();
        }
    }

    public final void close(int code, String reason) {
        boolean waitForWriter = false;
        try {
            // Only the first call records the code and reason and queues a close frame; later
            // calls only set stopping and shut down.
            boolean wasClosing = closing;
            closing = true;
            if (!wasClosing) {
                closeCode = code;
                closeReason = reason;
                if (connected) {
                    byte[] reasonBytes = closeReason.getBytes(TalkUtils.UTF_8);
                    // The reason is cut to 120 bytes so the 2-byte code plus reason stays within
                    // the 125-byte control-frame limit; code 1000 (0x03E8) gives bytes 3 and 0xE8.
                    int reasonLength = Math.min(reasonBytes.length, 120);
                    byte[] payload = new byte[reasonLength + 2];
                    payload[0] = (byte) (code >>> 8);
                    payload[1] = (byte) code;
                    System.arraycopy(reasonBytes, 0, payload, 2, reasonLength);
                    enqueueFrame(8, payload, true);
                }
            }
            synchronized (frameQueue) {
                // While a writer thread is running, the sockets are not closed here but handed to
                // scheduleClose, so the just-queued close frame is not cut off by closing the
                // socket first.
                if (writerThread != null && !writerEnded) {
                    waitForWriter = true;
                }
                // Set after the close frame was enqueued; setting it earlier would make
                // enqueueFrame reject that frame.
                stopping = true;
                frameQueue.notifyAll();
            }
        } catch (Throwable ex) {
            // fall through to the shutdown below
        }
        if (!waitForWriter) {
            closeSockets();
            return;
        }
        scheduleClose();
    }

    public final void closeSockets() {
        Socket raw = rawSocket;
        // connectSsl may return the raw socket itself, so the second close is skipped when both
        // fields hold the same object; each close has its own try so one failure does not skip the
        // other.
        Socket ssl = sslSocket;
        if (raw != null) {
            try {
                raw.close();
            } catch (Throwable ex) {
                // ignored
            }
        }
        try {
            if (ssl != null && ssl != raw) {
                ssl.close();
            }
        } catch (Throwable ex) {
            // ignored
        }
    }

    /** Queues a frame for the writer thread; control frames get extra room and skip the byte budget. */
    public final boolean enqueueFrame(int opcode, byte[] payload, boolean control) {
        try {
            synchronized (frameQueue) {
                if (writerEnded || stopping) {
                    return false;
                }
                // Once a close frame is queued every later frame is refused, pongs included;
                // refusals return false without saying why.
                if (!closeFrameQueued) {
                    // Data frames stop at 256 entries or 131072 queued bytes, while control frames
                    // may use up to 272 entries and ignore the byte budget, so a pong or close
                    // still fits when data has filled the queue.
                    int limit = control ? 272 : 256;
                    if (frameQueue.size() < limit && (control || queuedBytes + payload.length <= 131072)) {
                        if (opcode == 8) {
                            closeFrameQueued = true;
                        }
                        frameQueue.add(new ByteMessage(opcode, payload));
                        queuedBytes += payload.length;
                        frameQueue.notifyAll();
                        return true;
                    }
                    return false;
                }
            }
            return false;
        } catch (Throwable ex) {
            return false;
        }
    }

    public final void notifyClosed(int code, String reason) {
        // The flag is checked and set under eventLock, but the listener is called outside it, and
        // exceptions it throws are swallowed.
        synchronized (eventLock) {
            if (closedNotified) {
                return;
            }
            closedNotified = true;
        }
        try {
            listener.onClosed(code, reason);
        } catch (Throwable ex) {
            // ignored
        }
    }

    @Override
    public final void run() {
        try {
            URI parsedUri = new URI(uri);
            boolean secure = "wss".equalsIgnoreCase(parsedUri.getScheme());
            if (!secure && !"ws".equalsIgnoreCase(parsedUri.getScheme())) {
                throw new IOException("scheme");
            }
            String host = parsedUri.getHost();
            int port = parsedUri.getPort() > 0 ? parsedUri.getPort() : (secure ? 443 : 80);
            String path = (parsedUri.getRawPath() != null && parsedUri.getRawPath().length() != 0 ? parsedUri.getRawPath() : "/")
                + (parsedUri.getRawQuery() != null ? "?" + parsedUri.getRawQuery() : "");
            Socket[] transport = new Socket[1];
            // Both sockets are published before the closing check, so a close() arriving during
            // connect can close them through closeSockets.
            SSLSocket ssl = socketFactory.connectSsl(host, port, secure, transport);
            rawSocket = transport[0];
            sslSocket = ssl;
            if (!closing) {
                ssl.setTcpNoDelay(true);
                // The 20-second read timeout applies only to the handshake; it is cleared to 0
                // afterwards so an idle open connection is never timed out.
                ssl.setSoTimeout(20000);

                OutputStream wire = ssl.getOutputStream();
                BufferedInputStream reader = new BufferedInputStream(ssl.getInputStream(), 4096);
                // The key is 16 random bytes in Base64, as RFC 6455 requires, and is reused below
                // to compute the expected accept value.
                byte[] keyBytes = new byte[16];
                random.nextBytes(keyBytes);
                String key = Base64Util.encode(keyBytes);
                wire.write(handshakeRequest(host, port, secure, path, key, userAgent).getBytes(TalkUtils.UTF_8));
                wire.flush();

                String statusLine = readLine(reader);
                // Only a status line starting with exactly "HTTP/1.1 101" counts as success; any
                // other status, or end of stream, aborts.
                if (statusLine == null || !statusLine.startsWith("HTTP/1.1 101")) {
                    throw new IOException("upgrade refused");
                }
                String accept = null;
                // Reads headers up to the blank line or end of stream, failing beyond 100 lines;
                // if Sec-WebSocket-Accept appears twice the last one wins.
                for (int headerCount = 0; ; ) {
                    String header = readLine(reader);
                    if (header == null || header.length() <= 0) {
                        break;
                    }
                    if (++headerCount > 100) {
                        throw new IOException("headers");
                    }
                    int colon = header.indexOf(':');
                    if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Accept")) {
                        accept = header.substring(colon + 1).trim();
                    }
                }
                String expectedAccept;
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-1");
                    // The expected value is Base64 of SHA-1 over the key plus the RFC 6455 GUID; a
                    // missing header leaves accept null, which never matches.
                    expectedAccept = Base64Util.encode(digest.digest(
                        (key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(TalkUtils.UTF_8)));
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
                if (!expectedAccept.equals(accept)) {
                    throw new IOException("bad accept");
                }

                ssl.setSoTimeout(0);
                // output is set before the writer starts, and writerThread is set under the lock,
                // so close() and awaitWriter see a writer that exists.
                output = wire;
                Thread writer = new Thread(new SocketWriterTask(this, (byte) 0), "talk-ws-w");
                writer.setDaemon(true);
                synchronized (frameQueue) {
                    writerThread = writer;
                }
                writer.start();

                connected = true;
                // listener.onOpen is called once the handshake succeeds and before any frame is
                // read, unless close() ran in the meantime.
                if (!closing) {
                    listener.onOpen();
                    readFrames(reader);
                }
            }
        } catch (Throwable ex) {
            // any failure ends the connection below
        }
        // Reached on normal return and on every failure, since the catch above swallows all
        // exceptions.
        connected = false;
        closing = true;
        awaitWriter();
        closeSockets();
        notifyClosed(closeCode, closeReason);
    }

    /**
     * Does not check whether closing is already set; setting closing ends the read loop after the
     * current frame, e.g. 1002 (0x03EA) queues bytes 3 and 0xEA.
     */
    public final void closeWithCode(int code) {
        closeCode = code;
        // codes sent from here are all 10xx, whose high byte is 3
        enqueueFrame(8, new byte[] {3, (byte) code}, true);
        closing = true;
    }

    public final void readFrames(BufferedInputStream reader) throws IOException {
        int messageOpcode = 0;
        ByteArrayOutputStream fragments = null;
        // The loop ends when closing is set by close(), closeWithCode() or a received close frame,
        // or when a read throws.
        while (!closing) {
            int first = reader.read();
            int lenByte = reader.read();
            if (first < 0 || lenByte < 0) {
                throw new EOFException();
            }
            boolean fin = (first & 0x80) != 0;
            int opcode = first & 0x0F;
            // Any of the three RSV bits set is a protocol error (1002), as the handshake
            // negotiated no extensions.
            if ((first & 0x70) != 0) {
                closeWithCode(1002);
                return;
            }
            // Frames from the server must not be masked, so a set mask bit is answered with 1002.
            if ((lenByte & 0x80) != 0) {
                closeWithCode(1002);
                return;
            }
            long payloadLengthLong = (lenByte & 0x7F);
            if (payloadLengthLong == 126L) {
                int high = reader.read();
                if (high < 0) {
                    throw new EOFException();
                }
                int low = reader.read();
                if (low < 0) {
                    throw new EOFException();
                }
                payloadLengthLong = (high << 8) | low;
            } else if (payloadLengthLong == 127L) {
                payloadLengthLong = 0;
                for (int i = 0; i < 8; i++) {
                    int next = reader.read();
                    if (next < 0) {
                        throw new EOFException();
                    }
                    payloadLengthLong = (payloadLengthLong << 8) | next;
                }
            }
            if (payloadLengthLong < 0 || payloadLengthLong > 65536L) {
                closeWithCode(1009);
                return;
            }
            boolean control = opcode >= 8;
            // Control opcodes 11 to 15 are reserved, and control frames must be final and carry at
            // most 125 bytes.
            if (control && (opcode > 10 || !fin || payloadLengthLong > 125L)) {
                closeWithCode(1002);
                return;
            }
            int payloadLength = (int) payloadLengthLong;
            byte[] payload = new byte[payloadLength];
            int offset = 0;
            while (offset < payloadLength) {
                int read = reader.read(payload, offset, payloadLength - offset);
                if (read < 0) {
                    throw new EOFException();
                }
                offset += read;
            }

            if (control) {
                if (opcode == 8) {
                    // A one-byte close payload cannot hold a code and is a protocol error; an
                    // empty one is reported as 1005.
                    if (payloadLength == 1) {
                        closeWithCode(1002);
                        return;
                    }
                    closeCode = payloadLength >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : 1005;
                    closeReason = payloadLength > 2
                        ? new String(payload, 2, payloadLength - 2, TalkUtils.UTF_8) : "";
                    // The reply echoes only the two code bytes, never the reason text.
                    enqueueFrame(8, payloadLength >= 2 ? new byte[] {payload[0], payload[1]} : new byte[0], true);
                    closing = true;
                    return;
                } else if (opcode == 9) {
                    // A ping is answered with a pong carrying the same payload; pongs (opcode 10)
                    // are ignored.
                    enqueueFrame(10, payload, true);
                    continue;
                }
                continue;
            }

            if (opcode == 0) {
                // A continuation frame with no message in progress is a protocol error.
                if (fragments == null) {
                    closeWithCode(1002);
                    return;
                }
                fragments.write(payload, 0, payloadLength);
                // Checks the assembled size, so many small fragments cannot grow past 65536 bytes.
                if (fragments.size() > 65536) {
                    closeWithCode(1009);
                    return;
                }
            } else if (opcode == 1 || opcode == 2) {
                // A new text or binary frame while a fragmented message is still open is a
                // protocol error.
                if (fragments != null) {
                    closeWithCode(1002);
                    return;
                }
                messageOpcode = opcode;
                fragments = new ByteArrayOutputStream(payloadLength);
                fragments.write(payload, 0, payloadLength);
            } else {
                // Opcodes 3 to 7 are reserved and rejected with 1002.
                closeWithCode(1002);
                return;
            }

            if (!fin) {
                continue;
            }
            // Only a final frame delivers the assembled message and resets the buffer for the next
            // one.
            byte[] message = fragments.toByteArray();
            fragments = null;
            if (messageOpcode == 1) {
                String messageText = new String(message, TalkUtils.UTF_8);
                TalkManager client = (TalkManager) listener.client;
                synchronized (client) {
                    int requestId = listener.id;
                    Peer request = (Peer) listener.request;
                    // The text is passed on only while listener.id still equals the
                    // request's generation, checked under the client's lock, so text arriving for a
                    // request whose generation no longer matches is dropped.
                    if (requestId == request.generation) {
                        client.onText(request, messageText);
                    }
                }
            } else {
                listener.onBinary(message);
            }
        }
    }

    public final void runPendingTasks(boolean idleOnly) {
        ArrayList tasks;
        synchronized (frameQueue) {
            // With idleOnly false, tasks wait until frameQueue is empty; with idleOnly true they
            // run whatever the queue holds.
            if ((!idleOnly && !frameQueue.isEmpty()) || pendingTasks.isEmpty()) {
                return;
            }
            // Tasks are copied and cleared under the lock but run outside it, so a task can call
            // enqueueFrame without holding the lock; one task's exception does not stop the rest.
            tasks = new ArrayList(pendingTasks);
            pendingTasks.clear();
        }
        for (Object task : tasks) {
            try {
                ((Runnable) task).run();
            } catch (Throwable ex) {
                // ignored
            }
        }
    }

    public final void awaitWriter() {
        Thread writer;
        synchronized (frameQueue) {
            writer = writerThread;
            stopping = true;
            frameQueue.notifyAll();
        }
        // Joining is skipped when the writer itself calls this, which would otherwise wait on its
        // own thread; the wait is capped at 1.5 seconds.
        if (writer != null && writer != Thread.currentThread()) {
            try {
                writer.join(1500L);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag that join cleared, so the caller can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
    }
}
