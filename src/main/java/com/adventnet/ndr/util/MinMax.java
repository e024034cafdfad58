/*
 * Tracks the smallest and largest non-null values passed to set, comparing each new value with the
 * current bounds through compareTo; both bounds stay null until the first value arrives.
 */
package com.adventnet.ndr.util;

public class MinMax {
    private Comparable min = null;
    private Comparable max = null;

    public Comparable getMin() {
        return min;
    }

    private void setMin(Comparable min) {
        this.min = min;
    }

    public Comparable getMax() {
        return max;
    }

    private void setMax(Comparable max) {
        this.max = max;
    }

    public void set(Comparable value) {
        if (value == null) {
            return;
        }

        if (getMin() == null || value.compareTo(getMin()) < 0) {
            setMin(value);
        }

        // This is checked separately rather than as an else branch, so the first value becomes
        // both min and max.
        if (getMax() == null || value.compareTo(getMax()) > 0) {
            setMax(value);
        }
    }

    @Override
    public String toString() {
        return "Min:" + getMin() + " - Max:" + getMax();
    }
}
