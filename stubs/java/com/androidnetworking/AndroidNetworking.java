// Stand-in for the networking library's entry point (not served on Maven Central): a GET through
// OkHttp whose answer, or error, reaches the listener on the main thread.
package com.androidnetworking;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.function.Function;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class AndroidNetworking {
    /** Used where no client is handed in, so that those requests share one pool and dispatcher. */
    private static final OkHttpClient DEFAULT_CLIENT = new OkHttpClient();

    public static GetRequest get(String url) {
        return new GetRequest(url);
    }

    public static class GetRequest {
        private final String url;
        private OkHttpClient client = DEFAULT_CLIENT;
        private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

        GetRequest(String url) {
            this.url = url;
        }

        /**
         * The tag and, below, the priority are dropped in this stub, whereas in the library a tag
         * lets queued requests be cancelled and the priority orders them.
         */
        public GetRequest setTag(Object tag) {
            return this;
        }

        public GetRequest setPriority(Priority priority) {
            return this;
        }

        public GetRequest setBitmapConfig(Bitmap.Config config) {
            bitmapConfig = config;
            return this;
        }

        public GetRequest setOkHttpClient(OkHttpClient okHttpClient) {
            client = okHttpClient;
            return this;
        }

        /**
         * Returns the same builder in this stub, whereas the library's build() gives a separate
         * request object that is then executed.
         */
        public GetRequest build() {
            return this;
        }

        public void getAsString(StringRequestListener listener) {
            fetch(body -> new String(body, StandardCharsets.UTF_8), listener::onResponse, listener::onError);
        }

        public void getAsBitmap(BitmapRequestListener listener) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = bitmapConfig;
            fetch(body -> BitmapFactory.decodeByteArray(body, 0, body.length, options),
                    listener::onResponse, listener::onError);
        }

        private <T> void fetch(Function<byte[], T> decode, Consumer<T> onResponse, Consumer<ANError> onError) {
            Handler main = new Handler(Looper.getMainLooper());
            Request request;
            try {
                request = new Request.Builder().url(url).build();
            } catch (IllegalArgumentException e) {
                main.post(() -> onError.accept(new ANError(e)));
                return;
            }
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    main.post(() -> onError.accept(new ANError(e)));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (ResponseBody body = response.body()) {
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code());
                        }
                        T result = decode.apply(body.bytes());
                        if (result == null) {
                            throw new IOException("Antwort nicht lesbar");
                        }
                        main.post(() -> onResponse.accept(result));
                    } catch (IOException e) {
                        onFailure(call, e);
                    }
                }
            });
        }
    }
}
