package com.brivitra.patientengagement.core.mvvmObserver;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import java.util.List;

/**
 * Hears of the changes to a {@link PEListObservable}. Each call gets the list before and after.
 */
public interface IPEListEventListener<ObserverType, Element> {
    /** The whole list was set; oldList is null on the first fire of bindAndFire. */
    void onChange(ObserverType observer, List<Element> oldList, List<Element> newList);

    /**
     * Ranges are lowerBound plus length; (2, 3) covers indexes 2 to 4.
     */
    void onInsert(ObserverType observer, List<Element> oldList, List<Element> newList, PEIndexRange insertedRange);

    void onDelete(ObserverType observer, List<Element> oldList, List<Element> newList, PEIndexRange deletedRange);

    /**
     * A replace carries both ranges in one call.
     */
    void onReplace(ObserverType observer, List<Element> oldList, List<Element> newList, PEIndexRange deletedRange, PEIndexRange insertedRange);
}
