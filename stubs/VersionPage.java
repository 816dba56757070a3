/*
 * Stand-in for the app-store page that Update reads, an outside server that can't be had here.
 * It answers index.html with a page whose line <li>版本：VERSION</li> carries the version it was
 * started with, unless its folder holds an index.html, and any other file name with that file
 * from its folder (Update.start_update).
 * Update's URL stays as written: point the JVM's http.proxyHost / http.proxyPort at this server.
 * Start: java stubs/VersionPage.java VERSION FOLDER [PORT]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class VersionPage {

	public static HttpServer start(final String version, final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			File file = new File(folder, name);
			byte[] body;
			if (name.equals("index.html") && !file.isFile()) {
				body = ("<html><body><ul>\n<li>版本：" + version + "</li>\n</ul></body></html>\n").getBytes(StandardCharsets.UTF_8);
			} else if (file.isFile()) {
				body = Files.readAllBytes(file.toPath());
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args[0], new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 8080);
		System.out.println("version page on 127.0.0.1:" + server.getAddress().getPort());
	}
}
