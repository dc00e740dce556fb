package com.bumptech.glide.load.resource.c;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.bumptech.glide.e_2;
import com.bumptech.glide.g_2;
import com.bumptech.glide.load.a_2;
import com.bumptech.glide.load.b_2;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Loads frames one at a time and shows each one at its target time. Only the current frame is
 * kept; the previous one is released when a new frame arrives.
 */
class f {
    private final b a_4;
    private final com.bumptech.glide.b.a b;
    private final Handler c;
    private boolean d = false;
    private boolean e = false;
    private e_2<com.bumptech.glide.b.a, com.bumptech.glide.b.a, Bitmap, Bitmap> f_3;
    private boolean h;
    private f.a g;

    public f(Context context, b frameCallback, com.bumptech.glide.b.a gifDecoder, int width, int height) {
        this(frameCallback, gifDecoder, (Handler) null, a(context, gifDecoder, width, height, g_2.a(context).a()));
    }

    f(b frameCallback, com.bumptech.glide.b.a gifDecoder, Handler handler, e_2<com.bumptech.glide.b.a, com.bumptech.glide.b.a, Bitmap, Bitmap> requestBuilder) {
        // A null handler is replaced with one on the main looper, so frame delivery and release
        // both run on the main thread.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper(), new f.c());
        }

        this.a_4 = frameCallback;
        this.b = gifDecoder;
        this.c = handler;
        this.f_3 = requestBuilder;
    }

    public void a(com.bumptech.glide.load.f<Bitmap> transformation) {
        if (transformation == null) {
            throw new NullPointerException("Transformation must not be null");
        } else {
            // Replaces the builder, so the transformation affects only frames loaded after this
            // call.
            this.f_3 = this.f_3.b(new com.bumptech.glide.load.f[]{transformation});
        }
    }

    public void a() {
        // A repeated start does nothing. Starting also resets the cleared flag h.
        if (!this.d) {
            this.d = true;
            this.h = false;
            this.e();
        }
    }

    public void b() {
        this.d = false;
    }

    /**
     * Stops first so no new load is queued. h is set last so a frame still in flight is released
     * instead of shown.
     */
    public void c() {
        this.b();
        if (this.g != null) {
            g_2.a(this.g);
            this.g = null;
        }

        this.h = true;
    }

    public Bitmap d() {
        return this.g != null ? this.g.a() : null;
    }

    private void e() {
        // At most one load is in flight; a(f.a) resets e when a frame arrives.
        if (this.d && !this.e) {
            this.e = true;
            this.b.a();
            // For example, an uptime of 1000 and b.b() of 100 give a target of 1100 ms.
            long targetTime = SystemClock.uptimeMillis() + (long) this.b.b();
            f.a next = new f.a(this.c, this.b.d(), targetTime);
            // Each load gets a new d with a random UUID, so no two loads compare equal.
            this.f_3.b(new f.d()).a(next);
        }
    }

    void a(f.a frame) {
        // After a clear, frames that arrive are released rather than shown.
        if (this.h) {
            this.c.obtainMessage(2, frame).sendToTarget();
        } else {
            f.a previous = this.g;
            this.g = frame;
            // The callback runs before the previous frame is released, so a frame is always held
            // while it is current.
            this.a_4.b(frame.b);
            if (previous != null) {
                this.c.obtainMessage(2, previous).sendToTarget();
            }

            // Requesting the next frame does nothing if playback was stopped meanwhile.
            this.e = false;
            this.e();
        }
    }

    private static e_2<com.bumptech.glide.b.a, com.bumptech.glide.b.a, Bitmap, Bitmap> a(Context context, com.bumptech.glide.b.a gifDecoder, int width, int height, com.bumptech.glide.load.engine.a.c bitmapPool) {
        h bitmapTransformation = new h(bitmapPool);
        g frameResourceDecoder = new g();
        a_2 frameEncoder = com.bumptech.glide.load.resource.a_2.b();
        // Frames are never written to the disk cache.
        return g_2.b(context).a(frameResourceDecoder, com.bumptech.glide.b.a.class).a(gifDecoder).a(Bitmap.class).b(frameEncoder).b(bitmapTransformation).b(true).b(DiskCacheStrategy.NONE).b(width, height);
    }

    static class a extends com.bumptech.glide.g.b.g<Bitmap> {
        private final Handler a;
        private final int b;
        private final long c;
        private Bitmap d;

        public a(Handler handler, int frameIndex, long targetTime) {
            this.a = handler;
            this.b = frameIndex;
            this.c = targetTime;
        }

        public Bitmap a() {
            return this.d;
        }

        @Override
        public void a(Bitmap resource, com.bumptech.glide.g.a.c<? super Bitmap> glideAnimation) {
            this.d = resource;
            // Deliver the frame once its display time is reached
            Message msg = this.a.obtainMessage(1, this);
            // targetTime is on the uptime clock that sendMessageAtTime expects. A time already
            // past is delivered at once.
            this.a.sendMessageAtTime(msg, this.c);
        }
    }

    static class d implements b_2 {
        private final UUID a;

        public d() {
            this(UUID.randomUUID());
        }

        d(UUID uuid) {
            this.a = uuid;
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hash depend only on the UUID.
            return o instanceof d ? ((d) o).a.equals(this.a) : false;
        }

        @Override
        public int hashCode() {
            return this.a.hashCode();
        }

        @Override
        public void a(MessageDigest messageDigest) throws UnsupportedEncodingException {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    public interface b {
        void b(int frameIndex);
    }

    private class c implements android.os.Handler.Callback {
        private c() {
        }

        // what == 1: frame is due for display, what == 2: frame can be released
        @Override
        public boolean handleMessage(Message msg) {
            boolean handled = false;
            f.a target;
            if (msg.what == 1) {
                target = (f.a) msg.obj;
                f.this.a(target);
                handled = true;
            } else if (msg.what == 2) {
                target = (f.a) msg.obj;
                g_2.a(target);
            }

            return handled;
        }
    }
}
