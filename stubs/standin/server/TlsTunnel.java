// Stand-in for the outside hosts that the app and its SDKs reach over HTTPS (Facebook's Graph API and
// dialogs, Parse): a CONNECT proxy on a local port, named by the host's https.proxyHost/https.proxyPort.
// It answers CONNECT, ends TLS with the self-signed certificate in standin-tls.p12 (made once with keytool
// for graph.facebook.com, m.facebook.com and api.parse.com) and pipes the plain HTTP both ways to the
// stand-in backend, which answers by the request's Host.
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class TlsTunnel {
    public static final String PASSWORD = "standin-tls";

    private final ServerSocket listener;
    private final File keyStore;
    private final int backendPort;
    private SSLContext tls;

    /** Listens on the port and hands every tunnel's plain HTTP to the backend on localhost:backendPort. */
    public static TlsTunnel start(int port, File keyStore, int backendPort) throws IOException {
        return new TlsTunnel(port, keyStore, backendPort);
    }

    private TlsTunnel(int port, File keyStore, int backendPort) throws IOException {
        this.keyStore = keyStore;
        this.backendPort = backendPort;
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(port));
        Thread accept = new Thread(this::acceptLoop, "tls-tunnel");
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * Made at the first tunnel, from the providers the process has then: under Robolectric that is its
     * Conscrypt, put ahead of the JDK's TLS (which then fails) once a test has started.
     */
    private synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                ks.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
        }
        return tls;
    }

    public void stop() throws IOException {
        listener.close();
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket client = listener.accept();
                Thread t = new Thread(() -> tunnel(client), "tls-tunnel-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return; // closed
            }
        }
    }

    /** CONNECT host:port -> 200, then TLS as that host, then the decrypted bytes to and from the backend. */
    private void tunnel(Socket client) {
        try (Socket c = client) {
            String head = readHead(c.getInputStream());
            OutputStream out = c.getOutputStream();
            if (!head.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            String target = head.split(" ")[1];
            SSLSocket ssl = (SSLSocket) tls().getSocketFactory().createSocket(c, target.split(":")[0], c.getPort(), true);
            ssl.setUseClientMode(false);
            ssl.startHandshake();
            try (Socket backend = new Socket("localhost", backendPort)) {
                Thread up = new Thread(() -> pipe(ssl, backend), "tls-tunnel-up");
                up.setDaemon(true);
                up.start();
                pipe(backend, ssl);
            }
        } catch (Exception e) {
            // the client went away or the handshake failed: nothing to answer
        }
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // one side closed
        } finally {
            try {
                to.shutdownOutput();
            } catch (IOException | UnsupportedOperationException e) {
                // TLS sockets can't half-close: close instead
                try {
                    to.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }
    }

    /** The request line and headers, up to the blank line, read a byte at a time so no TLS byte is taken. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b, tail = 0;
        while (tail != 0x0d0a0d0a && (b = in.read()) >= 0) {
            head.write(b);
            tail = (tail << 8) | b;
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }
}
