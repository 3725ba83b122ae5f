/*
 * Sends HTTP requests with HttpURLConnection and returns reply bodies as bytes, or saves a GET
 * reply to a file. Each call opens its own connection through OpenConnection, which chooses a
 * direct or HTTP proxy route and sets the method. The request methods then add their content type
 * and pass the connection to WriteAndReadResponse, which writes any UTF-8 body, reads the reply or
 * error body and disconnects. Parameters go in the body for FetchDataUsingHttpProtocol and in the
 * query string for SendHttpRequest.
 */
package com.talvovik.BDRHttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Map;

public class HttpCommUtil {

	public enum HttpMethodType {
		GET, POST
	}

	// Posts the parameters as a form and returns the reply body
	public byte[] FetchDataUsingHttpProtocol(String url, HttpMethodType methodType, Map<String, String> params, boolean cryptoEnabled,
			String proxyName, String proxyPort, String proxyUserName, String proxyPwd) throws Exception {
		HttpURLConnection conn = OpenConnection(GetUrl(url, cryptoEnabled), methodType, proxyName, proxyPort, proxyUserName, proxyPwd);
		// Headers must be set before WriteAndReadResponse connects, because HttpURLConnection
		// rejects request properties once connected.
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		return WriteAndReadResponse(conn, EncodeParams(params));
	}

	// Sends the request body (the parameters go in the query string) and returns the reply body
	public byte[] SendHttpRequest(String url, HttpMethodType methodType, Map<String, String> params, String requestBody, boolean cryptoEnabled,
			String proxyName, String proxyPort, String proxyUserName, String proxyPwd, String timeoutInSec) throws Exception {
		String requestUrl = GetUrl(url, cryptoEnabled);
		String query = EncodeParams(params);
		if (!query.isEmpty()) {
			requestUrl = requestUrl + (requestUrl.contains("?") ? "&" : "?") + query;
		}
		HttpURLConnection conn = OpenConnection(requestUrl, methodType, proxyName, proxyPort, proxyUserName, proxyPwd);
		if (timeoutInSec != null && !timeoutInSec.isEmpty()) {
			// Seconds to milliseconds for both connect and read: "5" gives 5000. A non-numeric
			// value throws NumberFormatException before anything is sent.
			int timeout = Integer.parseInt(timeoutInSec) * 1000;
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
		}
		conn.setRequestProperty("Content-Type", "application/json");
		return WriteAndReadResponse(conn, requestBody);
	}

	public boolean DownloadFileFromUrl(String url, String fileName) throws Exception {
		// A direct GET with the URL as given: no scheme is added, and the port "0" is never parsed
		// because the proxy name is empty.
		HttpURLConnection conn = OpenConnection(url, HttpMethodType.GET, "", "0", "", "");
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			return false;
		}
		try (InputStream in = conn.getInputStream()) {
			Files.copy(in, Paths.get(fileName), StandardCopyOption.REPLACE_EXISTING);
		}
		conn.disconnect();
		return true;
	}

	String GetUrl(String url, boolean cryptoEnabled) {
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		}
		return (cryptoEnabled ? "https://" : "http://") + url;
	}

	/**
	 * Joins UTF-8 URL-encoded key=value pairs with '&' in the map's iteration order: {partnerID:
	 * "p@x"} gives "partnerID=p%40x", and an empty map gives "".
	 */
	String EncodeParams(Map<String, String> params) {
		StringBuilder encoded = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (encoded.length() > 0) {
				encoded.append('&');
			}
			encoded.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
		}
		return encoded.toString();
	}

	HttpURLConnection OpenConnection(String url, HttpMethodType methodType, String proxyName, String proxyPort,
			String proxyUserName, String proxyPwd) throws Exception {
		HttpURLConnection conn;
		// The port is parsed only when a proxy name is given.
		if (proxyName != null && !proxyName.isEmpty()) {
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyName, Integer.parseInt(proxyPort)));
			conn = (HttpURLConnection) new URL(url).openConnection(proxy);
			if (proxyUserName != null && !proxyUserName.isEmpty()) {
				String credentials = proxyUserName + ":" + proxyPwd;
				conn.setRequestProperty("Proxy-Authorization",
						"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			}
		} else {
			conn = (HttpURLConnection) new URL(url).openConnection();
		}
		conn.setRequestMethod(methodType.name());
		return conn;
	}

	byte[] WriteAndReadResponse(HttpURLConnection conn, String requestBody) throws Exception {
		if (requestBody != null && !requestBody.isEmpty()) {
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(requestBody.getBytes(StandardCharsets.UTF_8));
			}
		}
		// getInputStream throws for status 400 and above, so the error stream supplies the
		// server's error body instead; if that stream is null, the result is an empty array.
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		if (in != null) {
			try (InputStream body = in) {
				body.transferTo(response);
			}
		}
		conn.disconnect();
		return response.toByteArray();
	}
}
