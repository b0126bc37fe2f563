/*
 * Holds a list and notifies bound observers after each change, as a PEObservable whose bindings
 * are PEListBinding objects. Each binding carries four delegates: change fires on bindAndFire and
 * setList, replace on replace calls, insert on insert and append calls, and delete on remove
 * calls. Every in-place mutation first copies the current list so the event can carry the list
 * before and after the edit. Edits given an index or range outside the list return without
 * changing anything or firing.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PEListObservable<Element> extends PEObservable<PEListBinding<Element>> implements Iterable<Element>
{
    private List<Element> _list;

    public PEListObservable(List<Element> list)
    {
        // Copies the caller's list, so later changes to that list do not reach observers.
        _list = new ArrayList<>(list);
    }

    public <ObserverType> void bindAndFire(ObserverType observer, IPEListEventListener<ObserverType, Element> listener)
    {
        PEListBinding<Element> binding = new PEListBinding<>(observer, listener);
        storeBinding(binding);
        // Fires a change at once with a null old list, so the new observer can render the current
        // contents; bind skips this step.
        binding._changeDelegate.fire(new PEListBinding.PEChangeOutputs<>(null, _list));
    }

    public <ObserverType> void bind(ObserverType observer, IPEListEventListener<ObserverType, Element> listener)
    {
        PEListBinding<Element> binding = new PEListBinding<>(observer, listener);
        storeBinding(binding);
    }

    public void setList(List<Element> list)
    {
        // No copy is needed here because _list is replaced, not mutated, so the previous reference
        // stays intact for the event.
        final List<Element> oldList = _list;
        _list = new ArrayList<>(list);
        performActionOnEachBinding(new PEObservable.IAction<PEListBinding<Element>>() {
            @Override
            public void performAction(PEListBinding<Element> binding) {
                binding._changeDelegate.fire(new PEListBinding.PEChangeOutputs<>(oldList, _list));
            }
        });
    }

    /* Reading list state */
    public List<Element> getList()
    {
        // Returns the backing list itself; edits made through it fire no events.
        return _list;
    }

    public Element get(int index)
    {
        // Out-of-range indices return null instead of throwing.
        if(index >= 0 && index < _list.size()) {
            return _list.get(index);
        }
        return null;
    }

    public int size()
    {
        return _list.size();
    }

    /**
     * Get the last element in the list.
     *
     * @return The last element in the list or null if the list is empty.
     */
    public Element last()
    {
        if (_list.size() == 0)
        {
            return null;
        }
        return _list.get(_list.size() - 1);
    }

    /* Modifying list state */
    public void replace(int index, final Element replacement)
    {
        // Wraps the replacement in a one-element list; a bad index is rejected by replaceRange's
        // bounds check.
        replaceRange(new PEIndexRange(index, 1), new ArrayList<Element>()
        {{
            add(replacement);
        }});
    }

    public void replaceRange(@NonNull final PEIndexRange deleteRange, @NonNull List<Element> list)
    {
        final List<Element> oldList = new ArrayList<>(_list);
        // The delete range must lie inside the list; otherwise nothing changes and no event fires.
        if(deleteRange.getLowerBound() >= 0 && deleteRange.getUpperBoundExclusive() <= _list.size()) {
            PEIndexRange insertedRows = new PEIndexRange(deleteRange.getLowerBound(), list.size());

            // Removes from the highest index down so lower indices stay valid. For [a, b, c, d]
            // and a range with lower bound 1 and exclusive upper bound 3, indices 2 then 1 go,
            // leaving [a, d]; inserting [x] at 1 gives [a, x, d], reported as inserted rows
            // starting at 1.
            for (int i = deleteRange.getUpperBoundExclusive() - 1; i >= deleteRange.getLowerBound(); i--) {
                _list.remove(i);
            }
            _list.addAll(deleteRange.getLowerBound(), list);
            final PEIndexRange finalInsertedRows = insertedRows;
            performActionOnEachBinding(new PEObservable.IAction<PEListBinding<Element>>() {
                @Override
                public void performAction(PEListBinding<Element> binding) {
                    binding._replaceDelegate.fire(new PEListBinding.PEReplaceOutputs<>(oldList, _list, deleteRange, finalInsertedRows));
                }
            });
        }
    }

    public void insert(int index, Element element)
    {
        final Element e = element;
        insertList(index, new ArrayList<Element>()
        {{
            add(e);
        }});
    }

    public void insertList(int index, List<Element> list)
    {
        // The index must point at an existing element, so inserting at index equal to size, or
        // into an empty list, does nothing; appendList covers those cases.
        if(index < 0 || index >= _list.size()) {
            return;
        }
        final List<Element> oldList = new ArrayList<>(_list);
        PEIndexRange insertedRows = new PEIndexRange(index, list.size());
        _list.addAll(index, list);
        final PEIndexRange finalInsertedRows = insertedRows;
        performActionOnEachBinding(new PEObservable.IAction<PEListBinding<Element>>() {
            @Override
            public void performAction(PEListBinding<Element> binding) {
                binding._insertDelegate.fire(new PEListBinding.PEInsertOutputs<>(oldList, _list, finalInsertedRows));
            }
        });
    }

    public void append(final Element element)
    {
        appendList(new ArrayList<Element>()
        {{
            add(element);
        }});
    }

    public void appendList(List<Element> list)
    {
        final List<Element> oldList = new ArrayList<>(_list);
        // Inserted rows start at the old size: appending 2 elements to a 3-element list reports
        // rows starting at index 3.
        PEIndexRange insertedRows = new PEIndexRange(_list.size(), list.size());
        _list.addAll(list);
        final PEIndexRange finalInsertedRows = insertedRows;
        performActionOnEachBinding(new PEObservable.IAction<PEListBinding<Element>>() {
            @Override
            public void performAction(PEListBinding<Element> binding) {
                binding._insertDelegate.fire(new PEListBinding.PEInsertOutputs<>(oldList, _list, finalInsertedRows));
            }
        });
    }

    public void removeAt(int index)
    {
        if(index < 0 || index >= _list.size()) {
            return;
        }
        final List<Element> oldList = new ArrayList<>(_list);
        final PEIndexRange deletedRows = new PEIndexRange(index, 1);
        _list.remove(index);
        performActionOnEachBinding(new PEObservable.IAction<PEListBinding<Element>>() {
            @Override
            public void performAction(PEListBinding<Element> binding) {
                binding._deleteDelegate.fire(new PEListBinding.PEDeleteOutputs<>(oldList, _list, deletedRows));
            }
        });
    }

    /**
     * Remove the first element in the list.
     * Do nothing if the list is empty.
     */
    public void removeFirst()
    {
        if(_list.size() == 0) {
            return;
        }
        removeAt(0);
    }

    /**
     * Remove the last element in the list.
     * Do nothing if the list is empty.
     */
    public void removeLast()
    {
        if(_list.size() == 0) {
            return;
        }
        removeAt(_list.size() - 1);
    }

    public void removeRange(final PEIndexRange range)
    {
        if(range.getLowerBound() < 0 || range.getUpperBoundExclusive() > _list.size()) {
            return;
        }
        final List<Element> oldList = new ArrayList<>(_list);
        // Same reverse-order removal as replaceRange; the event reports the caller's own range
        // object.
        for (int i = range.getUpperBoundExclusive() - 1; i >= range.getLowerBound(); i--) {
            _list.remove(i);
        }
        performActionOnEachBinding(new PEObservable.IAction<PEListBinding<Element>>() {
            @Override
            public void performAction(PEListBinding<Element> binding) {
                binding._deleteDelegate.fire(new PEListBinding.PEDeleteOutputs<>(oldList, _list, range));
            }
        });
    }

    public void removeAll()
    {
        final List<Element> oldList = new ArrayList<>(_list);
        // The range covers the whole old list; on an empty list the delete event still fires, with
        // an empty range.
        final PEIndexRange deletedRows = new PEIndexRange(0, _list.size());
        _list.clear();
        performActionOnEachBinding(new PEObservable.IAction<PEListBinding<Element>>() {
            @Override
            public void performAction(PEListBinding<Element> binding) {
                binding._deleteDelegate.fire(new PEListBinding.PEDeleteOutputs<>(oldList, _list, deletedRows));
            }
        });
    }

    /* Iterator */
    @NonNull
    @Override
    public Iterator<Element> iterator()
    {
        // Iterates the backing list, so removals through the iterator fire no events.
        return _list.iterator();
    }
}
