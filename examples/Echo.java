import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import com.ibm.jsse2.IBMJSSEProvider2;
import com.ibm.jsse2.KeyStoreKeyManagerFactory;
import com.ibm.jsse2.MessageContext;
import com.ibm.net.ssl.www2.protocol.http.Handler;
import com.sun.net.httpserver.HttpServer;

/**
 * Does the host's part on loopback: installs the provider, wraps its spis
 * in the JDK's SSLContext and KeyManagerFactory as the security framework
 * does, echoes a line over TLS, then fetches a page with the HTTP client.
 * Run as the README's "Start" section says.
 */
public class Echo {
    public static void main(String[] args) throws Exception {
        IBMJSSEProvider2.install();
        // This instance is the one handed to the wrapping constructors below, so the factory and
        // the context report it as their provider.
        IBMJSSEProvider2 provider = new IBMJSSEProvider2();

        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // args[0] must name the key store file; with no argument this indexing throws before
        // anything else runs.
        try (FileInputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        // The empty braces make an anonymous subclass, the only way to call the protected
        // constructor from here.
        KeyManagerFactory kmf = new KeyManagerFactory(new KeyStoreKeyManagerFactory(), provider, "X509") {
        };
        kmf.init(keys, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same key store is the trust material for both ends of the loopback connection.
        tmf.init(keys);
        SSLContext context = new SSLContext(new MessageContext(), provider, "TLS") {
        };
        // A null SecureRandom leaves the choice of random source to the context.
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system choose a free port, with a backlog of 1. Binding to loopback
        // keeps the listener local.
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, loopback);
        // accept runs on its own thread because the client handshake on the main thread needs a
        // live peer to complete.
        Thread echo = new Thread(() -> {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                // Autoflush makes println send the reply at once; otherwise it could stay buffered
                // when the socket closes.
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                out.println(in.readLine());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        echo.start();
        try (Socket client = context.getSocketFactory().createSocket(loopback, server.getLocalPort())) {
            PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            out.println("hello over TLS");
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            System.out.println("echo: " + in.readLine());
        }
        // Waiting for the echo thread before closing the server lets its accept and reply finish
        // first.
        echo.join();
        server.close();

        // A backlog of 0 means the system default.
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = "hello over HTTP".getBytes(StandardCharsets.UTF_8);
            // The exact body length is announced, so the client reads a fixed-length response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            // Passing the handler explicitly makes the provider's http handler open the connection
            // instead of the JDK default.
            URL url = new URL(null, "http://127.0.0.1:" + http.getAddress().getPort() + "/", new Handler());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            System.out.println("status: " + connection.getResponseCode());
            System.out.println("body: " + new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            // A delay of 0 stops the server without waiting for exchanges in progress.
            http.stop(0);
        }
    }
}
