// Stand-in for the lesson server that mod.java calls at http://server.example/ (the real one
// can't be had here). It answers the app's four requests from files in a data folder:
//   POST /server.php?action=books              -> <data>/books.json
//   POST /server.php?action=lessons&book=N     -> <data>/lessons/N.json
//   POST /server.php?action=intr&book=N        -> <data>/intr/N.json
//   POST /xml/<lang><year><q>.xml              -> <data>/xml/<lang><year><q>.xml
// The app reaches it through the JVM's http.proxyHost/http.proxyPort, so requests carry the
// absolute URL. A missing file answers 404.
// Run: java stubs/LessonServer.java <data folder> <port, 0 for a free one>; prints "port N".

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class LessonServer {

	public static void main(String[] args) throws IOException {
		Path data = Path.of(args[0]).toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.createContext("/", exchange -> answer(exchange, data));
		server.start();
		System.out.println("port " + server.getAddress().getPort());
		System.out.flush();
	}

	static void answer(HttpExchange exchange, Path data) throws IOException {
		URI uri = exchange.getRequestURI();
		Path file = pick(data, uri.getPath(), query(uri.getRawQuery()));
		byte[] body = file != null && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
		exchange.getResponseHeaders().set("Content-Type", uri.getPath().endsWith(".xml") ? "text/xml; charset=utf-8" : "application/json; charset=utf-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		}
		exchange.close();
	}

	static Path pick(Path data, String path, Map<String, String> q) {
		if (path.startsWith("/xml/")) return data.resolve("xml").resolve(path.substring(5)).normalize();
		if (!path.equals("/server.php")) return null;
		String action = q.getOrDefault("action", "");
		if (action.equals("books")) return data.resolve("books.json");
		if ((action.equals("lessons") || action.equals("intr")) && q.getOrDefault("book", "").matches("\\d+"))
			return data.resolve(action).resolve(q.get("book") + ".json");
		return null;
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) q.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return q;
	}
}
