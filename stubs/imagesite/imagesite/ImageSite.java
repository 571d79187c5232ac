// Stand-in for the image site's JSON API, which can't be reached from here: a small HTTP server on
// a free loopback port that answers every request the app makes from catalog.csv. The app reaches
// it as its HTTP proxy (useAsProxy), so each host that the code names comes here unchanged.
package imagesite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public final class ImageSite {

    /** Images in one page of an answer. */
    public static final int PAGE_SIZE = 20;

    /** One row of the catalog. */
    public static final class Image {
        public final String name;
        public final String category;
        final String date;
        final int views;
        public final int likes;

        Image(String[] fields) {
            name = fields[0];
            category = fields[1];
            date = fields[2];
            views = Integer.parseInt(fields[3]);
            likes = Integer.parseInt(fields[4]);
        }

        public String imageUrl() {
            return "http://imagesite.example/images/" + name + ".png";
        }

        public String thumbUrl() {
            return "http://imagesite.example/thumbs/" + name + ".png";
        }
    }

    private final List<Image> catalog = new ArrayList<>();
    private final HttpServer server;

    public ImageSite() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                ImageSite.class.getResourceAsStream("catalog.csv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.startsWith("#") && !line.isBlank())
                    catalog.add(new Image(line.split(",")));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Points the JVM's HTTP proxy, which every host of the app goes through, at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    public void stop() {
        server.stop(0);
    }

    /** The API's name for a category: its name in lower case, without accents or spaces. */
    public static String urlName(String category) {
        return Normalizer.normalize(category, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).replace(' ', '-');
    }

    /** Category names, in the order of their first image in the catalog. */
    public List<String> categories() {
        return catalog.stream().map(image -> image.category).distinct().collect(Collectors.toList());
    }

    /** Images in the order o asks for (recientes, populares, top), of category a when given. */
    public List<Image> images(String o, String a) {
        Comparator<Image> order;
        if ("populares".equals(o))
            order = Comparator.comparingInt((Image image) -> image.views).reversed();
        else if ("top".equals(o))
            order = Comparator.comparingInt((Image image) -> image.likes).reversed();
        else
            order = Comparator.comparing((Image image) -> image.date).reversed();
        return catalog.stream()
                .filter(image -> a == null || urlName(image.category).equals(a))
                .sorted(order).collect(Collectors.toList());
    }

    /** The newest images whose name holds the text. */
    public List<Image> search(String text) {
        String wanted = text.toLowerCase(Locale.ROOT);
        return images("recientes", null).stream()
                .filter(image -> image.name.contains(wanted)).collect(Collectors.toList());
    }

    /** Page p (from 1) of the images. */
    public static List<Image> page(List<Image> images, int p) {
        int from = Math.max(0, (p - 1) * PAGE_SIZE);
        return from >= images.size() ? List.of() : images.subList(from, Math.min(images.size(), from + PAGE_SIZE));
    }

    private Image byImageUrl(String url) {
        return catalog.stream().filter(image -> image.imageUrl().equals(url)).findFirst().orElse(null);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String json = null;
        byte[] png = null;
        switch (path) {
        case "/cat_api.php":
            json = array(categories().stream().map(category -> "{\"name\":" + quote(category)
                    + ",\"urlname\":" + quote(urlName(category)) + "}").collect(Collectors.toList()));
            break;
        case "/Apiapp/Api_1_0.php":
            json = pageJson(images(query.get("o"), query.get("a")), query);
            break;
        case "/Apiapp/Search_1_0.php":
            json = pageJson(search(query.getOrDefault("search", "")), query);
            break;
        case "/get_vote_api.php":
            Image voted = byImageUrl(query.get("id"));
            json = array(voted == null ? List.of() : List.of("{\"like\":" + quote(String.valueOf(voted.likes)) + "}"));
            break;
        default:
            String name = path.replaceFirst("^/(images|thumbs)/(.*)\\.png$", "$2");
            Image image = name.equals(path) ? null : byImageUrl("http://imagesite.example/images/" + name + ".png");
            if (image != null)
                png = draw(image, path.startsWith("/thumbs/") ? 250 : 480, path.startsWith("/thumbs/") ? 250 : 800);
        }
        byte[] body = json != null ? json.getBytes(StandardCharsets.UTF_8) : png;
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", json != null ? "application/json; charset=utf-8" : "image/png");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String pageJson(List<Image> images, Map<String, String> query) {
        List<Image> page = page(images, Integer.parseInt(query.getOrDefault("p", "1")));
        if (page.isEmpty())
            return "{\"success\":\"0\"}";
        return "{\"success\":\"1\"," + array(page.stream().map(image -> "{\"image\":" + quote(image.imageUrl())
                + ",\"thumbUrl\":" + quote(image.thumbUrl()) + ",\"like\":" + quote(String.valueOf(image.likes)) + "}")
                .collect(Collectors.toList())).substring(1);
    }

    /** {"HD_wallpaper":[...]} around the JSON objects. */
    private static String array(List<String> objects) {
        return "{\"HD_wallpaper\":[" + String.join(",", objects) + "]}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** A PNG of one solid colour, its hue taken from the image's place in the catalog. */
    private byte[] draw(Image image, int width, int height) throws IOException {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Color colour = Color.getHSBColor(catalog.indexOf(image) * 0.618034f % 1, 0.6f, 0.85f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++)
                picture.setRGB(x, y, colour.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        return out.toByteArray();
    }
}
