/*
 * Sends HTTP GET, form POST, raw-byte POST and file-download requests with Apache HttpClient,
 * building a new DefaultHttpClient for each call through getHttpClient. getHttpClient uses a proxy
 * only when both the http.proxyHost and http.proxyPort system properties are set, and setProxy
 * writes those properties before passing them to native code. Every request path treats a status
 * outside 200–299 as failure: it shuts down that client's connection manager and throws
 * IOException. On success the string and byte variants read the whole entity and return "" or an
 * empty array when there is none.
 */
package com.obdenix.dc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

    /**
     * total comes from the entity's Content-Length, which HttpClient reports as negative when the
     * server does not send it.
     */
    public interface ProgressListener {
        void update(long received, long total);
    }

    /**
     * Returns a proxy only when the host is non-empty and the port is non-zero. A host with port
     * 0, or a port with no host, means a direct connection.
     */
    public static HttpHost getProxy() {
        String hostname = HttpUtils.getProxyHost();
        int port = HttpUtils.getProxyPort();
        if (hostname.length() > 0 && port != 0) {
            return new HttpHost(hostname, port);
        }
        return null;
    }

    public static DefaultHttpClient getHttpClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpHost proxy = HttpUtils.getProxy();
        if (proxy != null) {
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }
        return client;
    }

    /**
     * On success the response is returned unread and its client is not shut down; the caller
     * consumes the entity.
     */
    private static HttpResponse respFromUrl(String url) throws IOException {
        DefaultHttpClient client = HttpUtils.getHttpClient();
        HttpGet getMethod = new HttpGet(url);
        HttpResponse resp = client.execute(getMethod);
        StatusLine status = resp.getStatusLine();
        int code = status.getStatusCode();
        if (code < 200 || code >= 300) {
            client.getConnectionManager().shutdown();
            throw new IOException("Response status is " + code + ", not correct");
        }
        return resp;
    }

    public static String stringFromUrl(String url) throws IOException {
        HttpResponse resp = HttpUtils.respFromUrl(url);
        HttpEntity entity = resp.getEntity();
        return entity == null ? "" : EntityUtils.toString(entity);
    }

    public static byte[] bytesFromUrl(String url) throws IOException {
        HttpResponse resp = HttpUtils.respFromUrl(url);
        HttpEntity entity = resp.getEntity();
        return entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
    }

    /**
     * Each map entry becomes one form field. The fixed "AHC" User-Agent is set only on this
     * form-post path.
     */
    private static HttpResponse respFromPost(String url, Map<String, String> postParams) throws IOException {
        DefaultHttpClient client = HttpUtils.getHttpClient();

        HttpPost postMethod = new HttpPost(url);

        List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>(postParams.size());
        for (Map.Entry<String, String> entry : postParams.entrySet()) {
            nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }

        postMethod.setEntity(new UrlEncodedFormEntity(nvps));
        postMethod.setHeader("User-Agent", "AHC");

        HttpResponse resp = client.execute(postMethod);
        StatusLine status = resp.getStatusLine();
        int code = status.getStatusCode();
        if (code < 200 || code >= 300) {
            client.getConnectionManager().shutdown();
            throw new IOException("Response status is " + code + ", not correct");
        }
        return resp;
    }

    public static byte[] bytesFromPost(String url, Map<String, String> postParams) throws IOException {
        HttpResponse resp = HttpUtils.respFromPost(url, postParams);
        HttpEntity entity = resp.getEntity();
        return entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
    }

    public static String stringFromPost(String url, Map<String, String> postParams) throws IOException {
        HttpResponse resp = HttpUtils.respFromPost(url, postParams);
        HttpEntity entity = resp.getEntity();
        return entity == null ? "" : EntityUtils.toString(entity);
    }

    /**
     * Sends the bytes as the body as they are, with no content type or User-Agent header set.
     */
    private static HttpResponse respFromPost(String url, byte[] content) throws IOException {
        DefaultHttpClient client = HttpUtils.getHttpClient();
        HttpPost postMethod = new HttpPost(url);
        ByteArrayEntity entity = new ByteArrayEntity(content);
        postMethod.setEntity(entity);
        HttpResponse resp = client.execute(postMethod);
        StatusLine status = resp.getStatusLine();
        int code = status.getStatusCode();
        if (code < 200 || code >= 300) {
            client.getConnectionManager().shutdown();
            throw new IOException("Response status is " + code + ", not correct");
        }
        return resp;
    }

    public static String stringFromPost(String url, byte[] content) throws IOException {
        HttpResponse resp = HttpUtils.respFromPost(url, content);
        HttpEntity entity = resp.getEntity();
        return entity == null ? "" : EntityUtils.toString(entity);
    }

    public static byte[] bytesFromPost(String url, byte[] content) throws IOException {
        HttpResponse resp = HttpUtils.respFromPost(url, content);
        HttpEntity entity = resp.getEntity();
        return entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
    }


    /**
     * Plain download with no gzip request and no progress callback.
     */
    public static long downloadFromUrl(String url, String filePath) throws IOException {
        return HttpUtils.downloadFromUrl(url, filePath, false);
    }

    public static long downloadFromUrl(String url, String filePath, ProgressListener progressListener) throws IOException {
        return HttpUtils.downloadFromUrl(url, filePath, false, progressListener);
    }

    public static long downloadFromUrl(String url, String filePath, boolean useZip) throws IOException {
        return downloadFromUrl(url, filePath, useZip, null);
    }

    /**
     * 下载文件并保存到filePath，返回响应内容的长度
     */
    public static long downloadFromUrl(String url, String filePath, boolean useZip, ProgressListener progressListener) throws IOException {
        // On a 2xx response the request continues; any other status shuts down the client's
        // connection manager and throws IOException.
        DefaultHttpClient client = HttpUtils.getHttpClient();
        HttpGet getMethod = new HttpGet(url);
        if (useZip) {
            getMethod.addHeader("Accept-Encoding", "gzip");
        }
        HttpResponse resp = client.execute(getMethod);
        StatusLine status = resp.getStatusLine();
        int code = status.getStatusCode();
        if (code < 200 || code >= 300) {
            client.getConnectionManager().shutdown();
            throw new IOException("Response status is " + code + ", not correct");
        }
        int bufsize;
        // The output file is created or truncated before any body is read, so a failure while
        // reading can leave a partial or empty file.
        FileOutputStream fout = new FileOutputStream(filePath);
        HttpEntity entity = resp.getEntity();
        boolean writeOut = false;
        // gzip is decoded only when it was requested and the server answers with Content-Encoding
        // gzip. Otherwise the plain copy below writes the body as received.
        if (useZip) {
            Header contentEncoding = resp.getFirstHeader("Content-Encoding");
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                writeOut = true;
                final InputStream instream = resp.getEntity().getContent();
                GZIPInputStream gzstream = new GZIPInputStream(instream);
                byte[] buf = new byte[4096];
                int length;
                // The gzip path stops on a read of 0 or less and reports no progress.
                while (  (length = gzstream.read(buf)) > 0) {
                    fout.write(buf, 0, length);
                }
                gzstream.close();
                instream.close();
            }
        }
        if (!writeOut) {
            InputStream is = entity.getContent();
            byte[] buf = new byte[4096];
            long progress = 0;
            while (  (bufsize = is.read(buf)) != -1) {
                fout.write(buf, 0, bufsize);
                progress += bufsize;
                if (progressListener != null) {
                    // Called after each chunk with the running byte count. For example, a
                    // 10,000-byte body read in 4096-byte chunks reports 4096, 8192 and 10000.
                    progressListener.update(progress, entity.getContentLength());
                }
            }
        }
        fout.close();
        // Returns the entity's declared Content-Length, not the bytes written. It can be negative
        // when the length is unknown, and for gzip it is the compressed size.
        return resp.getEntity().getContentLength();
    }

    public static String getProxyHost() {
        String host = System.getProperty("http.proxyHost");
        if (host == null) {
            host = "";
        }
        return host;
    }

    public static int getProxyPort() {
        int port = 0;
        // A non-numeric value makes Integer.parseInt throw NumberFormatException out of this call
        // and out of getProxy.
        String hostPort = System.getProperty("http.proxyPort");
        if (hostPort != null && hostPort.length() > 0) {
            port = Integer.parseInt(hostPort);
        }
        return port;
    }

    public static void setProxy(String host, int port) {
        // Writes the system properties first, so later getHttpClient calls in Java use the proxy
        // regardless of what the native call does.
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", String.valueOf(port));
        HttpUtils.nativeSetProxy(host, port);
    }

    public static native void nativeSetProxy(String host, int port);

}
