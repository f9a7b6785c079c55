package components.base.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This creates Socket Factories for HttpsURLConnection instances which need to tunnel over a proxy using the "CONNECT"
 * method.
 */
public class SSLTunelSocketFactory extends SSLSocketFactory {

	private String tunnelHost;

	private int tunnelPort;

	// Default SSL socket factory created at constructor
	private SSLSocketFactory dfactory;

	/**
	 * String user Agent
	 */
	String userAgent = "exampleAgent";

	/**
	 * Trusted certificates
	 */
	protected X509Certificate[] trusted;

	/**
	 * Creates a socket factory tunneling through the given proxy
	 * 
	 * @param tunnelHost host name of the tunnel
	 * @param tunnelPort port of the tunnel
	 * @param trusted the trusted certificates
	 * @param userAgent the user agent
	 * @throws Exception on error
	 */
	public SSLTunelSocketFactory(String tunnelHost, int tunnelPort, X509Certificate[] trusted, String userAgent)
			throws Exception {

		super();
		this.userAgent = userAgent;
		this.tunnelHost = tunnelHost;
		this.tunnelPort = tunnelPort;

		this.trusted = trusted;

		SSLContext sc;

		sc = SSLContext.getInstance("SSL");
		sc.init(null, getTrustmanager(), new SecureRandom());
		dfactory = sc.getSocketFactory();
	}

	/**
	 * Creates a socket connected to the tunnel host and returns an SSL socket layered over it
	 * 
	 * @param s the given socket (not used, a new socket to the tunnel host is opened)
	 * @param host The host name
	 * @param port The port
	 * @param autoClose the close flag
	 * 
	 * @throws IOException on error
	 */
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// create and connect a socket to the tunnel host
		Socket tunnel = new Socket(tunnelHost, tunnelPort);

		doTunnelHandshake(tunnel, host, port);

		// return a layered SSL socket to the server behind the
		// tunnel using the socket connected to the tunnel host.
		SSLSocket ssl = (SSLSocket) dfactory.createSocket(tunnel, host, port, autoClose);
		ssl.startHandshake();
		return ssl;
	}

	/**
	 * Tell our tunnel where we want to CONNECT, and look for the right reply. Throw IOException if anything goes wrong.
	 * 
	 * @param tunnel the connection to the server
	 * @param host the host we try to connect to
	 * @param port the port to use
	 * 
	 * @throws IOException on error
	 */
	private void doTunnelHandshake(Socket tunnel, String host, int port) throws IOException {
		OutputStream out = tunnel.getOutputStream();
		String msg = "CONNECT " + host + ":" + port + " HTTP/1.0\n" + "User-Agent: " + userAgent + "\r\n\r\n";
		byte[] b;
		try {
			/*
			 * We really do want ASCII7 -- the http protocol doesn't change with locale.
			 */
			b = msg.getBytes("ASCII7");
		} catch (UnsupportedEncodingException ignored) {
			/*
			 * If ASCII7 isn't there, something serious is wrong, but Paranoia Is Good (tm)
			 */
			b = msg.getBytes();
		}
		out.write(b);
		out.flush();

		/*
		 * We need to store the reply so we can create a detailed error message to the user.
		 */
		byte[] reply = new byte[200];
		int replyLen = 0;
		int newlinesSeen = 0;
		boolean headerDone = false; /* Done on first newline */

		InputStream in = tunnel.getInputStream();

		while (newlinesSeen < 2) {
			int i = in.read();
			if (i < 0) {
				throw new IOException("Unexpected EOF from proxy");
			}
			if (i == '\n') {
				headerDone = true;
				++newlinesSeen;
			} else if (i != '\r') {
				newlinesSeen = 0;
				if (!headerDone && replyLen < reply.length) {
					reply[replyLen++] = (byte) i;
				}
			}
		}

		/*
		 * Converting the byte array to a string is slightly wasteful in the case where the connection was successful,
		 * but it's insignificant compared to the network overhead.
		 */
		String replyStr;
		try {
			replyStr = new String(reply, 0, replyLen, "ASCII7");
		} catch (UnsupportedEncodingException ignored) {
			replyStr = new String(reply, 0, replyLen);
		}

		/* A proxy may answer with HTTP/1.0 or HTTP/1.1, both with status 200 */
		if (!replyStr.startsWith("HTTP/1.0 200") && !replyStr.startsWith("HTTP/1.1 200")) {
			throw new IOException("Unable to tunnel through " + host + ":" + port + ".  Proxy returns \"" + replyStr
					+ "\"");
		}
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return null;
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return null;
	}

	/**
	 * Also through the tunnel: HttpsURLConnection calls this when the layered form failed, and
	 * the proxy's refusal is then reported.
	 */
	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return createSocket(null, host, port, true);
	}

	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException {
		return null;
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException,
			UnknownHostException {
		return null;
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return null;
	}

	public TrustManager[] getTrustmanager() {
		final X509TrustManager platform = getDefaultTrustManager();
		TrustManager[] trustManagers = new TrustManager[] {new X509TrustManager() {

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return trusted;
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				if (platform == null)
					throw new CertificateException("No default trust manager available");
				platform.checkClientTrusted(certs, authType);
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				if (isTrustedChain(certs, trusted))
					return;
				if (platform == null)
					throw new CertificateException("Server certificate is not trusted");
				platform.checkServerTrusted(certs, authType);
			}
		}};
		return trustManagers;
	}

	private static X509TrustManager getDefaultTrustManager() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager)
					return (X509TrustManager) tm;
			}
		} catch (GeneralSecurityException e) {
			// no platform trust manager, only the configured certificates are accepted
		}
		return null;
	}

	private static boolean isTrustedChain(X509Certificate[] certs, X509Certificate[] anchors) {
		if (certs == null || certs.length == 0 || anchors == null)
			return false;
		for (int i = 0; i < certs.length; i++) {
			// every certificate up to the trusted one must be within its dates
			try {
				certs[i].checkValidity();
			} catch (GeneralSecurityException e) {
				return false;
			}
			for (X509Certificate anchor : anchors) {
				if (anchor == null)
					continue;
				if (anchor.equals(certs[i]))
					return true;
				try {
					certs[i].verify(anchor.getPublicKey());
					return true;
				} catch (GeneralSecurityException e) {
					// not issued by this certificate
				}
			}
			if (i + 1 < certs.length) {
				try {
					certs[i].verify(certs[i + 1].getPublicKey());
				} catch (GeneralSecurityException e) {
					return false;
				}
				// only an authority's certificate may sign another
				if (certs[i + 1].getBasicConstraints() < 0)
					return false;
			}
		}
		return false;
	}

}
