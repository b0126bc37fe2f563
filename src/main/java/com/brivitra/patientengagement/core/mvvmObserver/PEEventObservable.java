/*
 * An event source without a payload: bind wraps an observer and its listener in a Binding for
 * storeBinding, and fire runs an action through performActionOnEachBinding that calls each
 * listener with its observer.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * An event that tells its observers each time it fires.
 */
public class PEEventObservable extends PEObservable<PEEventObservable.Binding> {

    public interface IPEEventListener<ObserverType> {
        void onEvent(ObserverType observer);
    }

    static class Binding extends PEBinding {
        final IPEEventListener<Object> _listener;

        @SuppressWarnings("unchecked")
        <O> Binding(O observer, IPEEventListener<O> listener) {
            super(observer);
            // Widening to Object lets bindings of any observer type share one list; the listener
            // only ever gets back the observer given here.
            _listener = (IPEEventListener<Object>) listener;
        }
    }

    public void fire() {
        performActionOnEachBinding(new IAction<Binding>() {
            @Override
            public void performAction(Binding binding) {
                // The observer comes from the weak reference when the event fires.
                binding._listener.onEvent(binding.getObserver());
            }
        });
    }

    public <O> void bind(O observer, IPEEventListener<O> listener) {
        storeBinding(new Binding(observer, listener));
    }
}
