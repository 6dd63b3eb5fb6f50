// Stand-in for the maker's update site, which can't be had here.
// Answers every GET with the text of FILE, the list of works (name and version, tab-separated).
// Run: java stubs/update-site/UpdateSite.java PORT FILE
// and start the program with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class UpdateSite {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] body = Files.readAllBytes(Paths.get(args[1]));
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		System.out.println("update site on 127.0.0.1:" + port + " serving " + args[1]);
	}
}
