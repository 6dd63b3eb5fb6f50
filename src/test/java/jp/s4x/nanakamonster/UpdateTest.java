/*
 * Starts a local HTTP server that answers every request with the current list text and records the
 * requested URI. Through a proxy set to that server, it checks the dialogs of the update button.
 * It also checks that Update.check returns null for an unlisted name or a closed port.
 */
package jp.s4x.nanakamonster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import javafx.scene.control.ButtonType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** The update check, against a site on 127.0.0.1 that stands in for the maker's. */
class UpdateTest {

	private static HttpServer site;
	/**
	 * The body served for each request, swapped between checks.
	 */
	private static String list = "";
	/**
	 * The URI of the latest request; through a proxy it is the full URL the program asked for.
	 */
	private static String asked;

	@BeforeAll
	static void startSite() throws Exception {
		// Port 0 lets the system choose a free port, which is read back through getAddress.
		site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", exchange -> {
			asked = exchange.getRequestURI().toString();
			byte[] body = list.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		site.start();
	}

	@AfterAll
	static void stopSite() {
		site.stop(0);
	}

	@Test
	void updateButtonAsksTheSiteForTheLatestVersion() throws Exception {
		// Plain HTTP requests go through this proxy, so the program's update request reaches the
		// local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + site.getAddress().getPort());
		Gui.config();
		Gui gui = Gui.start();
		try {
			list = "Other\t9.0\nNanakaMonster\t2.2.0\n";
			assertEquals("最新バージョン：2.2.0\nダウンロードしますか？\r\n（ブラウザが開いてダウンロードが開始されます。）",
					Gui.answer(gui.button("更新の確認")::fire, null, ButtonType.NO));
			assertEquals("http://updates.example/worklist.txt", asked);
			list = "NanakaMonster\t2.1.0\n";
			assertEquals("最新バージョン：2.1.0\nお使いのバージョンは最新です",
					Gui.answer(gui.button("更新の確認")::fire, null, ButtonType.OK));
		} finally {
			gui.close();
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	void unlistedNameOrUnreachableSiteGivesNull() throws Exception {
		list = "Other\t9.0\n";
		// The site answers, but the list lacks the name, so the result is null.
		assertNull(Update.check("http://127.0.0.1:" + site.getAddress().getPort() + "/worklist.txt", "NanakaMonster"));
		int closed;
		// The port is opened and released at once, so nothing listens on it, the connection fails
		// and check returns null.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		assertNull(Update.check("http://127.0.0.1:" + closed + "/worklist.txt", "NanakaMonster"));
	}
}
