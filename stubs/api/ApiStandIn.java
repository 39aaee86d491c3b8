// Stand-in for the wallpaper API server at https://api.example, which can't be had here. Tests and the
// start run it inside their own JVM on 127.0.0.1:443; stubs/hosts points api.example at it and the
// JVM trusts stubs/api-example.p12. It serves get_recent, get_random and get_search from the rows it
// is given, and /upload/<name> as a small PNG of one colour worked out from the name.
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiStandIn {

    static final int PAGE = 15;
    static final String[] FIELDS = {"image_id", "image_upload", "type", "view_count", "download_count",
            "featured", "tags", "category_id", "category_name"};

    /**
     * Serves the rows of data (a wallpaper a line, oldest first, its FIELDS split by '|'; a row may
     * lack fields, and its items then lack them too) until the server is stopped.
     */
    public static HttpsServer start(String data) throws Exception {
        final List<String[]> recent = new ArrayList<>();
        for (String line : data.split("\n")) {
            if (!line.isBlank()) {
                recent.add(0, line.split("\\|"));
            }
        }
        final List<String[]> random = new ArrayList<>(recent);
        Collections.shuffle(random);

        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/api-example.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/api.php", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            List<String[]> listing = query.get("action").equals("get_random") ? random : recent;
            if (query.get("action").equals("get_search")) {
                String word = query.get("search").toLowerCase();
                listing = new ArrayList<>(recent);
                listing.removeIf(row -> !(row[6] + "|" + row[8]).toLowerCase().contains(word));
            }
            int offset = Integer.parseInt(query.get("offset"));
            JSONArray page = new JSONArray();
            try {
                for (int i = offset; i < Math.min(offset + PAGE, listing.size()); i++) {
                    String[] row = listing.get(i);
                    JSONObject item = new JSONObject().put("no", i + 1);
                    for (int f = 0; f < row.length; f++) {
                        item.put(FIELDS[f], f == 3 || f == 4 ? Integer.valueOf(row[f]) : row[f]);
                    }
                    if (row.length > 1) {
                        item.put("image_url", "https://api.example/upload/" + row[1]);
                    }
                    page.put(item);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            send(exchange, "application/json", page.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/upload/", exchange -> {
            int[] pixels = new int[16 * 16];
            Arrays.fill(pixels, exchange.getRequestURI().getPath().hashCode());
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, 16, 16, pixels, 0, 16);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, "image/png", png.toByteArray());
        });
        server.start();
        return server;
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
