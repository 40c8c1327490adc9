// Stand-in for the networking library's error (not served on Maven Central): toString tells the cause.
package com.androidnetworking.error;

public class ANError extends Exception {

    public ANError(Throwable cause) {
        super(cause);
    }
}
