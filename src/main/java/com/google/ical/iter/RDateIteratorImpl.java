/*
 * Returns a copied array of dates one at a time from index i, which advanceTo can only move
 * forward.
 */
package com.google.ical.iter;

import com.google.ical.values.DateValue;

/**
 * An iterator over a fixed, increasing set of dates.
 */
final class RDateIteratorImpl implements RecurrenceIterator {
  private DateValue[] datesUtc;
  private int i;
  RDateIteratorImpl(DateValue[] datesUtc) {
    this.datesUtc = datesUtc.clone();
    assert increasing(datesUtc);
  }

  public boolean hasNext() {
    return i < this.datesUtc.length;
  }

  public DateValue next() {
    return this.datesUtc[this.i++];
  }

  public void remove() { throw new UnsupportedOperationException(); }

  /**
   * Skips every date strictly before the new start. For dates a, b, c and a start equal to b, i
   * moves to 1 and next returns b.
   */
  public void advanceTo(DateValue newStartUtc) {
    long startCmp = DateValueComparison.comparable(newStartUtc);
    while (i < datesUtc.length
           && startCmp > DateValueComparison.comparable(datesUtc[i])) {
      ++i;
    }
  }
  
  private static <C extends Comparable<C>> boolean increasing(C[] els) {
    boolean increasing = true;
    // Equal neighbours pass the check, so repeated dates are allowed.
    for (int i = els.length; --i >= 1;) {
      if (els[i - 1].compareTo(els[i]) > 0) {
        increasing = false;
        break;
      }
    }
    return increasing;
  }
}
