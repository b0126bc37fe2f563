package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * A value that tells its observers each time it is set, with the old and the new value.
 */
public class PEChangeObservable<T> extends PEObservable<PEChangeObservable.Binding<T>> {

    public interface IPEChangeEventListener<ObserverType, T> {
        void onChange(ObserverType observer, T oldValue, T newValue);
    }

    static class Binding<T> extends PEBinding {
        final IPEChangeEventListener<Object, T> _listener;

        @SuppressWarnings("unchecked")
        <O> Binding(O observer, IPEChangeEventListener<O, T> listener) {
            super(observer);
            // Unchecked cast, so that bindings for any observer type share one list; the listener
            // is only called with the observer it was bound with.
            _listener = (IPEChangeEventListener<Object, T>) listener;
        }
    }

    private T _value;

    public PEChangeObservable(T initialValue) {
        _value = initialValue;
    }

    public T getValue() {
        return _value;
    }

    public void setValue(final T value) {
        // The old value is captured before the update. Every listener is told, even when the new
        // value equals the old.
        final T oldValue = _value;
        _value = value;
        performActionOnEachBinding(new IAction<Binding<T>>() {
            @Override
            public void performAction(Binding<T> binding) {
                binding._listener.onChange(binding.getObserver(), oldValue, value);
            }
        });
    }

    public <O> void bind(O observer, IPEChangeEventListener<O, T> listener) {
        storeBinding(new Binding<>(observer, listener));
    }

    /** Binds, and at once tells the listener the current value (with a null old value). */
    public <O> void bindAndFire(O observer, IPEChangeEventListener<O, T> listener) {
        bind(observer, listener);
        // Fires only to the new listener, passing the observer directly rather than through the
        // weak reference.
        listener.onChange(observer, null, _value);
    }
}
