/*
 * Describes a half-open span of list indexes as a start and a length, as carried by list change
 * events. Equality and hashing both use the two fields.
 */
package com.brivitra.patientengagement.core.model;

/**
 * A range of list indexes: length items from lowerBound on.
 */
public class PEIndexRange {
    private final int _lowerBound;
    private final int _length;

    public PEIndexRange(int lowerBound, int length) {
        _lowerBound = lowerBound;
        _length = length;
    }

    public int getLowerBound() {
        return _lowerBound;
    }

    public int getLength() {
        return _length;
    }

    public int getUpperBoundExclusive() {
        // With lowerBound 3 and length 2 this gives 5, so the range covers indexes 3 and 4.
        return _lowerBound + _length;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PEIndexRange && ((PEIndexRange) o)._lowerBound == _lowerBound && ((PEIndexRange) o)._length == _length;
    }

    @Override
    public int hashCode() {
        return _lowerBound * 31 + _length;
    }

    @Override
    public String toString() {
        // Printed in half-open form: lowerBound 3 with length 2 prints [3, 5).
        return "[" + _lowerBound + ", " + getUpperBoundExclusive() + ")";
    }
}
