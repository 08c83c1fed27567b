// Stands in for the outside web servers the app names in its code (https://aip.baidubce.com,
// http://static.example, ...): one server on a loopback port, reached as the JVM's HTTP and HTTPS
// proxy, so the app's URLs stay as they are. Plain requests come with an absolute URI; HTTPS ones
// come as CONNECT host:443, then TLS on the same socket with the key in the trust store named by
// javax.net.ssl.trustStore (set in surefire's argLine). Each host and path gets its own handler.
package robot.kidsmind.com.standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class StandInServer {

    /** Answers one request. */
    public interface Handler {
        Response handle(Request request) throws IOException;
    }

    /** One request as it reached the server. */
    public static class Request {
        public final Map<String, String> query;
        public final byte[] body;

        Request(Map<String, String> query, byte[] body) {
            this.query = query;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body read as application/x-www-form-urlencoded. */
        public Map<String, String> form() {
            return parseQuery(bodyText());
        }
    }

    /** The status, type and bytes sent back. */
    public static class Response {
        final int status;
        final String contentType;
        final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int status, String json) {
            return new Response(status, "application/json;charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final String[] PROXY_KEYS = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};

    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, String> savedProxy = new HashMap<>();
    private ServerSocket serverSocket;
    private SSLContext tls;

    /** Answers requests for host and path with handler. */
    public StandInServer handle(String host, String path, Handler handler) {
        handlers.put(host.toLowerCase(Locale.ROOT) + path, handler);
        return this;
    }

    /** Starts listening and points the JVM's proxy settings at this server. */
    public StandInServer start() throws Exception {
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        String port = String.valueOf(serverSocket.getLocalPort());
        for (String key : PROXY_KEYS) {
            savedProxy.put(key, System.getProperty(key));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        Thread accept = new Thread(this::acceptLoop, "stand-in server");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    /** Stops listening and gives the proxy settings back their values from before start. */
    public void stop() throws IOException {
        for (String key : PROXY_KEYS) {
            if (savedProxy.get(key) == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, savedProxy.get(key));
            }
        }
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "stand-in request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket plain = socket) {
            InputStream in = new BufferedInputStream(plain.getInputStream());
            String[] line = readLine(in).split(" ");
            Map<String, String> headers = readHeaders(in);
            if ("CONNECT".equals(line[0])) {
                String[] target = line[1].split(":");
                OutputStream out = plain.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                // Unlike a real HTTPS proxy, which would open a tunnel to the named host, this
                // server ends the TLS itself, presenting the key from the trust store whatever
                // host is named, and answers the inner request through the same handlers.
                SSLSocket secure = (SSLSocket) tls().getSocketFactory().createSocket(plain, target[0], Integer.parseInt(target[1]), true);
                secure.setUseClientMode(false);
                try (SSLSocket s = secure) {
                    InputStream sin = new BufferedInputStream(s.getInputStream());
                    String[] inner = readLine(sin).split(" ");
                    answer(target[0], inner[1], readHeaders(sin), sin, s.getOutputStream());
                }
            } else {
                URI uri = URI.create(line[1]);
                String host = uri.getHost() != null ? uri.getHost() : headers.getOrDefault("host", "");
                answer(host, uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()),
                        headers, in, plain.getOutputStream());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void answer(String host, String target, Map<String, String> headers,
                        InputStream in, OutputStream out) throws IOException {
        // Only Content-Length sizes the body, so a chunked body, which an HTTP/1.1 server must
        // decode, is read here as empty.
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        byte[] body = new byte[length];
        for (int read = 0; read < length; ) {
            int n = in.read(body, read, length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = parseQuery(q < 0 ? "" : target.substring(q + 1));
        Handler handler = handlers.get(host.toLowerCase(Locale.ROOT) + path);
        Response response = handler == null
                ? new Response(404, "text/plain", ("no stand-in for " + host + path).getBytes(StandardCharsets.UTF_8))
                : handler.handle(new Request(query, body));
        // Each connection serves one request and is then closed, and any status other than 200 is
        // sent with the reason phrase Error, where an HTTP/1.1 server keeps connections open by
        // default and gives each status its own phrase.
        String head = "HTTP/1.1 " + response.status + " " + (response.status == 200 ? "OK" : "Error") + "\r\n"
                + "Content-Type: " + response.contentType + "\r\n"
                + "Content-Length: " + response.body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(response.body);
        out.flush();
    }

    private synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            tls = SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
        }
        return tls;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1.name());
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        return headers;
    }

    private static Map<String, String> parseQuery(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return values;
    }
}
