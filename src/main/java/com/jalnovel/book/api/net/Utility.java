/*
 * Sends form requests and downloads files over HTTP. openUrl builds a GET, whose query comes from
 * encodeUrl, or a POST with a UTF-8 form body. It sends the request through a client built for
 * that call and closed afterwards, and returns the body only for status 200. downloadFileFromUrl
 * streams a url to disk through copy, and for a .zip suffix replaces the archive with its first
 * file entry. It reports failure as null instead of throwing.
 */
package com.jalnovel.book.api.net;

import android.content.Context;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 访问服务器的工具方法
 */
public class Utility {

	/**
	 * 以GET或POST(表单)方式请求url,返回应答的正文
	 * 
	 * @param headers
	 *            附加的请求头,可为null
	 * @param gzip
	 *            是否接受gzip压缩的应答
	 */
	public static String openUrl(Context context, String url, String method,
			BookParameters params, Header[] headers, boolean gzip)
			throws IOException {
		HttpUriRequest request;
		// Only the exact string "GET" gives a GET. Any other method value, including null or
		// "get", is sent as a POST form.
		if ("GET".equals(method)) {
			// encodeUrl starts every pair with '&', so substring(1) drops the first one: a="x y"
			// and b="1" give url?a=x+y&b=1.
			request = new HttpGet(params == null ? url : url + "?"
					+ encodeUrl(params).substring(1));
		} else {
			HttpPost post = new HttpPost(url);
			ArrayList<NameValuePair> form = new ArrayList<NameValuePair>();
			// The null check on params sits in the loop condition, so null params send an empty
			// form.
			for (int i = 0; params != null && i < params.size(); i++) {
				form.add(new BasicNameValuePair(params.getKey(i), params
						.getValue(i)));
			}
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			request = post;
		}
		if (headers != null) {
			for (Header header : headers) {
				request.addHeader(header);
			}
		}
		// A plain-http connection manager: httpclient's default one builds its TLS factory, whose
		// hostname verifiers Android's own older org.apache.http classes replace.
		HttpClientBuilder builder = HttpClients.custom().setConnectionManager(
				new BasicHttpClientConnectionManager(RegistryBuilder
						.<ConnectionSocketFactory> create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory())
						.build()));
		// When gzip is false, the client neither asks for compressed bodies nor unpacks them.
		CloseableHttpClient client = gzip ? builder.build()
				: builder.disableContentCompression().build();
		try {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			// The body is read before the status check. The client is closed in finally on both
			// the return and the throw paths.
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			// Any status other than 200, including other 2xx codes, becomes an IOException
			// carrying the status and the url.
			if (status != HttpStatus.SC_OK) {
				throw new IOException("HTTP " + status + " " + url);
			}
			return body;
		} finally {
			client.close();
		}
	}

	/**
	 * 把参数编码为"&key=value"的形式,可直接接在已有的查询串之后
	 */
	public static String encodeUrl(BookParameters params) {
		StringBuilder sb = new StringBuilder();
		try {
			// Each key and value is form-encoded as UTF-8, so a space becomes '+' and '&' becomes
			// %26.
			for (int i = 0; i < params.size(); i++) {
				sb.append('&').append(URLEncoder.encode(params.getKey(i), "UTF-8"))
						.append('=')
						.append(URLEncoder.encode(params.getValue(i), "UTF-8"));
			}
		} catch (java.io.UnsupportedEncodingException e) {
		}
		return sb.toString();
	}

	/**
	 * 下载url到dirPath目录下的fileName+suffix;若是zip则解出其中的文本,保存为fileName
	 * 
	 * @return 可读的文件路径,失败返回null
	 */
	public static String downloadFileFromUrl(String dirPath, String fileName,
			String suffix, String url) {
		File dir = new File(dirPath);
		dir.mkdirs();
		File file = new File(dir, fileName + suffix);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();
			// The connection waits up to 15 s to connect and up to 30 s for each read. A timeout
			// is an IOException and leads to the null return at the end.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any status other than 200 returns null before the file is created.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				// copy closes the file stream; the input and the connection are closed here even
				// when copying fails.
				copy(in, new FileOutputStream(file));
			} finally {
				in.close();
				conn.disconnect();
			}
			// The suffix test ignores case, so .ZIP is unpacked too. Any other suffix returns the
			// downloaded file as it is.
			if (!".zip".equalsIgnoreCase(suffix)) {
				return file.getAbsolutePath();
			}
			// The text is saved under fileName without the suffix: fileName "123" with suffix
			// ".zip" downloads 123.zip, writes 123, and returns the path of 123.
			File text = new File(dir, fileName);
			ZipInputStream zin = new ZipInputStream(new java.io.FileInputStream(file));
			try {
				ZipEntry entry = zin.getNextEntry();
				// Directory entries are skipped, and only the first file entry is written; later
				// entries are ignored.
				while (entry != null && entry.isDirectory()) {
					entry = zin.getNextEntry();
				}
				// An archive with no file entry returns null, and the finally block still closes
				// the stream and deletes the archive.
				if (entry == null) {
					return null;
				}
				copy(zin, new FileOutputStream(text));
			} finally {
				zin.close();
				file.delete();
			}
			return text.getAbsolutePath();
		} catch (IOException e) {
			// On any IOException the fileName+suffix file is removed, so no partial download stays
			// behind.
			file.delete();
			return null;
		}
	}

	/**
	 * Copies in 8 KB chunks until read returns -1 and always closes out. It leaves in open for the
	 * caller to close.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			out.close();
		}
	}
}
