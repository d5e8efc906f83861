/*
 * Holds the outcome of one HTTP exchange and delivers it. KGHttp sets the request first, then the
 * code, message and connection, and finally calls finish, which fires onResponse for code 200, or
 * resends the request and calls onError once no retries are left. The body is read from the
 * connection once and kept both as raw bytes and as a UTF-8 string. It is read at once in
 * setConnection unless the callback is meant for the worker thread; in that case string,
 * toByteArray and getOutputStream read it on first use. Reading the body disconnects the
 * connection.
 */
package com.lorlabex.tools.http;

import android.text.TextUtils;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * 网络请求返回结果
 * */
public class KGResponse {
    private HttpURLConnection connection;
    private int code = -1; //200:ok -2:exception other:网络错误
    private String message;
    private KGRequest request;
    private String streamToString; //网络返回的body,异步线程转String
    private byte[] bytes; //网络返回的body,原样

    KGResponse() {
    }

    void setCode(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    void setMessage(String message) {
        this.message = message;
    }

    public String message() {
        return message;
    }

    void setConnection(HttpURLConnection connection) {
        this.connection = connection;
        // request must be set first, because its isOnWorkThread flag is read here; when the flag
        // is false the body is read now, before finish posts the callback to the UI thread and
        // disconnects.
        if (request.isOnWorkThread) {
            return;
        }
        streamToString = getStringFromConnection(connection);
    }

    private String getStringFromConnection(HttpURLConnection connection) {
        ByteArrayOutputStream outputStream = toByteArrayOutputStream(connection);
        if (outputStream == null) {
            return null;
        }
        // bytes is filled before the UTF-8 conversion, so toByteArray still has data if that
        // conversion fails.
        bytes = outputStream.toByteArray();
        try {
            return outputStream.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            KGLog.e("[sdk-log]", "[KGResponse|getStringFromConnection]==> outputStream to string failed", e);
        } finally {
            KGTools.closeIO(outputStream);
        }
        return null;
    }
    private ByteArrayOutputStream toByteArrayOutputStream(HttpURLConnection connection) {

        // A null stream, as for an error status, means no body, and bytes and the string stay
        // null.
        InputStream inputStream = KGHttp.unzipInputStream(connection);
        if (inputStream == null) {
            return null;
        }
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            int bytesLength;
            byte[] buffer = new byte[1024];
            while ((bytesLength = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesLength);
            }
            outputStream.flush();
        } catch (Exception e) {
            KGLog.w("[sdk-log-http]", "[KGResponse|toByteArrayOutputStream]==> to ByteArrayOutputStream failed:", e);
            // A body cut short is no body: the request ends as an error (-2).
            code = -2;
            message = e.getLocalizedMessage();
            outputStream = null;
        } finally {
            // Disconnect happens before the input stream is closed.
            disconnect();
        }
        KGTools.closeIO(inputStream);
        return outputStream;
    }

    /**
     * Gives an empty array rather than null when no body could be read.
     */
    public byte[] toByteArray() {
        // Lazy read for responses delivered on the worker thread; the body's bytes are kept as
        // they came.
        if (streamToString == null) {
            streamToString = getStringFromConnection(connection);
        }
        return bytes != null ? bytes : new byte[0];
    }

    /**
     * Returns a new stream holding a copy of the body bytes, or null when the body could not be
     * read.
     */
    public ByteArrayOutputStream getOutputStream() {
        if (streamToString == null) {
            streamToString = getStringFromConnection(connection);
        }
        if (streamToString == null) {
            return null;
        }
        ByteArrayOutputStream os = null;
        try {
            os = new ByteArrayOutputStream();
            os.write(bytes);
            os.flush();
        } catch (IOException e) {
            KGLog.e("[sdk-log]", "[KGResponse|getOutputStream]", e);
        }
        return os;
    }

    /**
     * Returns the connection's own stream, not unwrapped from gzip. It works only while the
     * connection is still held, that is, inside a worker-thread callback before any body read.
     */
    public InputStream getInputStream() {
        if (connection == null) {
            throw new NullPointerException("Connection is null, this method must be set to 'KGRequest.backOnThread' to be used");
        }
        try {
            return connection.getInputStream();
        } catch (IOException e) {
            KGLog.w("[sdk-log]", "[KGResponse|getInputStream]==> get inputStream failed");
        }
        return null;
    }

    void setRequest(KGRequest request) {
        this.request = request;
    }

    public KGRequest request() {
        return request;
    }

    /**
     * The string is null when the body could not be read, and each call then tries the read again;
     * once disconnected, that try ends in unzipInputStream returning null.
     */
    public String string() {
        if (streamToString == null) {
            streamToString = getStringFromConnection(connection);
        }
        return streamToString;
    }

    public JSONObject toJSONObject() {
        return JsonUtil.buildJSONObject(string());
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("url--> ").append(request.url).append(' ');

        // A non-200 code or an empty body prints the code and message as a small JSON-like object,
        // and otherwise prints the body text; string() may cause the body to be read here.
        if (code != HttpURLConnection.HTTP_OK || TextUtils.isEmpty(string())) {
            return builder.append("KGResponse:").append("{\"code\":")
                    .append(code)
                    .append(",\"message\":\"")
                    .append(message).append("\"}")
                    .toString();
        }
        return builder.append("KGResponse:").append(string()).toString();
    }

    /**
     * Runs once for each attempt, after the sender has set the code; a null request makes it do
     * nothing, not even disconnect.
     */
    void finish() {
        if (request == null) return;

        if (code == HttpURLConnection.HTTP_OK) {
            if (request.callback != null) {
                // On the worker thread the callback runs before the disconnect below, so it can
                // still read the body or use getInputStream; otherwise it is posted to the UI
                // thread, and the body was already read in setConnection.
                if (request.isOnWorkThread) {
                    request.callback.onResponse(this);
                } else {
                    ThreadUtil.runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            request.callback.onResponse(KGResponse.this);
                        }
                    });
                }
            }
        } else {
            // Each failure uses up one retry: with maxRetryCount 2, a request that fails every
            // time is sent three times, and onError fires only after the third failure.
            if (request.maxRetryCount > 0) {
                request.maxRetryCount -= 1;
                code = -1;
                message = null;
                streamToString = null;
                bytes = null;
                KGLog.i("[sdk-log-http]", "[KGResponse|finish]==> retryCount = ", request.maxRetryCount);
                // A positive retryInterval delays the resend through ThreadUtil.runOnUI with that
                // value; the resend itself still goes through add, on a new worker thread with a
                // new KGResponse.
                if (request.retryInterval > 0) {
                    ThreadUtil.runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            KGHttp.add(request);
                        }
                    }, request.retryInterval);
                } else {
                    KGHttp.add(request);
                }
            } else if (request.callback != null) {
                if (request.isOnWorkThread) {
                    request.callback.onError(this);
                } else {
                    ThreadUtil.runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            request.callback.onError(KGResponse.this);
                        }
                    });
                }
            }
        }
        // Releases the connection whatever the outcome, unless a body read already did so.
        disconnect();
    }

    /**
     * Clearing the field turns later calls into no-ops and makes getInputStream throw.
     */
    private void disconnect() {
        if (connection == null) {
            return;
        }
        connection.disconnect();
        connection = null;
    }
}
