/*
 * Posts named parameters to one fixed URL as a UTF-8 form and parses the reply as a JSON object.
 * Callers put parameters, call post, then read getResponse; the parameters stay in one JSONObject
 * across posts. The URL scheme picks the client: a plain one with timeouts for http, or one whose
 * https sockets come from TlsSocketFactory.
 */
package com.pribetro.tomatobrowser.net;

import android.text.TextUtils;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonPostClient {

	private String url;
	private HttpClient client;
	private JSONObject params = new JSONObject();
	private JSONObject response = null;
	private boolean failed = false;

	public JsonPostClient(String url) {
		if (TextUtils.isEmpty(url) || (!url.startsWith("https://") && !url.startsWith("http://"))) {
			throw new IllegalArgumentException();
		}
		this.url = url;

		if (this.url.startsWith("http://")) {
			client = createPlainClient();
		} else {
			client = createSslClient();
		}
	}

	private HttpClient createPlainClient() {
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpProtocolParams.setUseExpectContinue(httpParams, false);
		// Both values are in milliseconds, so each limit is 30 seconds.
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000); // 设置连接超时
		HttpConnectionParams.setSoTimeout(httpParams, 30000); // 设置 socket 超时
		return new DefaultHttpClient(httpParams);

	}

	private HttpClient createSslClient() {
		HttpClient httpClient;
		try {
			// An empty keystore of the default type; it goes only to the superclass constructor,
			// while the sockets themselves come from TlsSocketFactory's own context.
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			SSLSocketFactory sf = new TlsSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			// The thread-safe manager lets one client be used from several threads.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			httpClient = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// Any failure while building the TLS setup, such as TLS being unavailable, falls back
			// to the client built for http URLs.
			httpClient = createPlainClient();
		}
		return httpClient;
	}

	public void post() {
		try {
			HttpPost request = new HttpPost(url);
			// Each stored key becomes one form field with its value as a string; after put("u",
			// "a") and put("token", "t") the body is u=a&token=t, in the JSONObject's key order.
			List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
			Iterator<String> iterator = params.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				nvps.add(new BasicNameValuePair(key, params.getString(key)));
			}

			request.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity, HTTP.UTF_8);
			this.response = new JSONObject(str);

		} catch (JSONException e) {
			e.printStackTrace();
			this.failed = true;
			this.response = null;
		} catch (Exception e) {
			e.printStackTrace();
			this.failed = true;
			this.response = null;
		}
	}

	/**
	 * If JSONObject rejects the pair, such as a null key, the error is printed and the parameter
	 * is left out; an existing key gets its value replaced.
	 */
	public void put(String key, Object value) {
		try {
			params.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null until a post succeeds, and null again after a failed post or a reply that is not JSON.
	 */
	public JSONObject getResponse() {
		return response;
	}
}
