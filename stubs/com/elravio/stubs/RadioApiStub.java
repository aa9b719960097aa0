/*
 * Stand-in for the radio web API, which can't be had here. From a stations file (stubs/stations.tsv:
 * brand, id, name, playlist link, stream link, cover link; links may be relative to this server)
 * it serves on a loopback port:
 *   GET /api3/getBrandStations?brand=B&limit=N  the stations of brand B, at most N, as JSON, or 404
 *   GET /pls/ID.pls                             the station's PLS playlist (CRLF lines), naming /stream/ID.wav
 *   GET /covers/ID.png                          a cover image, one colour a station
 *   GET /stream/ID.wav                          the station's stream, an hour of a PCM WAV tone, sent
 *                                               as it is read, like a live stream
 * The app reaches it through the system property radio.api.url. Runs alone from the project folder:
 *   java stubs/com/elravio/stubs/RadioApiStub.java [port] [stations file]
 */
package com.elravio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class RadioApiStub {
    private static final int SAMPLE_RATE = 8000;
    private static final int STREAM_SECONDS = 3600;

    private final HttpServer server;
    private final List<String[]> stations = new ArrayList<>();

    /** Starts serving the stations file on the port, or on a free one when it is 0. */
    public RadioApiStub(Path stationsFile, int port) throws IOException {
        List<String> lines = Files.readAllLines(stationsFile, StandardCharsets.UTF_8);
        for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
            if (!line.isBlank()) {
                stations.add(line.split("\t", -1));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api3/getBrandStations", this::brandStations);
        server.createContext("/pls/", exchange -> {
            String[] station = station(exchange, ".pls");
            send(exchange, station == null ? 404 : 200, "audio/x-scpls", station == null ? new byte[0]
                    : ("[playlist]\r\nNumberOfEntries=1\r\nFile1=" + url() + "/stream/" + station[1] + ".wav\r\nTitle1=" + station[2]
                    + "\r\nLength1=-1\r\nVersion=2\r\n").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/covers/", exchange -> {
            String[] station = station(exchange, ".png");
            send(exchange, station == null ? 404 : 200, "image/png", station == null ? new byte[0] : cover(station[1]));
        });
        server.createContext("/stream/", exchange -> {
            if (station(exchange, ".wav") == null) {
                send(exchange, 404, "audio/wav", new byte[0]);
            } else {
                stream(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void brandStations(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String brand = query.getOrDefault("brand", "");
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
        StringBuilder body = new StringBuilder("[");
        int count = 0;
        for (String[] s : stations) {
            if (s[0].equals(brand) && count < limit) {
                body.append(count++ == 0 ? "" : ",").append("{\"id\":").append(quote(s[1]))
                        .append(",\"name\":").append(quote(s[2]))
                        .append(",\"radioStreamDispatcher\":").append(quote(absolute(s[3])))
                        .append(",\"originalRadioUrl\":").append(quote(absolute(s[4])))
                        .append(",\"fullCoverImg\":").append(quote(absolute(s[5]))).append("}");
            }
        }
        boolean none = stations.stream().noneMatch(s -> s[0].equals(brand));
        send(exchange, none ? 404 : 200, "application/json",
                (none ? json("detail", "No stations for brand " + brand) : body + "]").getBytes(StandardCharsets.UTF_8));
    }

    /** The station whose id is the last path segment less the suffix, or null. */
    private String[] station(HttpExchange exchange, String suffix) {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (!name.endsWith(suffix)) {
            return null;
        }
        String id = name.substring(0, name.length() - suffix.length());
        return stations.stream().filter(s -> s[1].equals(id)).findFirst().orElse(null);
    }

    private String absolute(String link) {
        return link.isEmpty() ? null : link.startsWith("/") ? url() + link : link;
    }

    private static String json(String key, String value) {
        return "{" + quote(key) + ":" + quote(value) + "}";
    }

    private static String quote(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static byte[] cover(String id) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id.hashCode() % 12) / 12f, 0.8f, 0.9f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A 440 Hz tone, 16-bit mono PCM in a RIFF WAVE container, one second at a time until the client leaves. */
    private static void stream(HttpExchange exchange) throws IOException {
        int dataSize = SAMPLE_RATE * 2 * STREAM_SECONDS;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        header.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        ByteBuffer second = ByteBuffer.allocate(SAMPLE_RATE * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < SAMPLE_RATE; i++) {
            second.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)));
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 44 + dataSize);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(header.array());
            for (int i = 0; i < STREAM_SECONDS; i++) {
                out.write(second.array());
            }
        } catch (IOException clientLeft) {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        RadioApiStub stub = new RadioApiStub(Paths.get(args.length > 1 ? args[1] : "stubs/stations.tsv"),
                args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Radio API stand-in at " + stub.url());
    }
}
