// Stand-in for Tiny (com.zxy.tiny, Sunzxyong/Tiny 1.1.0, not on any reachable registry; its core is
// native): compresses a file or bitmap to a JPEG file with Bitmap.compress on a worker thread and
// reports the output path on the main thread.
package com.zxy.tiny;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.zxy.tiny.callback.FileCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Tiny {

    private static final int QUALITY = 76;
    private static final Tiny INSTANCE = new Tiny();

    public static Tiny getInstance() {
        return INSTANCE;
    }

    public FileJob source(String path) {
        return new FileJob(path, null);
    }

    public FileJob source(Bitmap bitmap) {
        return new FileJob(null, bitmap);
    }

    public static class FileCompressOptions {
        /** The output file, or a directory for a new .jpg; null: a new .jpg in the cache dir. */
        public String outfile;
        /** With a file source: write over the source. */
        public boolean overrideSource;
    }

    public static final class FileJob {
        private final String path;
        private final Bitmap bitmap;
        private FileCompressOptions options = new FileCompressOptions();

        FileJob(String path, Bitmap bitmap) {
            this.path = path;
            this.bitmap = bitmap;
        }

        public FileJob asFile() {
            return this;
        }

        public FileJob withOptions(FileCompressOptions options) {
            this.options = options;
            return this;
        }

        public void compress(final FileCallback callback) {
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String outfile = null;
                    Throwable error = null;
                    try {
                        outfile = write();
                    } catch (Throwable t) {
                        error = t;
                    }
                    final String out = outfile;
                    final Throwable t = error;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.callback(t == null, out, t);
                        }
                    });
                }
            }).start();
        }

        private String write() throws IOException {
            Bitmap image = bitmap != null ? bitmap : BitmapFactory.decodeFile(path);
            if (image == null) throw new IOException("cannot decode " + path);
            File out;
            if (path != null && options.overrideSource) {
                out = new File(path);
            } else if (options.outfile != null && !new File(options.outfile).isDirectory()) {
                out = new File(options.outfile);
            } else {
                // java.io.tmpdir is the app's cache dir on Android.
                out = File.createTempFile("tiny", ".jpg", options.outfile == null ? null : new File(options.outfile));
            }
            OutputStream stream = new FileOutputStream(out);
            try {
                if (!image.compress(Bitmap.CompressFormat.JPEG, QUALITY, stream)) {
                    throw new IOException("cannot compress to " + out);
                }
            } finally {
                stream.close();
            }
            return out.getAbsolutePath();
        }
    }
}
