/*
 * Opens the socket a WebSocketClient talks over: a TLS socket to host:port after the handshake and
 * the host name check. out[0] receives the raw socket first, so a close during connect can reach it.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

public interface WsSocketFactory {
    SSLSocket connectSsl(String host, int port, boolean tls, Socket[] out) throws IOException;
}
