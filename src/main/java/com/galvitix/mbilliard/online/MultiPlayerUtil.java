/*
 * Helpers for online play: string encoding through StringComposer, an MD5 signature through
 * MD5HashUtil, and a form POST whose reply is parsed as JSON.
 */
package com.galvitix.mbilliard.online;

import com.galvitix.mbilliard.MD5HashUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class MultiPlayerUtil {

	public static String encodeStr(String xml) {
		// A new StringComposer is made for each call.
		return new StringComposer().encodeStr(xml);
	}

	public static String getMD5Signature(String base) {
		// The signature is the lower-case hex MD5 of base, so equal inputs give equal signatures.
		return MD5HashUtil.getMD5Hash(base);
	}

	/**
	 * Posts the parameters as a form and reads the reply as one JSON object. Any failure
	 * (connection, a status other than 200, bad JSON) throws.
	 */
	public static JSONObject getJsonData(String url, Map<String, String> params) throws Exception {
		StringBuilder body = new StringBuilder();
		// Pairs are joined as key=value with &, each side URL-encoded as UTF-8, in the map's
		// iteration order; for example a -> "x y" becomes a=x+y.
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Ten seconds each for connecting and reading; running past either throws.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			// The body is written and closed before getResponseCode, which completes the request.
			out.close();
			// Any status other than 200 throws, other 2xx codes included.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP status " + connection.getResponseCode() + " from " + url);
			}
			InputStream in = connection.getInputStream();
			try {
				// The whole reply is read as UTF-8 and has to be a single JSON object, or the
				// JSONObject constructor throws.
				return new JSONObject(IOUtils.toString(in, "UTF-8"));
			} finally {
				in.close();
			}
		} finally {
			// Runs on success and on every failure above.
			connection.disconnect();
		}
	}
}
