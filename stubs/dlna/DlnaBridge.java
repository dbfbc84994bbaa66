// Stand-in for the app's DLNA bridge on 127.0.0.1:9912 (the local service that commands TVs; not
// served): /dlna/scan lists the renderers of the JSON file it is given; /dlna/play, /dlna/cmd and
// /dlna/seek print what they were asked and answer {"ok":true}, or an error for a renderer that
// the file does not list. Run: java stubs/dlna/DlnaBridge.java renderers.json
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class DlnaBridge {

    public static void main(String[] args) throws Exception {
        Path renderers = Path.of(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 9912), 0);
        server.createContext("/dlna/", x -> {
            String action = x.getRequestURI().getPath().substring("/dlna/".length());
            Map<String, String> q = new LinkedHashMap<>();
            String raw = x.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
            String list = Files.readString(renderers);
            String body;
            if (action.equals("scan")) {
                body = list;
            } else if (!list.contains("\"" + q.get("c") + "\"")) {
                body = "{\"error\":\"renderer sconosciuto\"}";
            } else {
                body = "{\"ok\":true}";
            }
            System.out.println(action + " " + q + " -> " + body.replaceAll("\\s+", " "));
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().add("Content-Type", "application/json");
            x.sendResponseHeaders(200, out.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(out);
            }
        });
        server.start();
        System.out.println("DLNA bridge on 127.0.0.1:9912, renderers from " + renderers);
    }
}
