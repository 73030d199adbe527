/*
 * Test-side launcher for the stand-in talk server (stubs/java/stubs/TalkServer.java), which runs out
 * of process. The whole API:
 *   int port = StubServer.start();  // starts it once per JVM; later calls point this JVM at it again
 * starts `java stubs.TalkServer <free port> <temp dir>` with this JVM's class path, waits until it
 * listens, and points this JVM at it: javax.net.ssl.trustStore* = its trust.p12 (unless the build
 * already gave them: under Maven the server takes the build's certificate, talk.tls), the property
 * talk.server = "localhost:<port>" (and TalkApiClient.base / wsHost, in case that class is already
 * loaded), and a default HostnameVerifier that accepts "localhost" only. StubServer.dir is its data
 * dir (a test may put version.txt and the apk it names there); its output, one line per request, goes
 * to server.log there. The server stops when this JVM exits.
 * When talk.server is already set (a two-phone test's child JVM, started with the parent's
 * -Dtalk.server and -Djavax.net.ssl.* properties), start() uses that server and starts none.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.HttpsURLConnection;

public final class StubServer {
    public static File dir;
    static Process process;
    static int port;

    public static synchronized int start() throws Exception {
        if (port != 0) {
            point();
            return port;
        }
        String given = System.getProperty("talk.server");
        if (given != null) {
            // A child JVM of a two-phone test (started with the parent's -Dtalk.server and
            // -Djavax.net.ssl.* properties) uses the parent's server.
            port = Integer.parseInt(given.substring(given.indexOf(':') + 1));
            point();
            return port;
        }
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            port = s.getLocalPort();
        }
        dir = Files.createTempDirectory("talk-server").toFile();
        // The build's certificate (pom.xml, talk.tls), which the tests' JVMs trust from their start.
        String tls = System.getProperty("talk.tls");
        if (tls != null) Files.copy(new File(tls, "server.p12").toPath(), new File(dir, "server.p12").toPath());
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "stubs.TalkServer", String.valueOf(port), dir.getPath()).redirectErrorStream(true).start();
        Process p = process;
        File d = dir;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            p.destroy();
            for (File f : d.listFiles()) f.delete();
            d.delete();
        }));
        CountDownLatch ready = new CountDownLatch(1);
        Thread out = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    PrintWriter log = new PrintWriter(new FileWriter(new File(dir, "server.log")), true)) {
                for (String line; (line = r.readLine()) != null; ) {
                    if (line.startsWith("talk server listening")) ready.countDown();
                    log.println(line);
                }
            } catch (Exception ignored) {
            }
        });
        out.setDaemon(true);
        out.start();
        if (!ready.await(60, TimeUnit.SECONDS)) {
            p.destroy();
            port = 0;
            throw new IllegalStateException("the stand-in talk server did not start");
        }
        if (tls == null) {
            System.setProperty("javax.net.ssl.trustStore", new File(dir, "trust.p12").getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        System.setProperty("talk.server", "localhost:" + port);
        point();
        return port;
    }

    static void point() {
        TalkApiClient.base = "https://localhost:" + port;
        TalkApiClient.wsHost = "localhost";
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> "localhost".equals(host));
    }
}
