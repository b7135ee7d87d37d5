/*
 * Drains the shared DataQueue to the log server in batches while the device reports a network
 * connection. Each batch is wrapped as a JSON array under _batch_value, with the game key under
 * _uniq_key. It is then posted either as a plain form or, when the parameter text is long, as
 * deflated, Base64 and URL-encoded text marked by a gz header. A batch is deleted from the queue
 * only after a 2xx response; any exception ends the loop and leaves the batch queued for the next
 * run.
 */
package com.obdenix.dc;

import android.content.Context;
import android.util.Log;

import com.happyelements.gsp.android.utils.Base64;
import com.happyelements.gsp.android.utils.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * logServer 发送类，负责与LogServer 交互
 */
public class DataSender {
	private static String TAG = "DcAgent-DataSender";

	// 发送数据到服务器
	public static void sendDataToServer(Context context) {
		DataQueue dataQueue = DataQueue.getInstance(context);
		// 需要发送数据，并且网络可用
		while (dataQueue.hasData() && NetworkUtils.isConnect(context)) {
			try {
				// Records come back comma-joined, so the brackets added below make a JSON array
				// such as "[{...},{...}]".
				String sendData = dataQueue.getSendData();
				Map<String, String> params = new HashMap<String, String>();
				// 游戏的唯一keys
				params.put("_uniq_key", Config.getUniqueKey());
				// 数据
				params.put("_batch_value", "[" + sendData + "]");

				Log.d(TAG, "url=" + Config.getURL() + ",params=" + params.toString());
				// 判断发送数据是否需要压缩
				if (needDeflate(params)) {
					respFromPostDeflate(Config.getURL(), params);
				} else {
					respFromPost(Config.getURL(), params);
				}
				// 删除已经发送的成功的数据
				dataQueue.delSendData();

			} catch (Exception e) {
				Log.e(TAG, e.toString());
				// Leaving the loop here stops immediate retries against a failing server; the send
				// thread tries again on its next wake-up.
				break;
			}
		}
	}

	// 判断此数据是否是要压缩，若是返回true，否则返回false
	private static boolean needDeflate(Map<String, String> params) {
		// Measured on the Map's toString form, which includes keys and punctuation, not on the
		// bytes actually sent.
		String sendData = params.toString();
		if (sendData.length() > Config.MIN_DEFLATE_LENGTH) {
			return true;
		}
		return false;
	}

	// 普通发包
	private static void respFromPost(String suburl, Map<String, String> params)
			throws IOException {
		Log.d(TAG, "respFromPost start...");
		DefaultHttpClient httpClient = HttpUtils.getHttpClient();
		HttpPost postMethod = new HttpPost(suburl);

		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>(
				params.size());
		for (Map.Entry<String, String> entry : params.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}

		postMethod.setEntity(new UrlEncodedFormEntity(pairs));
		HttpResponse response = httpClient.execute(postMethod);
		StatusLine statusLine = response.getStatusLine();
		// The status line is read before shutdown, and each call builds and closes its own client.
		httpClient.getConnectionManager().shutdown();

		int code = statusLine.getStatusCode();

		// Any non-2xx status becomes an IOException so that the caller keeps the batch.
		if (code < 200 || code >= 300) {
			throw new IOException("Response status is " + code
					+ ", not correct");
		} else {
			// 数据发送成功
			Log.d(TAG, "respFromPost code:" + code);
		}
	}

	// 压缩并通过Base64 编码的发包方式
	private static void respFromPostDeflate(String suburl,
			Map<String, String> params) throws IOException {
		Log.d(TAG, "respFromPostDeflate start...");
		DefaultHttpClient httpClient = HttpUtils.getHttpClient();
		HttpPost postMethod = new HttpPost(suburl);
		StringBuffer sb = new StringBuffer();
		// 把params 转换成 字符串
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// Pairs are joined as key=value with '&' and no per-value encoding; the whole string
			// is encoded after compression.
			if (sb.toString().equals("")) {
				sb.append(entry.getKey() + "=" + entry.getValue());
			} else {
				sb.append("&" + entry.getKey() + "=" + entry.getValue());
			}
		}
		// Base64 output is plain ASCII, so URL-encoding it only escapes characters such as '+',
		// '/' and '='.
		String postDataEncode = URLEncoder.encode(deflateAndBase64(sb.toString()),
				"ISO-8859-1");
		StringEntity entity = new StringEntity(
				postDataEncode, "ISO-8859-1");
		postMethod.setEntity(entity);
		// Tells the server that the body is compressed.
		postMethod.setHeader("gz", "on");
		HttpResponse response = httpClient.execute(postMethod);
		StatusLine statusLine = response.getStatusLine();
		httpClient.getConnectionManager().shutdown();
		
		int code = statusLine.getStatusCode();

		if (code < 200 || code >= 300) {
			throw new IOException("Response status is " + code
					+ ", not correct");
		} else {
			// 数据发送成功
			Log.d(TAG, "respFromPostDeflate code:" + code);
		}
    }
	
	private static String deflateAndBase64(String s) throws IOException {
        // A null or empty input is returned unchanged, without compression.
        if (s == null || s.length() == 0) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeflaterOutputStream zipOut = new DeflaterOutputStream(out);
        zipOut.write(s.getBytes("utf-8"));
        // close finishes the deflate stream, so the buffer holds the complete output only after
        // it.
        zipOut.flush();
        zipOut.close();
        // Line breaks from the Base64 encoder are removed so the body is a single line.
        return Base64.encode(out.toByteArray()).replaceAll("\n", "");
    }

}
