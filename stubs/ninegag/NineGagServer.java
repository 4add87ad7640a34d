/*
 * Stand-in for the old mobile 9gag site that iGag reads (m.9gag.com section and gag pages, 9gag.com
 * login and votes, the image host). It answers from its data file (gags.txt): the pages carry the markup
 * that GagActivity, LoadService and GagLoader read, images are drawn on request, and logins and votes
 * are kept per session cookie. The app reaches it through the JVM proxy properties
 * http.proxyHost=127.0.0.1 and http.proxyPort=its port, whatever host the URLs name. As the site does, it
 * takes logins and votes over HTTPS only: https.proxyHost/https.proxyPort point at its CONNECT proxy, and
 * javax.net.ssl.trustStore at keyStore(), its certificate for 9gag.com made with the JDK's keytool.
 */
package ninegag;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class NineGagServer {
    public static final String IMAGE_HOST = "d24w6bsrhbeh9d.cloudfront.net";
    public static final int PAGE_SIZE = 5;
    public static final String KEY_STORE_PASSWORD = "ninegag";

    static class Item {
        int id;
        List<String> sections;
        int likes;
        int dislikes;
        String title;
    }

    final List<Item> items = new ArrayList<Item>();
    final Map<String, String> accounts = new HashMap<String, String>();
    final Map<String, String> tokens = new HashMap<String, String>();
    final Set<String> loggedIn = new HashSet<String>();
    /**
     * Votes are kept only in memory for the life of this object, keyed by session id, unlike the
     * site, where they outlast a session.
     */
    final Map<String, Map<Integer, String>> votes = new HashMap<String, Map<Integer, String>>();
    final Random random = new SecureRandom();
    HttpServer server;
    HttpsServer httpsServer;
    ServerSocket tunnel;

    public NineGagServer(File data) throws IOException {
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f[0].equals("account")) {
                accounts.put(f[1], f[2]);
            } else if (f[0].equals("gag")) {
                Item item = new Item();
                item.id = Integer.parseInt(f[1]);
                item.sections = Arrays.asList(f[2].split(","));
                item.likes = Integer.parseInt(f[3]);
                item.dislikes = Integer.parseInt(f[4]);
                item.title = f[5];
                items.add(item);
            }
        }
    }

    /** Starts serving on free ports of 127.0.0.1 and returns the HTTP one; tunnelPort() is the HTTPS proxy's. */
    public int start() throws IOException {
        HttpHandler handler = exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        };
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        httpsServer.createContext("/", handler);
        httpsServer.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            try {
                while (true) {
                    Socket client = tunnel.accept();
                    daemon(() -> tunnel(client));
                }
            } catch (IOException closed) {
            }
        });
        return server.getAddress().getPort();
    }

    public int tunnelPort() {
        return tunnel.getLocalPort();
    }

    public void stop() {
        server.stop(0);
        httpsServer.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
        }
    }

    static Thread daemon(Runnable run) {
        Thread thread = new Thread(run);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Answers a CONNECT request, then carries the client's TLS bytes to the HTTPS server and back. */
    void tunnel(Socket client) {
        try (Socket c = client; Socket target = new Socket("127.0.0.1", httpsServer.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            for (int matched = 0, b; matched < 4 && (b = in.read()) >= 0; ) {
                matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = daemon(() -> pipe(target, c));
            pipe(c, target);
            back.join();
        } catch (IOException | InterruptedException e) {
        }
    }

    static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            for (int n; (n = in.read(buffer)) > 0; ) {
                to.getOutputStream().write(buffer, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException e) {
        }
    }

    /** A key store holding the site's certificate for 9gag.com and m.9gag.com, made once per run by keytool. */
    public static synchronized File keyStore() throws IOException {
        if (System.getProperty("ninegag.keyStore") == null) {
            File file = File.createTempFile("ninegag", ".p12");
            file.delete();
            file.deleteOnExit();
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "9gag", "-keyalg", "RSA", "-validity", "365", "-dname", "CN=9gag.com",
                    "-ext", "SAN=dns:9gag.com,dns:m.9gag.com", "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", KEY_STORE_PASSWORD).inheritIO().start();
            try {
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            System.setProperty("ninegag.keyStore", file.getPath());
        }
        return new File(System.getProperty("ninegag.keyStore"));
    }

    static SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(keyStore())) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEY_STORE_PASSWORD.toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, KEY_STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The likes (0) or dislikes (1) that the pages show now: the data's count plus the sessions' votes. */
    public synchronized int count(int id, int which) {
        Item item = find(id);
        int n = which == 0 ? item.likes : item.dislikes;
        for (Map<Integer, String> sessionVotes : votes.values()) {
            if ((which == 0 ? "like" : "dislike").equals(sessionVotes.get(id))) {
                n++;
            }
        }
        return n;
    }

    Item find(int id) {
        for (Item item : items) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher m;
        if (!(ex instanceof HttpsExchange) && (path.equals("/login") || path.matches("/vote/(like|dislike|unlike)/.*"))) {
            ex.getResponseHeaders().add("Location", "https://9gag.com" + path);
            send(ex, 301, "text/html", new byte[0]);
        } else if ((m = Pattern.compile("/(hot|trending|vote)/(?:id/(\\d+))?").matcher(path)).matches()) {
            sendHtml(ex, 200, sectionPage(m.group(1), m.group(2) == null ? 0 : Integer.parseInt(m.group(2))));
        } else if (path.equals("/random/")) {
            sendHtml(ex, 200, gagPage(items.get(random.nextInt(items.size()))));
        } else if ((m = Pattern.compile("/gag/(\\d+)").matcher(path)).matches() && find(Integer.parseInt(m.group(1))) != null) {
            sendHtml(ex, 200, gagPage(find(Integer.parseInt(m.group(1)))));
        } else if ((m = Pattern.compile("/photo/(\\d+)_(460s|700b)\\.jpg").matcher(path)).matches() && find(Integer.parseInt(m.group(1))) != null) {
            send(ex, 200, "image/jpeg", image(Integer.parseInt(m.group(1)), m.group(2).equals("700b")));
        } else if (path.equals("/login")) {
            login(ex);
        } else if ((m = Pattern.compile("/vote/(like|dislike|unlike)/id/(\\d+)").matcher(path)).matches() && ex.getRequestMethod().equals("POST")) {
            vote(ex, m.group(1), Integer.parseInt(m.group(2)));
        } else {
            sendHtml(ex, 404, "<html><body>404 Not Found</body></html>");
        }
    }

    String sectionPage(String section, int lastId) {
        List<Item> list = new ArrayList<Item>();
        for (Item item : items) {
            if (item.sections.contains(section)) {
                list.add(item);
            }
        }
        int from = 0;
        if (lastId != 0) {
            from = list.size();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).id == lastId) {
                    from = i + 1;
                }
            }
        }
        StringBuilder html = new StringBuilder("<html><body><div id=\"content\"><ul>\n");
        for (Item item : list.subList(from, Math.min(list.size(), from + PAGE_SIZE))) {
            html.append("<li><h2><a href=\"/gag/").append(item.id).append("\">").append(item.title).append("</a></h2>")
                .append("<div><a href=\"/gag/").append(item.id).append("\"><img src=\"").append(imageLink(item)).append("\"/></a></div>")
                .append("<div></div><div></div>").append(counts(item)).append("</li>\n");
        }
        return html.append("</ul></div></body></html>").toString();
    }

    String gagPage(Item item) {
        return "<html><body><div id=\"content\"><div><div><h2>" + item.title + "</h2><div><img src=\"" + imageLink(item)
                + "\"/></div><div></div><div></div>" + counts(item) + "</div></div></div></body></html>";
    }

    String imageLink(Item item) {
        return "http://" + IMAGE_HOST + "/photo/" + item.id + "_460s.jpg";
    }

    String counts(Item item) {
        return String.format(Locale.US, "<div><p><span>%,d</span><span>%,d</span></p></div>", count(item.id, 0), count(item.id, 1));
    }

    /**
     * Unlike the image host, which serves each gag's own picture, this stub draws a plain block
     * whose hue comes from the id modulo 16, with the id written on it. It is 200x150 for a 460s
     * link and 350x262 for 700b; for example, 4821001 % 16 = 9 gives hue 9/16.
     */
    byte[] image(int id, boolean hd) throws IOException {
        BufferedImage image = new BufferedImage(hd ? 350 : 200, hd ? 262 : 150, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((id % 16) / 16f, 0.7f, 0.9f));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.WHITE);
        g.drawString(String.valueOf(id), 10, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    void login(HttpExchange ex) throws IOException {
        if (ex.getRequestMethod().equals("POST")) {
            Map<String, String> form = form(ex.getRequestBody());
            String password = accounts.get(form.get("username"));
            for (String sid : sessions(ex)) {
                if (password != null && password.equals(form.get("password")) && form.get("csrftoken") != null
                        && form.get("csrftoken").equals(tokens.get(sid))) {
                    loggedIn.add(sid);
                    setCookie(ex, "sid=" + sid + "; path=/");
                    ex.getResponseHeaders().add("Location", "http://9gag.com/");
                    send(ex, 302, "text/html", new byte[0]);
                    return;
                }
            }
        }
        String sid = Long.toHexString(random.nextLong());
        String token = String.format("%016x%016x", random.nextLong(), random.nextLong());
        tokens.put(sid, token);
        setCookie(ex, "sid=" + sid + "; path=/");
        sendHtml(ex, 200, "<html><body><form method=\"post\" action=\"/login\">\n"
                + "<input type=\"hidden\" name=\"csrftoken\" value=\"" + token + "\"/>\n"
                + "<input type=\"text\" name=\"username\"/>\n<input type=\"password\" name=\"password\"/>\n"
                + "</form></body></html>");
    }

    void vote(HttpExchange ex, String kind, int id) throws IOException {
        for (String sid : sessions(ex)) {
            if (loggedIn.contains(sid) && find(id) != null) {
                if (!votes.containsKey(sid)) {
                    votes.put(sid, new HashMap<Integer, String>());
                }
                if (kind.equals("unlike")) {
                    votes.get(sid).remove(id);
                } else {
                    votes.get(sid).put(id, kind);
                }
                send(ex, 200, "application/json", ("{\"okay\":true,\"likes\":" + count(id, 0) + ",\"dislikes\":" + count(id, 1) + "}").getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(ex, 403, "application/json", "{\"okay\":false,\"msg\":\"login required\"}".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends Set-Cookie spelt as the site spells it (iGag looks for that exact name); Headers.add would
     * write it as "Set-cookie", so the entry goes into the headers' own map.
     */
    @SuppressWarnings("unchecked")
    static void setCookie(HttpExchange ex, String cookie) throws IOException {
        try {
            Field map = Headers.class.getDeclaredField("map");
            map.setAccessible(true);
            ((Map<String, List<String>>) map.get(ex.getResponseHeaders())).put("Set-Cookie", Collections.singletonList(cookie));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    static List<String> sessions(HttpExchange ex) {
        List<String> sids = new ArrayList<String>();
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                Matcher m = Pattern.compile("sid=([0-9a-f]+)").matcher(header);
                while (m.find()) {
                    sids.add(m.group(1));
                }
            }
        }
        return sids;
    }

    static Map<String, String> form(InputStream body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = body.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        for (String pair : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return form;
    }

    static void sendHtml(HttpExchange ex, int status, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(zipped);
            gzip.write(body);
            gzip.close();
            body = zipped.toByteArray();
            ex.getResponseHeaders().add("Content-Encoding", "gzip");
        }
        send(ex, status, "text/html; charset=utf-8", body);
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
