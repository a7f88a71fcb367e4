package com.zalvavik.liveplay.component.callback;

import java.lang.ref.WeakReference;

/**
 * A class that holds some object of type E as a weak reference, so a copy of a reference
 * can be kept without holding the object for too long.
 */
public class GeneralWeakReferenceContainer<E> {
    private WeakReference<E> wr;

    public GeneralWeakReferenceContainer(E src) {
        wr = new WeakReference<>(src);
    }

    public E getReference() {
        // Returns null once the held object has been collected, or if null was stored.
        return wr == null ? null : wr.get();
    }
}
