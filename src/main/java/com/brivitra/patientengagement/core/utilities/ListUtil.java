/*
 * Generic list helpers that return new ArrayLists, leaving the input untouched and keeping its
 * order. Duplicates and matches are decided by callbacks the caller supplies.
 */
package com.brivitra.patientengagement.core.utilities;

import java.util.ArrayList;
import java.util.List;

public class ListUtil {

    public interface IDuplicateDetector<T> {
        boolean isDuplicate(T first, T second);
    }

    public interface IConditionalPredicate<T> {
        boolean apply(T item);
    }

    private ListUtil() {
    }

    /** The list without later items that duplicate an earlier one, in order. */
    public static <T> List<T> removeDuplicates(List<T> list, IDuplicateDetector<T> detector) {
        List<T> result = new ArrayList<>();
        // Each item is compared with every item kept so far; e.g. [a, b, a2] with a2 a duplicate
        // of a gives [a, b]. A null list throws NullPointerException here.
        for (T item : list) {
            boolean duplicate = false;
            for (T kept : result) {
                // The kept item is passed first and the new one second, so a detector that is not
                // symmetric sees that order.
                if (detector.isDuplicate(kept, item)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                result.add(item);
            }
        }
        return result;
    }

    /** The items for which the predicate holds, in order. */
    public static <T> List<T> filter(List<T> list, IConditionalPredicate<T> predicate) {
        List<T> result = new ArrayList<>();
        for (T item : list) {
            if (predicate.apply(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
