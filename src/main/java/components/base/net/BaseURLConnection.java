/*
 * Issues HTTP requests over a URLConnection that a subclass opens in prepareConnection, and
 * exposes the response through the connection field. Every send method follows the same order:
 * prepareConnection replaces connection, then request headers and timeouts are set, then connect()
 * is called, and the POST variants then write their body to the output stream. Extra headers
 * collected by setHeaderField are copied onto most requests after the built-in ones, so they can
 * replace them. Callers then read the result with getResponse, getHeaderField or getResponseStream
 * and finish with close. Each send overwrites connection, so these accessors reflect only the
 * latest request.
 */
package components.base.net;

import components.base.branding.Branding;
import components.base.utils.Base64;
import components.base.utils.FileUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.version.UpdateRequest;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseURLConnection {
	protected String baseUrl = "";
	/**
	 * Connect timeout in milliseconds, passed directly to setConnectTimeout.
	 */
	protected int timeout = 5000;
	/**
	 * Read timeout in minutes. The send methods multiply it by 60000, so the default 10 gives
	 * 600000 ms. The product stays within int range only up to 35791 minutes.
	 */
	protected int readTimeout = 10; // Minutes
	/**
	 * Replaced by every call to prepareConnection. The response accessors below read whichever
	 * request was sent last.
	 */
	protected URLConnection connection;
	protected X509Certificate trusted[];
	/**
	 * Filled in by the constructor and sent as the User-Agent header on every request.
	 */
	protected String USER_AGENT = "";

	protected String proxyServer = null;
	protected int proxyPort = 8080;
	protected String proxyUser = null;
	protected String proxyPassword = null;
	protected boolean useSSLTunnel = false;
	protected boolean thrustAllHosts = true;
	protected boolean proxyUseDefault = false;
	/**
	 * Created lazily by setHeaderField and stays null until its first call. The send methods check
	 * for null before copying the entries.
	 */
	protected Map<String, String> headerFields = null;

	/**
	 * Builds the agent string from the first entry in RuntimeUtils' package list: the branding
	 * short name, a slash and that package's implementation version. With an empty list it falls
	 * back to a fixed generic name.
	 */
	public BaseURLConnection() {

		RuntimeUtils.PackageInfo pack = null;
		if (RuntimeUtils.getInstance().packages.size() > 0) {
			pack = RuntimeUtils.getInstance().packages.get(0);
		}
		if (pack != null) {
			USER_AGENT = Branding.agentShortName + "/" + pack.implementationVersion;
		} else {
			USER_AGENT = "Java Client";
		}
	}

	public synchronized int getTimeout() {
		return timeout;
	}

	public synchronized void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Must parse connectionString, open a URLConnection for it and store it in connection. Each
	 * send method calls this first and then casts connection to HttpURLConnection, so
	 * implementations must produce an HTTP connection.
	 */
	protected abstract void prepareConnection(String connectionString) throws Exception;

	/**
	 * Sends a GET with the agent id and credentials as custom headers. Nothing is read here; the
	 * caller fetches the response afterwards.
	 */
	public void sendGet(String connectionString, String agentId, String syncUser, String syncPwd) throws Exception {
		prepareConnection(connectionString);

		((HttpURLConnection) connection).setRequestMethod("GET");
		connection.setRequestProperty("User-Agent", USER_AGENT);
		connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		connection.setRequestProperty("AgentId", agentId);
		// URLEncoder.encode rejects null, so both credentials must be non-null in this variant. A
		// value such as "a b" is sent as "a+b".
		connection.setRequestProperty("SyncUser", URLEncoder.encode(syncUser, "UTF-8"));
		connection.setRequestProperty("syncPwd", URLEncoder.encode(syncPwd, "UTF-8"));
		connection.setConnectTimeout(timeout);
		// Converts minutes to milliseconds: readTimeout 10 becomes 600000.
		connection.setReadTimeout(60000 * readTimeout);

		// Applied after the fixed headers, so an entry with the same name, such as User-Agent,
		// replaces the value set above.
		if (headerFields != null) {
			for (Map.Entry<String, String> entry : headerFields.entrySet()) {
				connection.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}

		connection.setDoInput(true);
		connection.setDoOutput(true);

		// All request properties must be set before this call, because setting them on a connected
		// URLConnection raises IllegalStateException.
		connection.connect();
	}

	/**
	 * Same GET as above, but adds a Cookie header from the map and does not apply headerFields.
	 */
	public void sendGet(String connectionString, String agentId, String syncUser, String syncPwd, Map<String, String> cookies) throws Exception {
		prepareConnection(connectionString);

		((HttpURLConnection) connection).setRequestMethod("GET");
		connection.setRequestProperty("User-Agent", USER_AGENT);
		connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		connection.setRequestProperty("AgentId", agentId);
		connection.setRequestProperty("SyncUser", URLEncoder.encode(syncUser, "UTF-8"));
		connection.setRequestProperty("syncPwd", URLEncoder.encode(syncPwd, "UTF-8"));
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(60000 * readTimeout);

		// Builds the Cookie header one entry at a time by reading back the current value and
		// appending with a semicolon. The map {a=1, b=2} ends as "a=1;b=2", in the map's iteration
		// order.
		if (cookies != null)
			for (String cookieName : cookies.keySet()) {
				String cookie = connection.getRequestProperty("Cookie");
				connection.setRequestProperty("Cookie", (cookie == null ? "" : cookie + ";") + cookieName + "=" + cookies.get(cookieName));
			}

		connection.setDoInput(true);
		connection.setDoOutput(true);

		connection.connect();
	}

	/**
	 * GET that carries the custom credential headers, an HTTP Basic Authorization header and the
	 * serialized update request. headerFields are not applied.
	 */
	public void sendUpdateRequest(String connectionString, String agentId, String syncUser, String syncPwd, UpdateRequest request) throws Exception {
		prepareConnection(connectionString);
		((HttpURLConnection) connection).setRequestMethod("GET");
		connection.setRequestProperty("User-Agent", USER_AGENT);
		connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		connection.setRequestProperty("AgentId", agentId);
		connection.setRequestProperty("SyncUser", URLEncoder.encode(syncUser, "UTF-8"));
		connection.setRequestProperty("syncPwd", URLEncoder.encode(syncPwd, "UTF-8"));
		connection.setConnectTimeout(timeout);
		// Basic credentials are the string "user:password", turned into bytes with the platform
		// default charset before Base64 encoding.
		String userPass = syncUser + ":" + syncPwd;
		connection.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(userPass.getBytes())));

		connection.setRequestProperty("UpdateRequest", request.getBase64());

		// Fixed five-minute read timeout (300000 ms) that ignores the readTimeout field.
		connection.setReadTimeout(60000 * 5); // 5 Minutes

		connection.setDoInput(true);
		connection.setDoOutput(true);

		connection.connect();
	}

	/**
	 * Streams a file body as application/octet-stream. fileSize is sent as Content-Length and
	 * should match the number of bytes the stream yields.
	 */
	public void sendPost(String connectionString, final InputStream in, String fileName, String agentID, String syncUser, String syncPwd, long fileSize) throws Exception {
		prepareConnection(connectionString);

		((HttpURLConnection) connection).setRequestMethod("POST");

		connection.setRequestProperty("User-Agent", USER_AGENT);
		connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		connection.setRequestProperty("AgentId", agentID);
		connection.setRequestProperty("ArchiveName", fileName);
		connection.setRequestProperty("SyncUser", URLEncoder.encode(syncUser, "UTF-8"));
		connection.setRequestProperty("syncPwd", URLEncoder.encode(syncPwd, "UTF-8"));
		connection.setRequestProperty("Content-Length", String.valueOf(fileSize));

		connection.setRequestProperty("Content-Type", "application/octet-stream");

		connection.setConnectTimeout(timeout);

		connection.setReadTimeout(60000 * readTimeout);

		if (headerFields != null) {
			for (Map.Entry<String, String> entry : headerFields.entrySet()) {
				connection.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}

		connection.setDoInput(true);
		connection.setDoOutput(true);

		// The body is written only after connect(), on the output stream of the already connected
		// request.
		connection.connect();

		DataOutputStream DOS = new DataOutputStream(connection.getOutputStream());
		FileUtils.rewrite(in, DOS);

		// Flushing and closing push the buffered bytes out before the caller asks for the
		// response.
		DOS.flush();
		DOS.close();
	}

	/**
	 * Upload variant that authenticates only through the Basic Authorization header, sends the
	 * update request and uses a fixed five-minute read timeout. The SyncUser and syncPwd headers
	 * are not sent.
	 */
	public void sendPost(String connectionString, final InputStream in, String fileName, String agentID, String syncUser, String syncPwd, long fileSize, UpdateRequest request) throws Exception {
		prepareConnection(connectionString);

		((HttpURLConnection) connection).setRequestMethod("POST");

		connection.setRequestProperty("User-Agent", USER_AGENT);
		connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		connection.setRequestProperty("AgentId", agentID);
		connection.setRequestProperty("ArchiveName", fileName);
		connection.setRequestProperty("Content-Length", String.valueOf(fileSize));

		connection.setRequestProperty("Content-Type", "application/octet-stream");

		connection.setConnectTimeout(timeout);
		String userPass = syncUser + ":" + syncPwd;
		connection.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(userPass.getBytes())));

		// request must be non-null, because its Base64 form is read directly.
		connection.setRequestProperty("UpdateRequest", request.getBase64());
		connection.setReadTimeout(60000 * 5); // 5 Minutes

		if (headerFields != null) {
			for (Map.Entry<String, String> entry : headerFields.entrySet()) {
				connection.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}

		connection.setDoInput(true);
		connection.setDoOutput(true);

		connection.connect();

		DataOutputStream DOS = new DataOutputStream(connection.getOutputStream());
		FileUtils.rewrite(in, DOS);

		DOS.flush();
		DOS.close();
	}

	/**
	 * Upload variant that also sends maxTransferSpeed to the server as a speedLimit header. This
	 * method does not pass that limit to the stream copy below.
	 */
	public void sendPostThrottled(String connectionString, final InputStream in, String fileName, String agentID, String syncUser, String syncPwd,
			int maxTransferSpeed, long fileSize) throws Exception {
		prepareConnection(connectionString);

		((HttpURLConnection) connection).setRequestMethod("POST");

		connection.setRequestProperty("User-Agent", USER_AGENT);
		connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		connection.setRequestProperty("AgentId", agentID);
		connection.setRequestProperty("ArchiveName", fileName);
		connection.setRequestProperty("SyncUser", URLEncoder.encode(syncUser, "UTF-8"));
		connection.setRequestProperty("syncPwd", URLEncoder.encode(syncPwd, "UTF-8"));

		connection.setRequestProperty("speedLimit", String.valueOf(maxTransferSpeed));
		connection.setRequestProperty("Content-Length", String.valueOf(fileSize));

		connection.setRequestProperty("Content-Type", "application/octet-stream");

		connection.setConnectTimeout(timeout);

		connection.setReadTimeout(60000 * readTimeout);

		if (headerFields != null) {
			for (Map.Entry<String, String> entry : headerFields.entrySet()) {
				connection.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}

		connection.setDoInput(true);
		connection.setDoOutput(true);

		connection.connect();

		DataOutputStream DOS = new DataOutputStream(connection.getOutputStream());
		FileUtils.rewrite(in, DOS);

		DOS.flush();
		DOS.close();
	}

	/**
	 * POST with a string body. Unlike the GET variants, each identity header is sent only when its
	 * value is non-null and non-empty, so null credentials are accepted here.
	 */
	public void sendPost(String connectionString, String input, String agentId, String syncUser, String syncPwd) throws Exception {
		prepareConnection(connectionString);

		((HttpURLConnection) connection).setRequestMethod("POST");

		connection.setRequestProperty("User-Agent", USER_AGENT);
		connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

		if (!StringUtils.isNullOrEmpty(agentId))
			connection.setRequestProperty("AgentId", agentId);
		if (!StringUtils.isNullOrEmpty(syncUser))
			connection.setRequestProperty("SyncUser", URLEncoder.encode(syncUser, "UTF-8"));
		if (!StringUtils.isNullOrEmpty(syncPwd))
			connection.setRequestProperty("syncPwd", URLEncoder.encode(syncPwd, "UTF-8"));

		connection.setConnectTimeout(timeout);

		connection.setReadTimeout(60000 * readTimeout);

		if (headerFields != null) {
			for (Map.Entry<String, String> entry : headerFields.entrySet()) {
				connection.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}

		connection.setDoInput(true);
		connection.setDoOutput(true);

		connection.connect();

		// The body is encoded with the platform default charset. The overload that takes an
		// encoding lets the caller choose it.
		connection.getOutputStream().write(input.getBytes());
		connection.getOutputStream().flush();
		connection.getOutputStream().close();
	}

	/**
	 * Same as the previous POST, but also sets Content-Type when one is given.
	 */
	public void sendPost(String connectionString, String input, String agentId, String syncUser, String syncPwd, String contentType) throws Exception {
		prepareConnection(connectionString);

		((HttpURLConnection) connection).setRequestMethod("POST");

		connection.setRequestProperty("User-Agent", USER_AGENT);
		connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

		if (!StringUtils.isNullOrEmpty(contentType))
			connection.setRequestProperty("Content-Type", contentType);
		if (!StringUtils.isNullOrEmpty(agentId))
			connection.setRequestProperty("AgentId", agentId);
		if (!StringUtils.isNullOrEmpty(syncUser))
			connection.setRequestProperty("SyncUser", URLEncoder.encode(syncUser, "UTF-8"));
		if (!StringUtils.isNullOrEmpty(syncPwd))
			connection.setRequestProperty("syncPwd", URLEncoder.encode(syncPwd, "UTF-8"));

		connection.setConnectTimeout(timeout);

		connection.setReadTimeout(60000 * readTimeout);

		if (headerFields != null) {
			for (Map.Entry<String, String> entry : headerFields.entrySet()) {
				connection.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}

		connection.setDoInput(true);
		connection.setDoOutput(true);

		connection.connect();

		connection.getOutputStream().write(input.getBytes());
		connection.getOutputStream().flush();
		connection.getOutputStream().close();
	}

	/**
	 * Same as the previous overload, but encodes the body with the named charset. An unknown
	 * charset name raises UnsupportedEncodingException.
	 */
	public void sendPost(String connectionString, String input, String agentId, String syncUser, String syncPwd, String contentType, String encoding)
			throws Exception {
		prepareConnection(connectionString);

		((HttpURLConnection) connection).setRequestMethod("POST");

		connection.setRequestProperty("User-Agent", USER_AGENT);
		connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

		if (!StringUtils.isNullOrEmpty(contentType))
			connection.setRequestProperty("Content-Type", contentType);
		if (!StringUtils.isNullOrEmpty(agentId))
			connection.setRequestProperty("AgentId", agentId);
		if (!StringUtils.isNullOrEmpty(syncUser))
			connection.setRequestProperty("SyncUser", URLEncoder.encode(syncUser, "UTF-8"));
		if (!StringUtils.isNullOrEmpty(syncPwd))
			connection.setRequestProperty("syncPwd", URLEncoder.encode(syncPwd, "UTF-8"));

		connection.setConnectTimeout(timeout);

		connection.setReadTimeout(60000 * readTimeout);

		if (headerFields != null) {
			for (Map.Entry<String, String> entry : headerFields.entrySet()) {
				connection.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}

		connection.setDoInput(true);
		connection.setDoOutput(true);

		connection.connect();

		connection.getOutputStream().write(input.getBytes(encoding));
		connection.getOutputStream().flush();
		connection.getOutputStream().close();
	}

	/**
	 * POST that joins the cookie map into a single Cookie header before the extra headers are
	 * applied.
	 */
	public void sendPost(String connectionString, String input, String agentId, String syncUser, String syncPwd, String contentType, Map<String, String> cookies)
			throws Exception {
		prepareConnection(connectionString);

		((HttpURLConnection) connection).setRequestMethod("POST");

		connection.setRequestProperty("User-Agent", USER_AGENT);
		connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

		if (!StringUtils.isNullOrEmpty(contentType))
			connection.setRequestProperty("Content-Type", contentType);
		if (!StringUtils.isNullOrEmpty(agentId))
			connection.setRequestProperty("AgentId", agentId);
		if (!StringUtils.isNullOrEmpty(syncUser))
			connection.setRequestProperty("SyncUser", URLEncoder.encode(syncUser, "UTF-8"));
		if (!StringUtils.isNullOrEmpty(syncPwd))
			connection.setRequestProperty("syncPwd", URLEncoder.encode(syncPwd, "UTF-8"));

		// Pairs are joined with semicolons and no trailing separator, so {a=1, b=2} gives
		// "a=1;b=2". An empty map still sets an empty Cookie header.
		if (cookies != null) {
			Iterator<String> itor = cookies.keySet().iterator();
			StringBuffer buffer = new StringBuffer();
			while (itor.hasNext()) {
				String key = itor.next();
				String value = cookies.get(key);
				buffer.append(key);
				buffer.append("=");
				buffer.append(value);
				if (itor.hasNext())
					buffer.append(";");
			}

			connection.setRequestProperty("Cookie", buffer.toString());
		}

		// Applied after the Cookie header, so a "Cookie" entry in headerFields replaces the joined
		// value.
		if (headerFields != null) {
			for (Map.Entry<String, String> entry : headerFields.entrySet()) {
				connection.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}

		connection.setConnectTimeout(timeout);

		connection.setReadTimeout(60000 * readTimeout);

		connection.setDoInput(true);
		connection.setDoOutput(true);

		connection.connect();

		connection.getOutputStream().write(input.getBytes());
		connection.getOutputStream().flush();
		connection.getOutputStream().close();
	}

	/**
	 * POST that authenticates only with a Basic Authorization header and does not apply
	 * headerFields.
	 */
	public void sendBasicAuthPost(String connectionString, String input, String agentId, String syncUser, String syncPwd, String contentType) throws Exception {
		prepareConnection(connectionString);

		((HttpURLConnection) connection).setRequestMethod("POST");

		connection.setRequestProperty("User-Agent", USER_AGENT);
		connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

		if (!StringUtils.isNullOrEmpty(contentType))
			connection.setRequestProperty("Content-Type", contentType);

		if (!StringUtils.isNullOrEmpty(agentId))
			connection.setRequestProperty("AgentId", agentId);

		// The header is added only when both user and password are non-empty. If either is
		// missing, the request goes out without credentials.
		if (!StringUtils.isNullOrEmpty(syncUser) && !StringUtils.isNullOrEmpty(syncPwd)) {
			String userPass = syncUser + ":" + syncPwd;
			connection.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(userPass.getBytes())));
		}

		connection.setConnectTimeout(timeout);

		connection.setReadTimeout(60000 * readTimeout);

		connection.setDoInput(true);
		connection.setDoOutput(true);

		connection.connect();

		connection.getOutputStream().write(input.getBytes());
		connection.getOutputStream().flush();
		connection.getOutputStream().close();
	}

	/**
	 * GET counterpart of the cookie POST above, with the same optional headers and the same cookie
	 * joining.
	 */
	public void sendGet(String connectionString, String agentId, String syncUser, String syncPwd, String contentType, Map<String, String> cookies)
			throws Exception {
		prepareConnection(connectionString);

		((HttpURLConnection) connection).setRequestMethod("GET");

		connection.setRequestProperty("User-Agent", USER_AGENT);
		connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

		if (!StringUtils.isNullOrEmpty(contentType))
			connection.setRequestProperty("Content-Type", contentType);
		if (!StringUtils.isNullOrEmpty(agentId))
			connection.setRequestProperty("AgentId", agentId);
		if (!StringUtils.isNullOrEmpty(syncUser))
			connection.setRequestProperty("SyncUser", URLEncoder.encode(syncUser, "UTF-8"));
		if (!StringUtils.isNullOrEmpty(syncPwd))
			connection.setRequestProperty("syncPwd", URLEncoder.encode(syncPwd, "UTF-8"));

		if (cookies != null) {
			Iterator<String> itor = cookies.keySet().iterator();
			StringBuffer buffer = new StringBuffer();
			while (itor.hasNext()) {
				String key = itor.next();
				String value = cookies.get(key);
				buffer.append(key);
				buffer.append("=");
				buffer.append(value);
				if (itor.hasNext())
					buffer.append(";");
			}

			connection.setRequestProperty("Cookie", buffer.toString());
		}

		if (headerFields != null) {
			for (Map.Entry<String, String> entry : headerFields.entrySet()) {
				connection.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}

		connection.setConnectTimeout(timeout);

		connection.setReadTimeout(60000 * readTimeout);

		connection.setDoInput(true);
		connection.setDoOutput(true);

		connection.connect();
	}

	/**
	 * Returns the HTTP status of the last request, e.g. 200 or 404.
	 */
	public int getResponse() throws IOException {
		return ((HttpURLConnection) connection).getResponseCode();
	}

	/**
	 * Returns null when the response has no header of that name.
	 */
	public String getHeaderField(String name) throws IOException {
		return connection.getHeaderField(name);
	}

	/**
	 * Entries persist on this instance and are added to later requests from the variants that
	 * apply headerFields. A repeated name overwrites the earlier value.
	 */
	public void setHeaderField(String name, String value) throws IOException {
		if (headerFields == null)
			headerFields = new HashMap<String, String>();
		headerFields.put(name, value);
	}

	/**
	 * For an HttpURLConnection, a 4xx or 5xx status makes getInputStream throw an IOException
	 * instead of returning the body.
	 */
	public InputStream getResponseStream() throws IOException {
		return connection.getInputStream();
	}

	public OutputStream getRequestStream() throws IOException {
		return connection.getOutputStream();
	}

	/**
	 * Needs a prior send, since connection starts out null.
	 */
	public void close() throws IOException {
		((HttpURLConnection) connection).disconnect();
	}

	public synchronized URLConnection getConnection() {
		return connection;
	}

	public synchronized String getProxyServer() {
		return proxyServer;
	}

	public synchronized void setProxyServer(String proxyServer) {
		this.proxyServer = proxyServer;
	}

	public synchronized int getProxyPort() {
		return proxyPort;
	}

	public synchronized void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public synchronized String getProxyUser() {
		return proxyUser;
	}

	public synchronized void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public synchronized String getProxyPassword() {
		return proxyPassword;
	}

	public synchronized void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public String getChipher() {
		return "";
	}

	public synchronized boolean isProxyUseDefault() {
		return proxyUseDefault;
	}

	public synchronized void setProxyUseDefault(boolean proxyUseDefault) {
		this.proxyUseDefault = proxyUseDefault;
	}

	public synchronized int getReadTimeout() {
		return readTimeout;
	}

	public synchronized void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	/**
	 * Asks the JVM-wide default ProxySelector which proxies it would use for url, which may
	 * include Proxy.NO_PROXY. A url that cannot be parsed prints a stack trace and yields null, as
	 * does an empty list.
	 */
	public synchronized Proxy getProxy(String url) {
		List<Proxy> proxies = null;

		try {
			proxies = ProxySelector.getDefault().select(new URI(url));
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (proxies != null) {
			// The loop returns on its first pass, so only the first listed proxy is ever used.
			for (Proxy proxy : proxies) {
				return proxy;
			}
		}
		return null;
	}

	/**
	 * Prints every response header of the last request to standard output. The status line appears
	 * under a null key.
	 */
	public void outputHeaders() {
		Map<String, List<String>> map = connection.getHeaderFields();

		System.out.println("Printing Response Header...\n");

		Set<Map.Entry<String, List<String>>> set = map.entrySet();

		for (Map.Entry<String, List<String>> entry : set) {
			System.out.println("Key : " + entry.getKey() + " ,Value : " + entry.getValue());
		}
	}
}
