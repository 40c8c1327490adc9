// Stand-in for the networking library's bitmap callback (not served on Maven Central).
package com.androidnetworking.interfaces;

import android.graphics.Bitmap;

import com.androidnetworking.error.ANError;

public interface BitmapRequestListener {
    void onResponse(Bitmap response);

    void onError(ANError anError);
}
