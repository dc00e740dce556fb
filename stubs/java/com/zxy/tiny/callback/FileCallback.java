// Stand-in for Tiny's file callback (com.zxy.tiny.callback, Sunzxyong/Tiny 1.1.0).
package com.zxy.tiny.callback;

public interface FileCallback {
    void callback(boolean isSuccess, String outfile, Throwable t);
}
