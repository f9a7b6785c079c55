/*
 * Opens plain HTTP connections for the base class. Requests are routed directly, through the
 * system proxies, or through a configured HTTP proxy with optional credentials.
 */
package components.base.net;

import components.base.utils.StringUtils;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;

public class HTTPConnection extends BaseURLConnection {
	public HTTPConnection() {
		baseUrl = "http://";
	}

	@Override
	public synchronized int getTimeout() {
		return timeout;
	}

	@Override
	public synchronized void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	protected void prepareConnection(String connectionString) throws Exception {

		URL url = null;

		if (connectionString.toLowerCase().startsWith(baseUrl))
			url = new URL(connectionString);
		else
			url = new URL(baseUrl + connectionString);

		if (isProxyUseDefault() || StringUtils.isNullOrEmpty(proxyServer)) {
			if (isProxyUseDefault()) // only set if the user wants to use default
				System.setProperty("java.net.useSystemProxies", "true");
			connection = url.openConnection();
		} else {
			// This property applies to the whole process, not just this connection.
			System.setProperty("java.net.useSystemProxies", "false");

			connection = url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, proxyPort)));

			if (!StringUtils.isNullOrEmpty(proxyUser)) {
				// Replaces the JVM-wide default authenticator and answers only proxy challenges.
				// proxyPassword must be non-null whenever proxyUser is set.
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


}
