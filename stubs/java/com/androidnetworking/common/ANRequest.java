// Stand-in for the unserved Fast Android Networking library: request builders and the request itself,
// sent with one shared OkHttp client; every callback is delivered on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.AnalyticsListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseAndJSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class ANRequest {

    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Gson GSON = new Gson();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final Request.Builder request;
    private final String method;
    private final RequestBody body;
    private AnalyticsListener analyticsListener;
    private UploadProgressListener uploadProgressListener;
    private JSONObjectRequestListener jsonListener;
    private OkHttpResponseAndJSONObjectRequestListener responseListener;
    private long bytesSent;

    ANRequest(Request.Builder request, String method, RequestBody body) {
        this.request = request;
        this.method = method;
        this.body = body;
    }

    public ANRequest setAnalyticsListener(AnalyticsListener listener) {
        analyticsListener = listener;
        return this;
    }

    public ANRequest setUploadProgressListener(UploadProgressListener listener) {
        uploadProgressListener = listener;
        return this;
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        jsonListener = listener;
        execute();
    }

    public void getAsOkHttpResponseAndJSONObject(OkHttpResponseAndJSONObjectRequestListener listener) {
        responseListener = listener;
        execute();
    }

    private void execute() {
        RequestBody sentBody = body;
        if (body != null) {
            try {
                bytesSent = Math.max(0, body.contentLength());
            } catch (IOException e) {
                bytesSent = 0;
            }
            if (uploadProgressListener != null) {
                sentBody = new CountingBody(body, uploadProgressListener);
            }
        }
        final long start = System.nanoTime();
        CLIENT.newCall(request.method(method, sentBody).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(null, null, new ANError(0, null, "connectionError", e), 0, 0);
            }

            @Override
            public void onResponse(Call call, Response response) {
                byte[] bytes;
                String text;
                try {
                    ResponseBody responseBody = response.body();
                    bytes = responseBody.bytes();
                    MediaType type = responseBody.contentType();
                    text = new String(bytes, type != null ? type.charset(UTF_8) : UTF_8);
                } catch (IOException e) {
                    deliver(null, null, new ANError(0, null, "connectionError", e), 0, 0);
                    return;
                }
                long timeTaken = (System.nanoTime() - start) / 1000000L;
                if (!response.isSuccessful()) {
                    ANError error = new ANError(response.code(), text, "responseFromServerError", null);
                    deliver(response, null, error, timeTaken, bytes.length);
                    return;
                }
                try {
                    deliver(response, new JSONObject(text), null, timeTaken, bytes.length);
                } catch (JSONException e) {
                    deliver(response, null, new ANError(0, text, "parseError", e), timeTaken, bytes.length);
                }
            }
        });
    }

    /** On the main thread: analytics first when an answer arrived, then the result listener. */
    private void deliver(final Response response, final JSONObject json, final ANError error,
                         final long timeTaken, final long bytesReceived) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (response != null && analyticsListener != null) {
                    analyticsListener.onReceived(timeTaken, bytesSent, bytesReceived, response.cacheResponse() != null);
                }
                if (error != null && jsonListener != null) {
                    jsonListener.onError(error);
                } else if (error != null) {
                    responseListener.onError(error);
                } else if (jsonListener != null) {
                    jsonListener.onResponse(json);
                } else {
                    responseListener.onResponse(response, json);
                }
            }
        });
    }

    /** Wraps a body and reports each chunk written to the network to the upload listener. */
    private static class CountingBody extends RequestBody {

        private final RequestBody delegate;
        private final UploadProgressListener listener;

        CountingBody(RequestBody delegate, UploadProgressListener listener) {
            this.delegate = delegate;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    final long uploaded = written;
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(uploaded, total);
                        }
                    });
                }
            });
            delegate.writeTo(counting);
            counting.flush();
        }
    }

    /** Builder for GET, POST, PUT and DELETE; body parameters go out as a form on POST and PUT. */
    public static class Builder {

        private final String method;
        private final Request.Builder request;
        private final FormBody.Builder form = new FormBody.Builder();

        public Builder(String method, String url) {
            this.method = method;
            request = new Request.Builder().url(url);
        }

        /** Adds one form field; a null value is left out. */
        public Builder addBodyParameter(String key, String value) {
            if (value != null) {
                form.add(key, value);
            }
            return this;
        }

        /** Adds each primitive field of the object (as Gson sees it) as a form field. */
        public Builder addBodyParameter(Object object) {
            JsonElement tree = GSON.toJsonTree(object);
            if (tree.isJsonObject()) {
                for (Map.Entry<String, JsonElement> field : tree.getAsJsonObject().entrySet()) {
                    if (field.getValue().isJsonPrimitive()) {
                        form.add(field.getKey(), field.getValue().getAsString());
                    }
                }
            }
            return this;
        }

        public Builder addHeaders(String name, String value) {
            request.addHeader(name, value);
            return this;
        }

        public Builder setTag(Object tag) {
            request.tag(tag);
            return this;
        }

        /** Accepted for the API shape: OkHttp's dispatcher runs requests in arrival order. */
        public Builder setPriority(Priority priority) {
            return this;
        }

        public Builder doNotCacheResponse() {
            // The library's doNotCacheResponse sends a no-store cache control, while this stub
            // forces a network fetch, which bypasses a cached answer but does not forbid storing
            // the new one.
            request.cacheControl(CacheControl.FORCE_NETWORK);
            return this;
        }

        public ANRequest build() {
            boolean hasBody = "POST".equals(method) || "PUT".equals(method);
            return new ANRequest(request, method, hasBody ? form.build() : null);
        }
    }

    /** Builder for a multipart/form-data POST with text fields and files. */
    public static class MultiPartBuilder {

        private final Request.Builder request;
        private final MultipartBody.Builder parts = new MultipartBody.Builder().setType(MultipartBody.FORM);

        public MultiPartBuilder(String url) {
            request = new Request.Builder().url(url);
        }

        public MultiPartBuilder addHeaders(String name, String value) {
            request.addHeader(name, value);
            return this;
        }

        /** Adds one text part; a null value is left out. */
        public MultiPartBuilder addMultipartParameter(String key, String value) {
            if (value != null) {
                parts.addFormDataPart(key, value);
            }
            return this;
        }

        public MultiPartBuilder addMultipartFile(String key, File file) {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
            parts.addFormDataPart(key, file.getName(), RequestBody.create(mediaType, file));
            return this;
        }

        public MultiPartBuilder setTag(Object tag) {
            request.tag(tag);
            return this;
        }

        /** Accepted for the API shape: OkHttp's dispatcher runs requests in arrival order. */
        public MultiPartBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(request, "POST", parts.build());
        }
    }
}
