package com.bumptech.glide.d;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v4.app.Fragment;

import com.bumptech.glide.i_2;

import java.util.HashSet;

/**
 * Fragment that owns a lifecycle object and a request manager. When it is the root fragment for
 * its activity, it also keeps a set of the other such fragments.
 */
public class n extends Fragment {
    private final com.bumptech.glide.d.a b;
    private final l c;
    private final HashSet<n> d;
    private n e;
    private i_2 a;

    /**
     * The system re-creates fragments through the no-argument constructor, which builds a fresh
     * lifecycle instead of using one passed here.
     */
    @SuppressLint({"ValidFragment"})
    public n(com.bumptech.glide.d.a lifecycle) {
        this.c = new n.a();
        this.d = new HashSet();
        this.b = lifecycle;
    }

    public n() {
        this(new com.bumptech.glide.d.a());
    }

    public void a(i_2 requestManager) {
        this.a = requestManager;
    }

    com.bumptech.glide.d.a a() {
        return this.b;
    }

    public i_2 b() {
        return this.a;
    }

    public l c() {
        return this.c;
    }

    private void a(n child) {
        this.d.add(child);
    }

    private void b(n child) {
        this.d.remove(child);
    }

    @Override
    public void a(Activity activity) {
        super.a(activity);
        // Register with the root fragment of the hosting activity
        this.e = k.a().a(this.j().getSupportFragmentManager());

        // The root fragment never adds itself to its own child set.
        if (this.e != this) {
            this.e.a(this);
        }

    }

    @Override
    public void d() {
        super.d();
        // Clearing e makes a repeated call a no-op.
        if (this.e != null) {
            this.e.b(this);
            this.e = null;
        }

    }

    @Override
    public void e() {
        super.e();
        this.b.a();
    }

    @Override
    public void f() {
        super.f();
        this.b.b();
    }

    @Override
    public void u() {
        super.u();
        this.b.c();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The request manager may not have been set yet, because a(i_2) is its only setter.
        if (this.a != null) {
            this.a.a();
        }

    }

    private class a implements l {
    }
}
