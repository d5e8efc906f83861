/*
 * Sends HTTP requests over HttpURLConnection and hands each result to a KGResponse. add does the
 * work on a thread started by ThreadUtil, and addToCurrentThread does it on the caller's thread.
 * Both build the request and pass it to handleRequest, which picks a sender from the method and
 * the body's content type: a JSON body, a URL-encoded form, a multipart form with one file, or a
 * GET with a query string. Each sender sets the code and message and attaches the connection, or
 * stores -2 with the exception text; in its finally block it then calls finish on the response,
 * which fires the callback or a retry. Body params and headers are passed as flat key,value lists.
 */
package com.lorlabex.tools.http;

import android.text.TextUtils;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.ThreadUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * HTTP请求,基于{@link HttpURLConnection}
 * */
public final class KGHttp {
    public static final String TAG = "[sdk-log-http]";
    public static final String UTF_8 = "UTF-8";

    /**
     * Encodes value as UTF-8 for use in a URL, so a space becomes '+' and '&' becomes %26; if that
     * throws, it falls back to the one-argument form, which uses the platform default charset.
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, UTF_8);
        } catch (Exception e) {
            return URLEncoder.encode(value);
        }
    }

    /**
     * 获取url中key的value,若没有,返回空字符串
     */
    public static String getQueryParameter(String url, String key) {
        // A null or empty url or key gives "" rather than throwing.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(key)) return "";

        // Only the first '?' counts, and a url without one has no parameters.
        int questionMaskIndex = url.indexOf("?");
        if (questionMaskIndex < 0) {
            return "";
        }
        // Finds key as a whole parameter name, right after the '?' or an '&'; the path and "uid=5"
        // do not match "id".
        int keyIndex = url.startsWith(key + "=", questionMaskIndex + 1)
                ? questionMaskIndex : url.indexOf("&" + key + "=", questionMaskIndex);
        if (keyIndex < 0) {
            return "";
        }
        // The character after key is '='; for "a?k=v&x=1" and key "k", reading starts at index 4
        // and yields "v".
        keyIndex = keyIndex + 1 + key.length();

        int length = url.length();
        //跳过key后面的'='
        if (keyIndex + 1 >= length) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // Copies characters up to the next '&' or the end of the url, raw and not decoded, so a
        // '#' fragment stays part of the last value.
        for (int i = keyIndex + 1; i < length; i++) {
            char c = url.charAt(i);
            if (c == '&') {
                break;
            }
            builder.append(c);
        }
        return builder.toString();
    }

    /**
     * 获取url中key的value,转译结果
     * @see KGHttp#getQueryParameter(String, String)
     */
    public static String getDecodeParameter(String url, String key) {
        // An empty raw value skips decoding and falls through to "", as does a malformed escape.
        try {
            String value = getQueryParameter(url, key);
            if (!TextUtils.isEmpty(value)) {
                // Decoding turns '+' into a space and %XX escapes into UTF-8 characters, e.g.
                // "a+b%26c" becomes "a b&c".
                return URLDecoder.decode(value, UTF_8);
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            KGLog.w(TAG, "[KGHttp|getDecodeParameter]==> url: " + url + " & key=" + key, e);
        }
        return "";
    }

    /**
     * 在子线程中发起HTTP请求
     */
    public static void add(final KGRequest request) {
        // build also runs on the worker thread, and add returns at once, so the result arrives
        // only through the request's callback.
        ThreadUtil.start(new Runnable() {
            @Override
            public void run() {
                handleRequest(request.build());
            }
        });
    }

    /**
     * 在当前线程中发起HTTP请求
     */
    static void addToCurrentThread(KGRequest request) {
        // Blocks until the exchange and finish are done; any retry that finish starts still goes
        // through add on another thread.
        handleRequest(request.build());
    }

    /**
     * A method other than POST or GET, or a POST whose content type matches none of the three
     * strings, falls through with no response, so no callback fires.
     */
    private static void handleRequest(KGRequest request) {
        if ("POST".equals(request.requestMethod)) {
            final String contentType = request.requestBody.contentType;

            // These strings must match exactly the values KGRequestBody.build assigns, so the body
            // has to be built before this point.
            if ("application/json; charset=UTF-8".equals(contentType)) {
                //JSON请求
                doRequestJson(request);
            } else if ("application/x-www-form-urlencoded; charset=UTF-8".equals(contentType)) {
                //普通的FORM表单请求
                doRequestKeyAndValue(request);
            } else if ("multipart/form-data".equals(contentType)) {
                //FORM上传文件请求
                doPostKeyValueAndFiles(request);
            }
        } else if ("GET".equals(request.requestMethod)) {
            doGet(request.build());
        }
    }

    /**
     * Posts the params as an application/x-www-form-urlencoded body; e.g. params [name, "a b", k,
     * "&"] are written as "name=a+b&k=%26".
     */
    private static void doRequestKeyAndValue(KGRequest request) {
        KGResponse response = new KGResponse();
        response.setRequest(request);

        HttpURLConnection connection = null;
        OutputStream outputStream = null;
        DataOutputStream dataOutputStream = null;

        try {
            URL url = new URL(request.url);
            connection = (HttpURLConnection) url.openConnection();
            // request.timeout is used for both the connect and the read limit, in milliseconds as
            // HttpURLConnection expects; 0 means no limit.
            connection.setReadTimeout(request.timeout);
            connection.setConnectTimeout(request.timeout);
            connection.setRequestMethod(request.requestMethod);
            connection.setRequestProperty("Charset", UTF_8);
            // Asking for gzip lets the server compress the body; unzipInputStream unwraps it based
            // on the Content-Encoding header.
            connection.setRequestProperty("accept-encoding", "gzip");
            connection.setRequestProperty("connection", "keep-alive");
            connection.setDoInput(true);
            // doOutput has to be true before getOutputStream below, or that call throws.
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", request.requestBody.contentType);
            connection.setInstanceFollowRedirects(true);
            // Custom headers are applied after the defaults, so one with the same name, such as
            // Content-Type, replaces the default value.
            addHeaders(connection, request.headers);
            outputStream = connection.getOutputStream();
            dataOutputStream = new DataOutputStream(outputStream);
            ArrayList<String> params = request.requestBody.params;

            if (params != null && !params.isEmpty()) {
                StringBuilder builder = new StringBuilder(512);
                StringBuilder urlParamsLog = new StringBuilder(512);
                urlParamsLog.append("[KGHttp|doRequestKeyAndValue]==> url:\n").append(request.url).append("\nparams:\n");
                // Params are stored flat as key,value pairs; an odd-length list would throw
                // IndexOutOfBounds and end as code -2. Keys and values are both encoded.
                for (int i = 0; i < params.size(); i += 2) {
                    String key = URLEncoder.encode(params.get(i), UTF_8);
                    String value = URLEncoder.encode(params.get(i + 1), UTF_8);
                    builder.append(key).append('=').append(value).append('&');
                    urlParamsLog.append(key).append('=').append(value).append('\n');
                }
                // Removes the '&' left after the last pair.
                builder.setLength(builder.length() - 1);
                KGLog.d(TAG, urlParamsLog.toString());
                // writeBytes keeps only the low byte of each char; this is safe because URLEncoder
                // output is ASCII.
                dataOutputStream.writeBytes(builder.toString());
                dataOutputStream.flush();
            } else {
                KGLog.d(TAG, "[KGHttp|doRequestKeyAndValue]==> params is null & url:\n" + request.url);
            }
            // finish counts only 200 as success, so any other status, such as 201 or 204, goes to
            // the retry or error path.
            response.setCode(connection.getResponseCode());
            response.setMessage(connection.getResponseMessage());
            // Attaching the connection is also what reads the body, unless the callback is meant
            // for the worker thread; see KGResponse.setConnection.
            response.setConnection(connection);
        } catch (Exception e) {
            // -2 covers every exception, from a malformed url to a timeout, and finish treats it
            // like any other failure.
            response.setCode(-2);
            response.setMessage(e.getLocalizedMessage());
        } finally {
            // The streams are closed before finish, while the connection itself is left for the
            // response to read and disconnect.
            KGTools.closeIO(dataOutputStream, outputStream);
            response.finish();
        }
    }

    private static void doPostKeyValueAndFiles(KGRequest request) {
        // A random UUID of 36 characters separates the parts; it is also sent in the Content-Type
        // header so the server can split the body.
        String boundary = UUID.randomUUID().toString(); //分隔符

        KGResponse response = new KGResponse();
        response.setRequest(request);
        HttpURLConnection connection = null;
        OutputStream outputStream = null;
        DataOutputStream dataOutputStream = null;
        FileInputStream fileInputStream = null;
        try {
            URL url = new URL(request.url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(request.timeout);
            connection.setConnectTimeout(request.timeout);
            connection.setRequestMethod(request.requestMethod);
            connection.setRequestProperty("Charset", UTF_8);
            connection.setRequestProperty("connection", "keep-alive");
            // Gives "multipart/form-data;boundary=" followed by the UUID.
            connection.setRequestProperty("Content-Type", request.requestBody.contentType + ";boundary=" + boundary);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("accept-encoding", "gzip");
            // Chunked mode with 50 << 10 = 51200-byte chunks sends the body as it is written, so a
            // large file needs no Content-Length and is not held in memory.
            connection.setChunkedStreamingMode(50 << 10);
            connection.setInstanceFollowRedirects(true);
            addHeaders(connection, request.headers);
            outputStream = connection.getOutputStream();
            dataOutputStream = new DataOutputStream(outputStream);

            StringBuilder requestParams = new StringBuilder(1024);
            // The body begins with a CRLF before the first boundary line.
            requestParams.append("\r\n");
            ArrayList<String> params = request.requestBody.params;

            if (params != null && !params.isEmpty()) {
                final int size = params.size();
                StringBuilder urlParamsLog = new StringBuilder(1024);
                urlParamsLog.append("[KGHttp|doPostKeyValueAndFiles]==> url:\n").append(request.url).append("\nparams:\n");
                // Each key,value pair becomes one text/plain part, and keys and values are written
                // as they are, not URL-encoded.
                for (int i = 0; i < size; i += 2) {
                    String key = params.get(i);
                    String value = params.get(i + 1);
                    //--boundary\r\n
                    //Content-Disposition: form-data; name=\"keyName\"\r\n
                    //Content-Type: text/plain; charset=utf-8\r\n
                    //Content-Transfer-Encoding: 8bit\r\n
                    //\r\n
                    //valueValueValue\r\n
                    requestParams.append("--").append(boundary).append("\r\n");
                    requestParams.append("Content-Disposition: form-data; name=\"").append(key).append('"').append("\r\n");
                    requestParams.append("Content-Type: text/plain; charset=").append(UTF_8).append("\r\n");
                    requestParams.append("Content-Transfer-Encoding: 8bit").append("\r\n");
                    requestParams.append("\r\n").append(value).append("\r\n");
                    urlParamsLog.append(key).append('=').append(value).append('\n');
                }
                KGLog.d(TAG, urlParamsLog.toString());
            } else {
                KGLog.i(TAG, "[KGHttp|doPostKeyValueAndFiles]==> params is null & url:\n", request.url);
            }

            //--boundary\r\n
            //Content-Disposition: form-data; name=\"file_key\"; filename=\"file.name\"\r\n
            //Content-Type: application/octet-stream; charset=utf-8\r\n
            //\r\n
            // .... msg
            //\r\n
            //--boundary--\r\n
            String fileKey = (String) request.requestBody.fileParams.get(0);
            // Only the first fileKey,file pair in fileParams is read; a missing list or a key that
            // is not a String ends in the catch with code -2.
            File file = (File) request.requestBody.fileParams.get(1);
            requestParams.append("--").append(boundary).append("\r\n");
            requestParams.append("Content-Disposition: form-data; name=\"").append(fileKey).append('"');
            requestParams.append("; filename=\"").append(file.getName()).append('"').append("\r\n");
            requestParams.append("Content-Type: application/octet-stream; charset=").append(UTF_8);
            requestParams.append("\r\n");
            requestParams.append("\r\n");
            // getBytes() with no argument uses the platform default charset for the headers and
            // text parts, while the form and JSON senders use UTF-8.
            dataOutputStream.write(requestParams.toString().getBytes());
            // The file is copied in 1024-byte blocks straight into the chunked stream; a missing
            // file throws here and the request ends as -2.
            fileInputStream = new FileInputStream(file);
            byte[] bytes = new byte[1024];
            int byteLength;
            while ((byteLength = fileInputStream.read(bytes)) != -1) {
                dataOutputStream.write(bytes, 0, byteLength);
            }
            dataOutputStream.write("\r\n".getBytes());
            //--boundary--\r\n
            String endData = "--" + boundary + "--\r\n";
            dataOutputStream.write(endData.getBytes());
            dataOutputStream.flush();
            response.setCode(connection.getResponseCode());
            response.setMessage(connection.getResponseMessage());
            response.setConnection(connection);
        } catch (Exception e) {
            response.setCode(-2);
            response.setMessage(e.getLocalizedMessage());
        } finally {
            // The file stream is closed along with the output streams, whether or not the upload
            // succeeded.
            KGTools.closeIO(dataOutputStream, outputStream, fileInputStream);
            response.finish();
        }
    }

    /**
     * Posts request.requestBody.json as the body; the log builder is sized from both strings'
     * lengths plus 64 so that it rarely grows.
     */
    private static void doRequestJson(KGRequest request) {
        KGLog.d(TAG, new StringBuilder(
                64 + StrUtil.length(request.url) + StrUtil.length(request.requestBody.json))
                .append("[KGHttp|doRequestJson]==> ")
                .append("url:\n")
                .append(request.url)
                .append("\nparams:\n")
                .append(request.requestBody.json)
                .toString());

        KGResponse response = new KGResponse();
        response.setRequest(request);
        HttpURLConnection connection = null;
        OutputStream os = null;
        try {
            URL url = new URL(request.url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(request.timeout);
            connection.setConnectTimeout(request.timeout);
            connection.setRequestMethod(request.requestMethod);
            connection.setRequestProperty("Charset", UTF_8);
            connection.setRequestProperty("accept-encoding", "gzip");
            connection.setRequestProperty("connection", "keep-alive");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", request.requestBody.contentType);
            connection.setInstanceFollowRedirects(true);
            addHeaders(connection, request.headers);
            os = connection.getOutputStream();
            String json = request.requestBody.json;
            if (TextUtils.isEmpty(json)) {
                KGLog.d(TAG, "[KGHttp|doRequestKeyAndValue]==> json is null & url:\n" + request.url);
                os.write(new byte[0]);
            } else {
                // The JSON goes out as UTF-8 bytes, matching the charset in the Content-Type.
                os.write(json.getBytes(UTF_8));
            }
            os.flush();
            response.setCode(connection.getResponseCode());
            response.setMessage(connection.getResponseMessage());
            response.setConnection(connection);
        } catch (Exception e) {
            response.setCode(-2);
            response.setMessage(e.getLocalizedMessage());
        } finally {
            // Only the output stream is closed here; the connection stays open for the response to
            // read.
            KGTools.closeIO(os);
            response.finish();
        }
    }

    private static void doGet(KGRequest request) {
        KGResponse response = new KGResponse();
        response.setRequest(request);
        try {
            StringBuilder builder = new StringBuilder(request.url);
            ArrayList<String> params = request.requestBody.params;
            if (params != null && !params.isEmpty()) {
                builder.append("?");
                for (int i = 0; i < params.size(); i += 2) {
                    if (request.isUseEncode) {
                        builder.append(params.get(i))
                                .append('=')
                                .append(URLEncoder.encode(params.get(i + 1), UTF_8))
                                .append('&');
                    } else {
                        builder.append(params.get(i))
                                .append('=')
                                .append(params.get(i + 1))
                                .append('&');
                    }
                }
                // Removes the '&' left after the last pair.
                builder.setLength(builder.length() - 1);
            }

            String urlString = builder.toString();
            KGLog.d("[sdk-log-http|KGHttp|doGet]", urlString);
            URL url = new URL(urlString);
            // doOutput is not set, so no body is sent; getResponseCode below opens the connection
            // and sends the request.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(request.requestMethod);
            connection.setConnectTimeout(request.timeout);
            connection.setReadTimeout(request.timeout);
            connection.setRequestProperty("Charset", UTF_8);
            connection.setUseCaches(false);
            connection.setRequestProperty("accept-encoding", "gzip");
            connection.setInstanceFollowRedirects(true);
            addHeaders(connection, request.headers);
            response.setCode(connection.getResponseCode());
            response.setMessage(connection.getResponseMessage());
            response.setConnection(connection);
        } catch (Exception e) {
            response.setCode(-2);
            response.setMessage(e.getLocalizedMessage());
        } finally {
            response.finish();
        }
    }

    /**
     * Returns the body stream, wrapped in GZIPInputStream when Content-Encoding is gzip in any
     * letter case. getInputStream throws for error statuses such as 404, and also for a null
     * connection, and null is then returned. If the gzip header cannot be read, the plain stream
     * is returned instead.
     */
    static InputStream unzipInputStream(HttpURLConnection connection) {
        InputStream inputStream;
        try {
            inputStream = connection.getInputStream();
        } catch (Exception e) {
            KGLog.d(TAG, "[KGHttp | unzipInputStream] ==> get input stream failed:", e);
            return null;
        }
        String encoding = connection.getContentEncoding();
        if (encoding != null && encoding.toLowerCase().equals("gzip")) {
            KGLog.v(TAG, "[KGHttp | unzipInputStream] ==> need unzip InputStream");
            try {
                inputStream = new GZIPInputStream(inputStream);
            } catch (Exception e) {
                KGLog.d(TAG, "[KGHttp | unzipInputStream] ==> unzip input stream failed:", e);
            }
        }
        return inputStream;
    }

    /**
     * Headers are a flat key,value list like the body params; setRequestProperty replaces an
     * earlier value for the same name, so when a name repeats the last pair wins.
     */
    private static void addHeaders(HttpURLConnection connection, ArrayList<String> params) {
        if (params != null && !params.isEmpty()) {
            for (int i = 0; i < params.size(); i += 2) {
                connection.setRequestProperty(params.get(i), params.get(i + 1));
            }
        }
    }
}
