package com.brivitra.patientengagement.core.mvvmObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Something observers bind to. Bindings stay until their observer is released through
 * {@link PEBindingManager#removeBindingsFromObserver} or is garbage collected.
 */
public abstract class PEObservable<B extends PEBinding> {

    public interface IAction<B> {
        void performAction(B binding);
    }

    private final List<B> _bindings = new ArrayList<>();

    /**
     * Registered with the manager so that removeBindingsFromObserver can find this observable and
     * drop the binding.
     */
    protected synchronized void storeBinding(B binding) {
        _bindings.add(binding);
        PEBindingManager.register(binding.getObserver(), this);
    }

    /** Runs the action on each binding whose observer is still alive. */
    protected void performActionOnEachBinding(IAction<B> action) {
        // Copied under the lock and run outside it, so an action can bind or unbind during the
        // loop without a ConcurrentModificationException.
        List<B> bindings;
        synchronized (this) {
            bindings = new ArrayList<>(_bindings);
        }
        for (B binding : bindings) {
            if (binding.getObserver() == null) {
                synchronized (this) {
                    _bindings.remove(binding);
                }
            } else {
                action.performAction(binding);
            }
        }
    }

    synchronized void removeBindings(Object observer) {
        // Walks backwards so that remove(i) never shifts an index not yet visited; dead bindings
        // are dropped on the way.
        for (int i = _bindings.size() - 1; i >= 0; i--) {
            Object bound = _bindings.get(i).getObserver();
            if (bound == null || bound == observer) {
                _bindings.remove(i);
            }
        }
    }
}
