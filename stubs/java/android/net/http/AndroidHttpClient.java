// Stand-in for Android's AndroidHttpClient, gone from the platform since API 23. The app only
// tests a client for this type and closes it; nothing here makes one.
package android.net.http;

import org.apache.http.client.HttpClient;

public abstract class AndroidHttpClient implements HttpClient {

	public abstract void close();
}
