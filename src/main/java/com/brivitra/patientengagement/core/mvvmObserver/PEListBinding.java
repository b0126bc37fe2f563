/*
 * Ties an observer to a list observable through four delegates, one each for a whole-list change,
 * an insert, a delete and a replace. Each delegate takes an outputs object holding the old and new
 * lists and any ranges. It checks that the weakly held observer still exists, and only then calls
 * the matching IPEListEventListener method. Insert and delete outputs add one range to the list
 * pair, and replace adds both a deleted and an inserted range.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import java.util.List;

/**
 * A binding of an observer to a {@link PEListObservable}: one delegate per kind of change.
 */
public class PEListBinding<Element> extends PEBinding {

    /** Passes a change's outputs to the listener, with the observer, while the observer lives. */
    public abstract class Delegate<Outputs> {
        /**
         * Delegate is an inner class, so getObserver here reads the enclosing binding's weak
         * reference.
         */
        public void fire(Outputs outputs) {
            Object observer = getObserver();
            // Because the observer is read once into a local, the check and the delivery see the
            // same object; once it is collected, the change is dropped without a call.
            if (observer != null) {
                deliver(observer, outputs);
            }
        }

        /**
         * Package-private, so only subclasses in this package, such as the four built below, can
         * implement it.
         */
        abstract void deliver(Object observer, Outputs outputs);
    }

    public static class PEChangeOutputs<Element> {
        final List<Element> _oldList;
        final List<Element> _newList;

        public PEChangeOutputs(List<Element> oldList, List<Element> newList) {
            _oldList = oldList;
            _newList = newList;
        }
    }

    public static class PEInsertOutputs<Element> extends PEChangeOutputs<Element> {
        final PEIndexRange _range;

        public PEInsertOutputs(List<Element> oldList, List<Element> newList, PEIndexRange range) {
            super(oldList, newList);
            _range = range;
        }
    }

    /**
     * Delete reuses the insert outputs' single range field, and the listener receives it as
     * deletedRange.
     */
    public static class PEDeleteOutputs<Element> extends PEInsertOutputs<Element> {
        public PEDeleteOutputs(List<Element> oldList, List<Element> newList, PEIndexRange range) {
            super(oldList, newList, range);
        }
    }

    /**
     * Holds two ranges: what left the old list and what entered the new one.
     */
    public static class PEReplaceOutputs<Element> extends PEChangeOutputs<Element> {
        final PEIndexRange _deletedRange;
        final PEIndexRange _insertedRange;

        public PEReplaceOutputs(List<Element> oldList, List<Element> newList, PEIndexRange deletedRange, PEIndexRange insertedRange) {
            super(oldList, newList);
            _deletedRange = deletedRange;
            _insertedRange = insertedRange;
        }
    }

    final Delegate<PEChangeOutputs<Element>> _changeDelegate;
    final Delegate<PEInsertOutputs<Element>> _insertDelegate;
    final Delegate<PEDeleteOutputs<Element>> _deleteDelegate;
    final Delegate<PEReplaceOutputs<Element>> _replaceDelegate;

    /**
     * The casts back to ObserverType are unchecked but hold, since the only observer a delegate
     * receives is the one passed here.
     */
    @SuppressWarnings("unchecked")
    public <ObserverType> PEListBinding(ObserverType observer, final IPEListEventListener<ObserverType, Element> listener) {
        super(observer);
        // Each delegate copies the fields of its outputs type into the arguments of the matching
        // listener method.
        _changeDelegate = new Delegate<PEChangeOutputs<Element>>() {
            @Override
            void deliver(Object observer, PEChangeOutputs<Element> o) {
                listener.onChange((ObserverType) observer, o._oldList, o._newList);
            }
        };
        _insertDelegate = new Delegate<PEInsertOutputs<Element>>() {
            @Override
            void deliver(Object observer, PEInsertOutputs<Element> o) {
                listener.onInsert((ObserverType) observer, o._oldList, o._newList, o._range);
            }
        };
        _deleteDelegate = new Delegate<PEDeleteOutputs<Element>>() {
            @Override
            void deliver(Object observer, PEDeleteOutputs<Element> o) {
                listener.onDelete((ObserverType) observer, o._oldList, o._newList, o._range);
            }
        };
        _replaceDelegate = new Delegate<PEReplaceOutputs<Element>>() {
            @Override
            void deliver(Object observer, PEReplaceOutputs<Element> o) {
                // Replace is the only event that passes both ranges, the deleted one before the
                // inserted one.
                listener.onReplace((ObserverType) observer, o._oldList, o._newList, o._deletedRange, o._insertedRange);
            }
        };
    }
}
