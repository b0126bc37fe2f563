package com.brivitra.patientengagement.core.mvvmObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Knows which observables each observer is bound to, so that an observer can drop all its
 * bindings at once (e.g. when its view is destroyed).
 */
public class PEBindingManager {
    /**
     * Weak keys, so this map never keeps an observer alive; the entry goes once the observer is
     * collected.
     */
    private static final Map<Object, List<PEObservable<?>>> _observables = new WeakHashMap<>();

    private PEBindingManager() {
    }

    static synchronized void register(Object observer, PEObservable<?> observable) {
        if (observer == null) {
            return;
        }
        List<PEObservable<?>> observables = _observables.get(observer);
        if (observables == null) {
            observables = new ArrayList<>();
            _observables.put(observer, observables);
        }
        // Each observable is listed once per observer, however often the observer binds to it.
        if (!observables.contains(observable)) {
            observables.add(observable);
        }
    }

    /** Removes every binding of the observer, so nothing fires to it any more. */
    public static void removeBindingsFromObserver(Object observer) {
        List<PEObservable<?>> observables;
        synchronized (PEBindingManager.class) {
            // The entry is removed under the lock, but the observables are told outside it, so
            // removeBindings never runs while this lock is held.
            observables = _observables.remove(observer);
        }
        if (observables != null) {
            for (PEObservable<?> observable : observables) {
                observable.removeBindings(observer);
            }
        }
    }
}
