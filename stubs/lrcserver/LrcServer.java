// Stand-in for the lyrics server that GetWebLrc asks: a small HTTP server over a folder of .lrc files, on this machine only.
package lrcserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers GetWebLrc's two calls on /dll/lyricsvr.dll. The search, "?sh?Artist=..&Title=..", answers
 * one lrc element (id, artist, title) for each file whose [ar:] and [ti:] match the artist and title
 * asked for; the download, "?dl?Id=..", answers the text of the file with that id. A file's id is
 * its place in the folder's sorted list of .lrc files.
 */
public class LrcServer {
    private final File[] files;
    private final HttpServer server;

    public LrcServer(File folder, int port) throws IOException {
        files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".lrc"));
        Arrays.sort(files);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/dll/lyricsvr.dll", this::answer);
        server.start();
    }

    /** The address for the setting musicplayer_lrc_server. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> args = new HashMap<>();
        for (String pair : query.substring(query.indexOf('?') + 1).split("&"))
            args.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        String type = "text/plain; charset=UTF-8";
        String body;
        int status = 200;
        if (query.startsWith("sh?")) {
            String artist = decode(args.get("Artist"));
            String title = decode(args.get("Title"));
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>\n");
            for (int id = 0; id < files.length; id++) {
                String text = read(files[id]);
                String ar = tag(text, "ar");
                String ti = tag(text, "ti");
                if (normal(ar).equals(artist) && normal(ti).equals(title))
                    xml.append("<lrc id=\"").append(id).append("\" artist=\"").append(escape(ar))
                            .append("\" title=\"").append(escape(ti)).append("\"></lrc>\n");
            }
            body = xml.append("</result>\n").toString();
            type = "text/xml; charset=UTF-8";
        } else {
            int id = Integer.parseInt(args.get("Id"));
            body = id >= 0 && id < files.length ? read(files[id]) : "";
            status = body.isEmpty() ? 404 : 200;
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /* GetWebLrc sends each char as four hex digits, low byte first: UTF-16LE. Other text fails the request. */
    static String decode(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return new String(bytes, StandardCharsets.UTF_16LE);
    }

    /* Drops what GetWebLrc drops from a name before it asks, and lowercases the rest. */
    static String normal(String name) {
        return name.replaceAll("[ '_\\-.]", "").toLowerCase();
    }

    static String tag(String text, String name) {
        int start = text.indexOf("[" + name + ":");
        if (start < 0)
            return "";
        start += name.length() + 2;
        return text.substring(start, text.indexOf(']', start));
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    static String read(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    /** java -cp target/classes lrcserver.LrcServer FOLDER PORT */
    public static void main(String[] args) throws IOException {
        LrcServer server = new LrcServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " at " + server.address());
    }
}
