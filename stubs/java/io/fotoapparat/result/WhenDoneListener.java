// Stand-in for Fotoapparat 2.x's WhenDoneListener (io.fotoapparat, not on any reachable registry).
package io.fotoapparat.result;

public interface WhenDoneListener<T> {
    void whenDone(T it);
}
