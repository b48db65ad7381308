// Stand-in for the news portal the app reads: config JSON, RSS feeds, images and push registration, all computed from stories.txt.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalStandIn {

    private static final String SITE = "http://www.newsportal.example";
    private static final String RSS = "application/rss+xml; charset=UTF-8";
    private static final String TEXT = "text/plain; charset=UTF-8";
    private static final DateTimeFormatter RFC822 =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    // Stories are dated back from this start time, so a story's dates stay the same in one run.
    private static final ZonedDateTime NOW = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES);

    // S: {"S", name, name_native, secflag}; C: {section index, slug, catflag, label, name, feed name};
    // P: {"P", id, age, author, categories, title, text}, newest first
    private static final List<String[]> sections = new ArrayList<>();
    private static final List<String[]> categories = new ArrayList<>();
    private static final List<String[]> stories = new ArrayList<>();
    private static final Map<String, Integer> userIds = new HashMap<>();
    private static byte[] png;

    public static synchronized void start() {
        // A system property, not a field: a test runner may load this class again in another class loader.
        if (Boolean.getBoolean("portal.standin.started")) return;
        try {
            if (sections.isEmpty()) load();
            png = png(160, 90, 0xB0C4DE);
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("portal.keystore", "target/portal-tls.p12"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            HttpServer http = HttpServer.create(new InetSocketAddress(System.getProperty("portal.address", "127.0.0.1"), Integer.getInteger("portal.http.port", 80)), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(System.getProperty("portal.address", "127.0.0.1"), Integer.getInteger("portal.https.port", 443)), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "portal");
                t.setDaemon(true);
                return t;
            });
            for (HttpServer s : new HttpServer[] {http, https}) {
                s.createContext("/", PortalStandIn::handle);
                s.setExecutor(pool);
            }
            // The servers' dispatcher threads take the daemon state of the thread that starts them.
            Thread starter = new Thread(() -> {
                http.start();
                https.start();
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.setProperty("portal.standin.started", "true");
            System.out.println("Portal stand-in on 127.0.0.1, http " + http.getAddress().getPort()
                    + ", https " + https.getAddress().getPort());
        } catch (Exception e) {
            throw new IllegalStateException("Portal stand-in did not start: " + e, e);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    private static void load() throws IOException {
        InputStream in = PortalStandIn.class.getResourceAsStream("stories.txt");
        byte[] data = in != null ? in.readAllBytes() : Files.readAllBytes(Paths.get("stubs/portal/stories.txt"));
        for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
            String[] f = line.trim().split("\\|", 7);
            if (f[0].equals("S")) {
                sections.add(f);
            } else if (f[0].equals("C")) {
                f[0] = "" + (sections.size() - 1);
                if (f[5].isEmpty()) f[5] = f[4];
                categories.add(f);
            } else if (f[0].equals("P")) {
                stories.add(f);
            }
        }
        stories.sort(Comparator.comparingInt(s -> Integer.parseInt(s[2])));
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            String[] cat = category(q.get("cat"));
            if (path.equals("/") && "rss2".equals(q.get("feed")) && q.containsKey("p")) {
                List<String[]> items = new ArrayList<>();
                for (String[] s : stories) if (s[1].equals(q.get("p"))) items.add(s);
                send(ex, 200, RSS, rss("", items));
            } else if (path.equals("/") && "rss2".equals(q.get("feed")) && cat != null) {
                List<String[]> items = new ArrayList<>();
                for (String[] s : stories) if (Arrays.asList(s[4].split(",")).contains(cat[1])) items.add(s);
                send(ex, 200, RSS, rss(" - " + cat[4], items));
            } else if (path.equals("/app/config/seccats.json")) {
                send(ex, 200, "application/json; charset=UTF-8", config().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/wp-content/uploads/") && path.endsWith(".png")) {
                // Any path under the uploads folder that ends in .png gets the same 160 by 90
                // image of one colour, generated at start, and never a 404. A real web server
                // serves only files that exist there, each with its own content.
                send(ex, 200, "image/png", png);
            } else if (path.equals("/app/push/register.php") && ex.getRequestMethod().equals("POST")) {
                String regId = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("regId");
                if (regId == null || regId.isEmpty()) {
                    send(ex, 400, TEXT, "ERROR: no regId\n".getBytes(StandardCharsets.UTF_8));
                } else {
                    int uid;
                    synchronized (userIds) {
                        // User ids live only in this process's memory. They count from 1 in the
                        // order regIds first arrive, a repeated regId gets its earlier id back,
                        // and all of them start over when the process restarts.
                        uid = userIds.computeIfAbsent(regId, k -> userIds.size() + 1);
                    }
                    send(ex, 200, TEXT, ("REGOK: uid-" + uid + "\n").getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(ex, 404, TEXT, "Not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        System.out.println("Portal stand-in: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static String[] category(String slug) {
        for (String[] c : categories) if (c[1].equals(slug)) return c;
        return null;
    }

    private static String config() {
        StringBuilder b = new StringBuilder("{\"circles\":[{\"sections\":[");
        for (int i = 0; i < sections.size(); i++) {
            String[] s = sections.get(i);
            b.append(i > 0 ? ",\n" : "\n").append("{\"name\":").append(json(s[1]))
                    .append(",\"name_native\":").append(json(s[2])).append(",\"secflag\":").append(s[3])
                    .append(",\"categories\":[");
            String sep = "";
            for (String[] c : categories) {
                if (!c[0].equals("" + i)) continue;
                b.append(sep).append("\n {\"label\":").append(json(c[3])).append(",\"name\":").append(json(c[4]))
                        .append(",\"catflag\":").append(c[2])
                        .append(",\"feedurl\":").append(json(SITE + "/?feed=rss2&cat=" + c[1]));
                if (!c[5].equals(c[4])) b.append(",\"aliases\":[").append(json(c[5])).append("]");
                b.append("}");
                sep = ",";
            }
            b.append("]}");
        }
        return b.append("\n]}]}\n").toString();
    }

    // A JSON string; non-ASCII goes as unicode escapes, so the app's stored copy is plain ASCII.
    private static String json(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 32 || c > 126) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] rss(String title, List<String[]> items) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n<channel>\n<title>NewsPortal.Example"
                + xml(title) + "</title>\n<link>" + SITE + "</link>\n<description>News portal stand-in</description>\n"
                + "<lastBuildDate>" + RFC822.format(NOW) + "</lastBuildDate>\n");
        for (String[] s : items) {
            String date = RFC822.format(NOW.minusHours(Integer.parseInt(s[2])));
            String image = SITE + "/wp-content/uploads/placeholder-" + s[1] + ".png";
            List<String> tags = Arrays.asList(s[4].split(","));
            b.append("<item>\n<title>").append(xml(s[5])).append("</title>\n<link>").append(SITE).append("/archives/")
                    .append(s[1]).append("/</link>\n<pubDate>").append(date).append("</pubDate>\n<modified>")
                    .append(date).append("</modified>\n<dc:creator>").append(xml(s[3])).append("</dc:creator>\n");
            for (String tag : tags) {
                String[] c = category(tag);
                // A featured story's own categories are sent as "Featured NAME", as the app expects.
                String name = c == null ? tag : (tags.contains("Featured") ? "Featured " : "") + c[5];
                b.append("<category>").append(xml(name)).append("</category>\n");
            }
            b.append("<guid isPermaLink=\"false\">").append(SITE).append("/?p=").append(s[1])
                    .append("</guid>\n<description>").append(xml(s[6].replaceAll("<[^>]*>", "").trim()))
                    .append("</description>\n<content:encoded><![CDATA[<p>").append(s[6])
                    .append("</p>]]></content:encoded>\n<tnimage>").append(image).append("</tnimage>\n<fullimage>")
                    .append(image).append("</fullimage>\n</item>\n");
        }
        return b.append("</channel>\n</rss>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    // A PNG of one colour: 8-bit RGB rows, each with filter byte 0, deflated into one IDAT chunk.
    private static byte[] png(int w, int h, int rgb) throws IOException {
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int i = 0; i < raw.length; i++) {
            int x = i % (1 + 3 * w);
            raw[i] = x == 0 ? 0 : (byte) (rgb >> (8 * (2 - (x - 1) % 3)));
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
