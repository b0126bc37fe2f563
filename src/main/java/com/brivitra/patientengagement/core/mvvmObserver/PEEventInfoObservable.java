/*
 * An event source that hands a value to its bound listeners each time it fires. bind wraps the
 * observer and its listener in a Binding and passes it to storeBinding. fire builds an action that
 * performActionOnEachBinding runs per binding, giving each listener its observer and the info.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * An event that carries a value to its observers each time it fires.
 */
public class PEEventInfoObservable<T> extends PEObservable<PEEventInfoObservable.Binding<T>> {

    public interface IPEEventInfoListener<ObserverType, T> {
        void onEvent(ObserverType observer, T info);
    }

    static class Binding<T> extends PEBinding {
        final IPEEventInfoListener<Object, T> _listener;

        @SuppressWarnings("unchecked")
        <O> Binding(O observer, IPEEventInfoListener<O, T> listener) {
            super(observer);
            // The cast widens the observer type to Object so that bindings for different observer
            // types fit one list; only the observer given here is ever passed back.
            _listener = (IPEEventInfoListener<Object, T>) listener;
        }
    }

    public void fire(final T info) {
        performActionOnEachBinding(new IAction<Binding<T>>() {
            @Override
            public void performAction(Binding<T> binding) {
                // The observer is read from the weak reference when the event fires, not when bind
                // was called.
                binding._listener.onEvent(binding.getObserver(), info);
            }
        });
    }

    public <O> void bind(O observer, IPEEventInfoListener<O, T> listener) {
        storeBinding(new Binding<>(observer, listener));
    }
}
