/*
 * Stand-in for the iTunes search API (https://itunes.apple.com/search?term=...), pointed at this
 * machine by stubs/hosts: HTTPS on port 443 with the self-signed certificate in stubs/itunes.jks
 * (which the test JVM trusts). It searches stubs/data/catalogue.txt ("Artist|cover name" lines) by
 * artist and answers with artwork on the station server, as iTunes does, in its 100x100 size.
 * Run by itself: java stubs/java/stubs/ItunesServer.java (from the project folder, as root).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ItunesServer {
    public static final int PORT = 443;

    public File catalogue = new File("stubs/data/catalogue.txt");
    private HttpsServer server;

    public static void main(String[] args) throws Exception {
        new ItunesServer().start();
        System.out.println("iTunes search stand-in on port " + PORT);
    }

    public ItunesServer start() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/itunes.jks")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/search", this::search);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void search(HttpExchange exchange) throws IOException {
        String term = "";
        String query = exchange.getRequestURI().getRawQuery();
        // Only the term parameter is read; the real iTunes Search API also honours parameters such
        // as media, entity and limit, which this stub ignores.
        for (String pair : query == null ? new String[0] : query.split("&"))
            if (pair.startsWith("term="))
                term = URLDecoder.decode(pair.substring(5), "UTF-8").trim().toLowerCase(Locale.ROOT);
        StringBuilder results = new StringBuilder();
        int count = 0;
        for (String line : Files.readAllLines(catalogue.toPath(), StandardCharsets.UTF_8)) {
            String[] entry = line.split("\\|");
            if (term.isEmpty() || entry.length < 2 || !entry[0].toLowerCase(Locale.ROOT).contains(term))
                continue;
            // Only lines whose artist contains the term match, and each result carries only
            // artistName and artworkUrl100; the real API also matches the term against other
            // fields, such as track and album names, and returns many more fields per result.
            results.append(count++ == 0 ? "" : ",").append("{\"artistName\":\"").append(entry[0])
                    .append("\",\"artworkUrl100\":\"http://app.media-server.example:3001/image/")
                    .append(entry[1]).append("-100x100.png\"}");
        }
        byte[] body = ("{\"resultCount\":" + count + ",\"results\":[" + results + "]}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
