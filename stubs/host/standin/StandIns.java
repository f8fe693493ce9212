/*
 * STAND-IN servers: one HTTP server on 127.0.0.1 port 80, the port of the URLs
 * that the code builds, that hands each request by its Host header to the game's server (the host of
 * baseUrl in res/raw/config) or to the platform server (the ServerMode hosts), and one HTTPS server
 * on 127.0.0.1 port 443 for Facebook's hosts (FacebookServer), with the certificate that the build
 * makes in target/standin-tls.p12 (pom.xml). stubs/hosts points those names at 127.0.0.1 when the
 * JVM runs with -Djdk.net.hosts.file=<its absolute path>.
 * Runs from the project's folder, where it reads src/main/res/raw/config.
 */
package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {

	private static HttpServer server;
	private static HttpsServer facebook;

	/** The password of the certificate's key store that the build makes. */
	private static final char[] PASSWORD = "standin".toCharArray();

	private StandIns() {
	}

	/** Starts the stand-in servers, once per class loader. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		Properties config = new Properties();
		try (InputStream in = new FileInputStream("src/main/res/raw/config")) {
			config.load(in);
		}
		final String gameHost = URI.create(config.getProperty("baseUrl")).getHost();
		final HttpHandler game = new GameServer(config);
		final HttpHandler platform = new PlatformServer();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/", exchange -> {
			String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			(gameHost.equalsIgnoreCase(host) ? game : platform).handle(exchange);
		});
		server.setExecutor(Executors.newCachedThreadPool(task -> {
			Thread thread = new Thread(task, "stand-in server");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
		try (InputStream in = new FileInputStream("target/standin-tls.p12")) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, PASSWORD);
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, PASSWORD);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), null, null);
			facebook = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
			facebook.setHttpsConfigurator(new HttpsConfigurator(tls));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		facebook.createContext("/", new FacebookServer());
		facebook.setExecutor(server.getExecutor());
		facebook.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			facebook.stop(0);
			server = null;
		}
	}
}
