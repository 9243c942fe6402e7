/*
 * Small HTTP client bound to one base URL given at construction. get appends a query string to
 * that URL, while post sends a body to it, and both read the reply into a caller-supplied buffer
 * through procResponse. Both return -1 on any failure and leave a description in errDesc. For
 * https URLs, socketFactory is applied only when it is non-null.
 */
package org.linphone;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class VmobHttp {
private URL url;
private SSLSocketFactory socketFactory;
public String errDesc;

public VmobHttp(Context context, String urls) {
	try {
		// If the URL is malformed, url stays null, and later calls fail inside their catch blocks
		// and return -1.
		url = new URL(urls);
	} 
	catch (Exception e) {
		vmlog(e.toString());
	} 
}

public int get(String reqUrl, byte[] resp) {
	int answer = -1;  
	HttpURLConnection conn = null;
	try {
		URL url2go = url;
		if (reqUrl != null) {
			String u = String.format("%s?%s", url2go.toString(), reqUrl);
			url2go = new URL(u);
		}
		if (url2go.getProtocol().equals("https") && socketFactory != null) {
			HttpsURLConnection sconn = (HttpsURLConnection)url2go.openConnection();
			sconn.setSSLSocketFactory(socketFactory);
			conn = sconn;
		}
		else {
			conn = (HttpURLConnection)url2go.openConnection();
		}
		// get allows 3 seconds to connect, while post allows 1 second.
		conn.setConnectTimeout(3000);	  
		answer = procResponse(conn, resp);
		conn.disconnect();
	} 
	catch (Exception e) {
		errDesc = e.toString();
		if (conn != null) conn.disconnect();
		return -1;
	}
	return answer;
}

public int post(String req, byte[] resp) {
	int answer = -1;
	HttpURLConnection conn = null;
	try {
		byte[] bytes = req.getBytes();
		if (url.getProtocol().equals("https") && socketFactory != null) {
			HttpsURLConnection sconn = (HttpsURLConnection)url.openConnection();
			if (socketFactory != null)
				sconn.setSSLSocketFactory(socketFactory);
			conn = sconn;
		}
		else {
			conn = (HttpURLConnection)url.openConnection();
		}
		conn.setConnectTimeout(1000);	  
		conn.setDoOutput(true);
		// The fixed length is the byte count from getBytes in the platform charset, which must
		// match what is written.
		conn.setFixedLengthStreamingMode(bytes.length);
		OutputStream os = conn.getOutputStream();
		os.write(bytes);
		os.flush();
		answer = procResponse(conn, resp);
		conn.disconnect();
	}
	catch (Exception e) {
		errDesc = e.toString(); 
		if (conn != null) conn.disconnect();
		return -1;
	}
	return answer;
}
  
// Fills resps with the response body; returns the total body length, or -1 on a non-200 status
private int procResponse(HttpURLConnection conn, byte[] resps) throws IOException {
	int offs = 0;
	int resp = conn.getResponseCode(); 
	if (resp != 200) {
		errDesc = String.format("%d %s", resp, conn.getResponseMessage());
		offs = -1;
		}
	else { 
		if (resps != null) {
			int readed = 0;
			int clen = conn.getContentLength();
			// With a null buffer or a zero Content-Length, nothing is read and 0 is returned. An
			// unknown length (-1) still reads.
			if (clen == 0) {
				;
				}
			else {
				InputStream in = conn.getInputStream();
				int avail = resps.length;
				while (avail > 0) {
					int bytes;
					bytes = in.read(resps, offs, avail); 
					if (bytes < 0)
					break;
					avail -= bytes;
					offs += bytes;
				} 
				// Bytes beyond the buffer are read and counted but discarded, so the result can
				// exceed resps.length. For example, a 100-byte buffer and a 150-byte body store
				// 100 bytes and return 150.
				while (true) {
					readed = in.read();
					if (readed < 0)
					break;
					offs += 1; 
				} 
			} 
		} 
	} 
	return offs;
} 

private static void vmlog(String s) {
	VMLog.log(s);
}
}
