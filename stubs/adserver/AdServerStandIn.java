/*
 * Stand-in for the ad server that CustomAdFragment.CustomAdAsyncTask asks for an ad
 * (https://adserver.example/games/ads/getad). The real server is not rebuilt: this one answers from
 * an ad inventory file (inventory.json beside it) and serves the ads' media from media/.
 * Settings, not code, point adserver.example at this machine (jdk.net.hosts.file) and trust its
 * certificate (javax.net.ssl.trustStore); build/adserver-cert.sh makes the certificate.
 * Start alone: java stubs/adserver/AdServerStandIn.java target/adserver.p12 [inventory] [port]
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServerStandIn {

	public static final String PASSWORD = "changeit";

	private static final Pattern AD = Pattern.compile("\\{[^{}]*\\}");

	private final HttpsServer server;

	private final File inventory;

	private int next = 0;

	public AdServerStandIn(File keyStore, File inventory, int port) throws Exception {
		this.inventory = inventory;
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/games/ads/getad", this::getAd);
		server.createContext("/games/ads/media/", this::media);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The inventory is read on every request: {"show_remove_ads": "true", "ads": [{...}, ...]}, each
	 * ad holding the fields the app reads. Ads are handed out in turn; none left gives "ko".
	 */
	private void getAd(HttpExchange ex) throws IOException {
		String inv = new String(Files.readAllBytes(inventory.toPath()), StandardCharsets.UTF_8);
		List<String> ads = new ArrayList<String>();
		int start = inv.indexOf("\"ads\"");
		Matcher m = AD.matcher(inv);
		while (start >= 0 && m.find(start)) {
			ads.add(m.group());
			start = m.end();
		}
		String body;
		if (ads.isEmpty()) {
			body = "{\"status\": \"ko\", \"reason\": \"no ads in the inventory\"}";
		} else {
			String ad = ads.get(next++ % ads.size());
			Matcher remove = Pattern.compile("\"show_remove_ads\"\\s*:\\s*\"([^\"]*)\"").matcher(inv);
			String showRemoveAds = remove.find() ? remove.group(1) : "false";
			body = "{\"status\": \"ok\", \"show_remove_ads\": \"" + showRemoveAds + "\", "
					+ ad.substring(1).trim();
		}
		send(ex, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	private void media(HttpExchange ex) throws IOException {
		String name = new File(ex.getRequestURI().getPath()).getName();
		File f = new File(new File(inventory.getParentFile(), "media"), name);
		if (!f.isFile()) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		send(ex, name.endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(f.toPath()));
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		File inv = new File(args.length > 1 ? args[1] : "stubs/adserver/inventory.json");
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
		new AdServerStandIn(new File(args[0]), inv, port).start();
		System.out.println("Ad server stand-in on 127.0.0.1:" + port + " serving " + inv);
	}
}
