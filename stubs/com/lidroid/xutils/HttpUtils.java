// Replacement for xUtils 2's HttpUtils (not served by any registry): real HTTP over HttpURLConnection on a background thread, callbacks on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    private static final int DEFAULT_TIMEOUT = 15 * 1000;

    private final int timeout;

    public HttpUtils() {
        this(DEFAULT_TIMEOUT);
    }

    public HttpUtils(int connTimeout) {
        this.timeout = connTimeout;
    }

    /** No cache is kept, so there is nothing to expire. */
    public HttpUtils configDefaultHttpCacheExpiry(long expiry) {
        return this;
    }

    public void send(HttpRequest.HttpMethod method, String url, RequestCallBack<String> callBack) {
        send(method, url, null, callBack);
    }

    /**
     * Returns nothing, so a running request cannot be cancelled, whereas xUtils returns a handler
     * for that.
     */
    public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
                     final RequestCallBack<String> callBack) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Each call starts its own thread, with no limit on how many run at once, unlike xUtils,
        // which queues requests on a shared thread pool.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    String query = "";
                    if (params != null) {
                        query = params.getQueryString();
                        if (method == HttpRequest.HttpMethod.GET) {
                            String body = params.getBodyString();
                            query = query.length() == 0 ? body : (body.length() == 0 ? query : query + "&" + body);
                        }
                    }
                    String target = url;
                    if (query.length() > 0) {
                        target += (url.indexOf('?') < 0 ? "?" : "&") + query;
                    }
                    conn = open(target);
                    conn.setRequestMethod(method.name());
                    if (method == HttpRequest.HttpMethod.POST) {
                        conn.setDoOutput(true);
                        OutputStream out;
                        if (params != null && params.hasFile()) {
                            String boundary = "----xutils" + System.currentTimeMillis();
                            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                            out = conn.getOutputStream();
                            params.writeMultipart(out, boundary);
                        } else {
                            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                            out = conn.getOutputStream();
                            out.write((params == null ? "" : params.getBodyString()).getBytes("UTF-8"));
                        }
                        out.close();
                    }
                    checkStatus(conn);
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                    in.close();
                    final String result = new String(bytes.toByteArray(), "UTF-8");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(new ResponseInfo<String>(result));
                        }
                    });
                } catch (HttpException e) {
                    failure(handler, callBack, e);
                } catch (IOException e) {
                    failure(handler, callBack, new HttpException(e));
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    public void download(final String url, final String target, final RequestCallBack<File> callBack) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = open(url);
                    conn.setRequestMethod("GET");
                    checkStatus(conn);
                    final long total = conn.getContentLength();
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(target);
                    try {
                        byte[] buffer = new byte[8192];
                        long current = 0;
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            current += n;
                            final long loaded = current;
                            // A progress callback is posted for every buffer read, while xUtils
                            // spaces its onLoading calls by the callback's rate.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callBack.onLoading(total, loaded, false);
                                }
                            });
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(new ResponseInfo<File>(new File(target)));
                        }
                    });
                } catch (HttpException e) {
                    failure(handler, callBack, e);
                } catch (IOException e) {
                    failure(handler, callBack, new HttpException(e));
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setUseCaches(false);
        return conn;
    }

    private static void checkStatus(HttpURLConnection conn) throws IOException, HttpException {
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            throw new HttpException(code + " " + conn.getResponseMessage());
        }
    }

    private static void failure(Handler handler, final RequestCallBack<?> callBack, final HttpException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(e, e.getMessage());
            }
        });
    }
}
