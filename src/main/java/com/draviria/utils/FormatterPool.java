/*
 * Keeps a synchronized free list of FormatterWrapper objects so they can be reused: acquire takes
 * a free one or creates one, and release gives it back.
 */
package com.draviria.utils;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.List;

public class FormatterPool {
    private List<FormatterWrapper> pool;

    public FormatterPool() {
        pool = new ArrayList<>();
    }

    @NonNull public synchronized FormatterWrapper acquire() {
        return pool.isEmpty() ? new FormatterWrapper() : pool.remove(0);
    }

    public synchronized void release(FormatterWrapper fw) {
        // The contains check keeps a wrapper released twice from being handed out to two callers
        // at once.
        if (!pool.contains(fw)) pool.add(fw);
    }

    public synchronized void clear() {
        pool.clear();
    }
}
