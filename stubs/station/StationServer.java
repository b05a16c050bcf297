/*
 * Stand-in for the radio station's server, which can't be had here: a small working replacement on
 * 127.0.0.1. It is given a playlist file of "Artist - Title" lines and plays them in a loop, one
 * track every TRACK_MILLIS by the clock. It answers /api/NowPlaying with the track on air and
 * /api/History with the tracks before it, newest first, and serves /art/N.png (one plain colour
 * per track) and /logo.png. Run: java stubs/station/StationServer.java PLAYLIST PORT
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class StationServer {
    static final long TRACK_MILLIS = 180_000;

    public static HttpServer start(String playlistFile, int port) throws IOException {
        List<String> playlist = Files.readAllLines(Paths.get(playlistFile)).stream()
                .map(String::trim).filter(line -> !line.isEmpty()).collect(Collectors.toList());
        String base = "http://127.0.0.1:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/NowPlaying", exchange -> {
            int now = onAir(playlist.size());
            send(exchange, "application/json", ("{\"current_track\": " + track(playlist, now, "artwork_url_large", base)
                    + "}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/api/History", exchange -> {
            int now = onAir(playlist.size());
            StringBuilder tracks = new StringBuilder();
            for (int back = 1; back < playlist.size(); back++) {
                tracks.append(back > 1 ? ", " : "")
                        .append(track(playlist, Math.floorMod(now - back, playlist.size()), "artwork_url", base));
            }
            send(exchange, "application/json", ("{\"tracks\": [" + tracks + "]}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/art/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/art/".length());
            int track = Integer.parseInt(name.replace(".png", "")) % playlist.size();
            send(exchange, "image/png", image(Color.HSBtoRGB((float) track / playlist.size(), 0.7f, 0.9f)));
        });
        server.createContext("/logo.png", exchange -> send(exchange, "image/png", image(0x202020)));
        server.start();
        return server;
    }

    /** Index of the track on air: the playlist loops, one track every TRACK_MILLIS. */
    static int onAir(int tracks) {
        return (int) ((System.currentTimeMillis() / TRACK_MILLIS) % tracks);
    }

    /** One track as JSON: its title and, under artworkKey, the URL of its image. */
    static String track(List<String> playlist, int index, String artworkKey, String base) {
        String title = playlist.get(index).replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"title\": \"" + title + "\", \"" + artworkKey + "\": \"" + base + "/art/" + index + ".png\"}";
    }

    static byte[] image(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(args[0], Integer.parseInt(args[1]));
        System.out.println("Station on http://127.0.0.1:" + args[1] + "/api/");
    }
}
