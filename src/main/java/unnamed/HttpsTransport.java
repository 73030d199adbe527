/*
 * Provides the outbound network calls: TLS sockets for WebSocket connections, and small JSON
 * requests over HTTPS. Both paths refuse plain transports and set their own connect and read
 * timeouts. requestJson reads its response through readLimited, which caps and closes the body. It
 * returns the status code, the Date header and the body together as a RequestCallback.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class HttpsTransport implements WsSocketFactory {
    public final String userAgent;

    public HttpsTransport(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Reads the whole stream in 8192-byte chunks and always closes it. The size check runs after
     * each chunk, so with max 262144 a 262145-byte body fails on the chunk that crosses the limit.
     * A read that returns 0 also ends the loop.
     */
    public static byte[] readLimited(InputStream in, int max) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                if (out.size() <= max) continue;
                throw new IOException("reply too large");
            }
            return out.toByteArray();
        }
        finally {
            in.close();
        }
    }

    @Override
    public final SSLSocket connectSsl(String host, int port, boolean tls, Socket[] out) throws IOException {
        if (!tls) {
            throw new IOException("wss only");
        }
        Socket raw = new Socket();
        // The raw socket is handed out before connecting, so the caller already holds it while the
        // connect and the handshake block.
        if (out.length > 0) {
            out[0] = raw;
        }
        try {
            raw.connect(new InetSocketAddress(host, port), 15000);
            SSLSocket ss = (SSLSocket)((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(raw, host, port, true);
            try {
                SSLParameters p = ss.getSSLParameters();
                // Sets SNI to the host. If the platform rejects this, the handshake goes ahead
                // without it.
                p.setServerNames(Collections.singletonList(new SNIHostName(host)));
                ss.setSSLParameters(p);
            }
            catch (Throwable p) {}
            ss.setSoTimeout(20000);
            ss.startHandshake();
            // The default SSLSocketFactory does not check host names, so the certificate is
            // checked against the host here, after the handshake.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ss.getSession())) {
                throw new IOException("hostname");
            }
            return ss;
        }
        catch (IOException | RuntimeException e) {
            // Any failure closes the raw socket so it does not leak, and the original exception is
            // rethrown.
            try {
                raw.close();
            }
            catch (Throwable intentional) {}
            throw e;
        }
    }

    /** Starts a WebSocket connection to url on its own daemon thread and returns it at once. */
    public final WebSocketClient openSocket(String url, RequestCallback callback) {
        WebSocketClient ws = new WebSocketClient(url, this, callback, this.userAgent);
        Thread reader = new Thread(ws, "talk-ws-r");
        reader.setDaemon(true);
        reader.start();
        return ws;
    }

    public final RequestCallback requestJson(String method, String url, LinkedHashMap<String, String> headers, byte[] body) throws IOException {
        URL u = new URL(url);
        if (!"https".equals(u.getProtocol())) {
            throw new IOException("https only");
        }
        HttpURLConnection conn = (HttpURLConnection)u.openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setUseCaches(false);
            // Redirects are not followed, so a 3xx status comes back to the caller unchanged.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod(method);
            conn.setRequestProperty("User-Agent", this.userAgent);
            conn.setRequestProperty("Accept", "application/json");
            // Caller headers are set after the defaults, so they replace User-Agent or Accept when
            // given.
            for (Map.Entry<String, String> e : headers.entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                }
                finally {
                    out.close();
                }
            }
            int code = conn.getResponseCode();
            // A status of 400 or above reads the error stream. If the connection gives no stream
            // at all, the body is empty instead of failing.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            byte[] response = in == null ? new byte[]{} : HttpsTransport.readLimited(in, 262144);
            return new RequestCallback(code, conn.getHeaderField("Date"), response);
        }
        finally {
            conn.disconnect();
        }
    }
}
