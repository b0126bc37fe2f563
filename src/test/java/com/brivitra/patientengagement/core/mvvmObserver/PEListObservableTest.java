/*
 * Checks that a PEListObservable tells a bound listener of each kind of edit, with the index range
 * it touched and the list before and after. It also checks that the listener stops hearing after
 * PEBindingManager removes its observer's bindings. Each callback appends a line to heard, and the
 * test compares that log as a whole.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class PEListObservableTest {

    @Test
    public void boundObserverHearsEachChangeWithItsRangeUntilItsBindingsAreRemoved() {
        PEListObservable<String> list = new PEListObservable<>(Arrays.asList("a", "b"));
        final List<String> heard = new ArrayList<>();
        Object observer = new Object();
        // bindAndFire calls onChange at once, with a null old list, as the first expected entry
        // shows.
        list.bindAndFire(observer, new IPEListEventListener<Object, String>() {
            @Override
            public void onChange(Object o, List<String> oldList, List<String> newList) {
                heard.add("change " + oldList + " " + newList);
            }

            @Override
            public void onInsert(Object o, List<String> oldList, List<String> newList, PEIndexRange range) {
                heard.add("insert " + range + " " + newList);
            }

            @Override
            public void onDelete(Object o, List<String> oldList, List<String> newList, PEIndexRange range) {
                heard.add("delete " + range + " " + newList);
            }

            @Override
            public void onReplace(Object o, List<String> oldList, List<String> newList, PEIndexRange deleted, PEIndexRange inserted) {
                heard.add("replace " + deleted + " " + inserted + " " + oldList + " " + newList);
            }
        });

        // Appending to [a, b] is expected to report the half-open range [2, 3).
        list.append("c");
        list.insert(0, "z");
        // The expected output shows PEIndexRange(1, 2) covering indexes 1 and 2 (printed [1, 3))
        // of [z, a, b, c]. So a and b are removed, and x is inserted at [1, 2).
        list.replaceRange(new PEIndexRange(1, 2), Arrays.asList("x"));
        list.removeAt(0);
        // Removing the observer's bindings means the next append produces no log line.
        PEBindingManager.removeBindingsFromObserver(observer);
        list.append("unheard");

        assertEquals(Arrays.asList(
                "change null [a, b]",
                "insert [2, 3) [a, b, c]",
                "insert [0, 1) [z, a, b, c]",
                "replace [1, 3) [1, 2) [z, a, b, c] [z, x, c]",
                "delete [0, 1) [x, c]"), heard);
    }
}
