/*
 * STAND-IN, not the chat service: a small local replacement for a chat service's incoming
 * webhook, so that components.base.google.ChatHook can be tried and tested on this machine.
 * It listens for HTTPS on 127.0.0.1 only, prints each message or card as it would appear in the
 * chat and answers 200; a body with neither "text" nor "cards" gets 400.
 *
 *   java stubs/ChatWebhookStub.java <port> [keystore]
 *
 * Port 0 takes a free port; the first line printed names the address. The keystore (PKCS12,
 * password "changeit", default chat-stub.p12) holds a self-signed certificate for localhost and
 * 127.0.0.1 and is made with the JDK's keytool when it is not there. Clients trust it with
 * -Djavax.net.ssl.trustStore=<keystore> -Djavax.net.ssl.trustStorePassword=changeit
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ChatWebhookStub {

	static final char[] PASSWORD = "changeit".toCharArray();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		Path keystore = Path.of(args.length > 1 ? args[1] : "chat-stub.p12");
		if (!Files.exists(keystore))
			makeKeystore(keystore);

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore.toFile())) {
			ks.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", ChatWebhookStub::handle);
		server.start();
		System.out.println("chat webhook stand-in listening on https://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	static void makeKeystore(Path keystore) throws Exception {
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "chat-stub", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "365", "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", new String(PASSWORD))
				.inheritIO().start();
		if (p.waitFor() != 0)
			throw new IllegalStateException("keytool failed");
	}

	static void handle(HttpExchange ex) throws java.io.IOException {
		int status = 200;
		String text;
		if (!"POST".equals(ex.getRequestMethod())) {
			status = 405;
			text = "";
		} else {
			text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			try {
				if (!show(new Json(text).value()))
					status = 400;
			} catch (RuntimeException bad) {
				status = 400;
			}
		}
		if (status != 200)
			System.out.println("refused (" + status + "): " + text.replaceAll("\\s+", " "));
		byte[] reply = (status == 200 ? "{}" : "{\"error\": " + status + "}").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, reply.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(reply);
		}
	}

	/** Prints a message or its cards; false when the body has neither. */
	@SuppressWarnings("unchecked")
	static boolean show(Object body) {
		if (!(body instanceof Map))
			return false;
		Map<String, Object> root = (Map<String, Object>) body;
		if (root.get("text") instanceof String) {
			System.out.println("message: " + root.get("text"));
			return true;
		}
		if (!(root.get("cards") instanceof List))
			return false;
		for (Map<String, Object> card : (List<Map<String, Object>>) root.get("cards")) {
			Map<String, Object> header = (Map<String, Object>) card.getOrDefault("header", Collections.emptyMap());
			System.out.println("card: " + header.get("title") + " - " + header.get("subtitle"));
			for (Map<String, Object> section : (List<Map<String, Object>>) card.getOrDefault("sections", Collections.emptyList()))
				for (Map<String, Object> widget : (List<Map<String, Object>>) section.getOrDefault("widgets", Collections.emptyList())) {
					Map<String, Object> kv = (Map<String, Object>) widget.get("keyValue");
					if (kv != null)
						System.out.println("  " + kv.get("topLabel") + " " + kv.get("content"));
				}
		}
		return true;
	}

	/**
	 * A small JSON reader; like the chat service it lets a trailing comma pass and refuses a raw
	 * control character in a string.
	 */
	static class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				i++;
				while (!next('}')) {
					String key = (String) value();
					expect(':');
					map.put(key, value());
					if (!next(',')) {
						expect('}');
						break;
					}
				}
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<>();
				i++;
				while (!next(']')) {
					list.add(value());
					if (!next(',')) {
						expect(']');
						break;
					}
				}
				return list;
			}
			if (c == '"') {
				StringBuilder sb = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					if (s.charAt(i) == '\\') {
						char e = s.charAt(++i);
						if (e == 'u') {
							sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
							i += 4;
						} else
							sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
					} else if (s.charAt(i) < ' ')
						throw new IllegalArgumentException("control character in a string at " + i);
					else
						sb.append(s.charAt(i));
				}
				i++;
				return sb.toString();
			}
			int start = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0)
				i++;
			String word = s.substring(start, i);
			if (word.equals("true") || word.equals("false"))
				return Boolean.valueOf(word);
			if (word.equals("null"))
				return null;
			return Double.valueOf(word);
		}

		private void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
		}

		private boolean next(char c) {
			skip();
			if (i < s.length() && s.charAt(i) == c) {
				i++;
				return true;
			}
			return false;
		}

		private void expect(char c) {
			if (!next(c))
				throw new IllegalArgumentException("expected " + c + " at " + i);
		}
	}
}
