/*
 * Builds an HttpsURLConnection for a URL and stores it in the inherited connection field, where
 * getChipher later reads it. The connection goes directly or through system proxies, through an
 * explicit HTTP proxy, or through a CONNECT tunnel built by SSLTunelSocketFactory. Server chains
 * that lead to one of the configured trusted certificates are accepted; any other chain goes to
 * the platform trust manager. getTrusted is read at handshake time, so setTrusted affects later
 * handshakes on the default and proxy paths.
 */
package components.base.net;

import components.base.utils.StringUtils;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * HTTPS Connection class
 */
public class HTTPSConnection extends BaseURLConnection {

	/**
	 * use SSL Tunneling protocol
	 */
	protected boolean useSSLTunnel = false;

	/**
	 * if true we thrustAllHosts
	 */
	protected boolean thrustAllHosts = true;

	/**
	 * Gets useSSLTunnel
	 * 
	 * @return the value of useSSLTunnel
	 */
	public synchronized boolean isUseSSLTunnel() {
		return useSSLTunnel;
	}

	/**
	 * Sets the value of useSSLTunnel
	 * 
	 * @param useSSLTunnel the value to set to useSSLTunnel
	 */
	public synchronized void setUseSSLTunnel(boolean useSSLTunnel) {
		this.useSSLTunnel = useSSLTunnel;
	}

	/**
	 * @return the thrustAllHosts
	 */
	public synchronized boolean isThrustAllHosts() {
		return thrustAllHosts;
	}

	/**
	 * @param thrustAllHosts the thrustAllHosts to set
	 */
	public synchronized void setThrustAllHosts(boolean thrustAllHosts) {
		this.thrustAllHosts = thrustAllHosts;
	}

	/**
	 * Trusted certificates
	 */
	protected X509Certificate[] trusted;

	/**
	 * @return the trusted
	 */
	public synchronized X509Certificate[] getTrusted() {
		return trusted;
	}

	/**
	 * @param trusted the trusted to set
	 */
	public synchronized void setTrusted(X509Certificate[] trusted) {
		this.trusted = trusted;
	}

	/**
	 * create a Trustmanager
	 * 
	 * @return [] TrustManager
	 */
	public TrustManager[] getTrustmanager() {
		// Looked up once per call and captured by the anonymous manager below; it may be null, and
		// then only chains reaching the configured certificates are accepted.
		final X509TrustManager platform = getDefaultTrustManager();
		TrustManager[] trustManagers = new TrustManager[] {new X509TrustManager() {

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return getTrusted();
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				if (platform == null)
					throw new CertificateException("No default trust manager available");
				platform.checkClientTrusted(certs, authType);
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				// Configured certificates are checked first and, on a match, the platform check is
				// skipped entirely.
				if (isTrustedChain(certs, getTrusted()))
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
			// Initialising with a null KeyStore makes the factory use the platform's default trust
			// store.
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

	/**
	 * Walks the chain from the leaf at index 0. Example: with chain [leaf, intermediate, root] and
	 * anchors [root], the leaf fails against the root key. It then passes against the intermediate
	 * key, which must be an authority certificate. At index 1 the intermediate verifies with the
	 * root key, so the result is true. A null or empty chain, or one exhausted without reaching an
	 * anchor, gives false.
	 */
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
				// Equality accepts a configured certificate sent as the chain entry itself, such
				// as a self-signed server certificate.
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

	/**
	 * prepare the connection to server
	 *
	 * @param url the base URL
	 * @throws Exception on error
	 */
	protected void prepareConnection(String url) throws Exception {
		SSLContext sc;

		sc = SSLContext.getInstance("SSL");
		// Only the custom trust manager is given; with no key managers, no client certificate can
		// be presented.
		sc.init(null, getTrustmanager(), new SecureRandom());
		HostnameVerifier verifier = new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				// The hostname check is skipped only when the peer chain reaches a configured
				// certificate; otherwise the default verifier's answer stands.
				if (HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session))
					return true;
				try {
					Certificate[] peer = session.getPeerCertificates();
					X509Certificate[] chain = new X509Certificate[peer.length];
					for (int i = 0; i < peer.length; i++) {
						if (!(peer[i] instanceof X509Certificate))
							return false;
						chain[i] = (X509Certificate) peer[i];
					}
					return isTrustedChain(chain, getTrusted());
				} catch (SSLPeerUnverifiedException e) {
					return false;
				}
			}
		};

		HttpsURLConnection httpsConn = null;
		URL baseu = null;
		if (url.toLowerCase().startsWith(baseUrl)) {
			baseu = new URL(url);
		} else
			baseu = new URL(baseUrl + url);

		if ((isProxyUseDefault()) || (StringUtils.isNullOrEmpty(proxyServer))) {
			if (isProxyUseDefault())
				System.setProperty("java.net.useSystemProxies", "true");
			httpsConn = (HttpsURLConnection) baseu.openConnection();

			if (thrustAllHosts) {
				httpsConn.setHostnameVerifier(verifier);
			}
			httpsConn.setSSLSocketFactory(sc.getSocketFactory());
		} else {
			System.setProperty("java.net.useSystemProxies", "false");

			if (useSSLTunnel) {
				// This property is also global and changes which handler later URL objects use.
				System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
				httpsConn = (HttpsURLConnection) baseu.openConnection();
				if (thrustAllHosts)
					httpsConn.setHostnameVerifier(verifier);
				// The tunnel factory builds its own context from the array passed now, so a later
				// setTrusted does not reach it. The context sc above is not used on this path.
				httpsConn.setSSLSocketFactory(new SSLTunelSocketFactory(proxyServer, proxyPort, getTrusted(),
						USER_AGENT));

			} else {
			httpsConn = (HttpsURLConnection) baseu
					.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, proxyPort)));

			if (thrustAllHosts) {
				httpsConn.setHostnameVerifier(verifier);
			}

			httpsConn.setSSLSocketFactory(sc.getSocketFactory());
			if (!StringUtils.isNullOrEmpty(proxyUser)) {
				// The default Authenticator is JVM-wide and replaces any earlier one. It answers
				// only proxy challenges, and proxyPassword must be non-null whenever proxyUser is
				// set.
				Authenticator.setDefault(new Authenticator() {
					@Override
					public PasswordAuthentication getPasswordAuthentication() {
						if (this.getRequestorType() == RequestorType.PROXY) {
							return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
						} else {
							return null;
						}
					}
				});
			}
			}
		}
		this.connection = httpsConn;
	}

	/**
	 * get used cipher suite
	 * 
	 * @return the cipher suite
	 */
	public String getChipher() {
		// Valid only after prepareConnection has run and the connection is established;
		// HttpsURLConnection reports the suite only once connected.
		return ((HttpsURLConnection) connection).getCipherSuite();
	}

	/**
	 * create an HTTPS Connection
	 */
	public HTTPSConnection() {
		baseUrl = "https://";
	}

}
