package com.brivitra.patientengagement.core.mvvmObserver;

import java.lang.ref.WeakReference;

/**
 * A binding of an observer to an observable. The observer is held weakly, so a binding never
 * keeps its observer (a fragment, say) alive; a binding whose observer is gone fires no more.
 */
public abstract class PEBinding {
    private final WeakReference<Object> _observer;

    PEBinding(Object observer) {
        _observer = new WeakReference<>(observer);
    }

    /**
     * Null once the observer has been garbage-collected.
     */
    Object getObserver() {
        return _observer.get();
    }
}
