/*
 * Opens an HttpURLConnection for a URL with fixed timeouts; for https it swaps in a TLS socket
 * factory and a hostname verifier built from the two classes beside it.
 */
package com.eltatro.integralwall.f;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Opens the download connections; an https one checks its server through PlatformTrustManager and
 * PlatformHostnameVerifier.
 */
public class ConnectionFactory {

	public HttpURLConnection openConnection(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (conn instanceof HttpsURLConnection) {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// The null key managers and null random source leave those parts at the context's
			// defaults; only the server certificate check is replaced.
			sslContext.init(null, new TrustManager[] { new PlatformTrustManager(this) }, null);
			((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
			((HttpsURLConnection) conn).setHostnameVerifier(new PlatformHostnameVerifier(this));
		}
		// Timeouts are in milliseconds: 5 s to connect, 10 s between reads.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		return conn;
	}
}
