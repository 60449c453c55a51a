/*
 * Formats text through one Formatter that writes into a reused StringBuilder; nothing here is
 * synchronized, so one thread at a time uses a wrapper.
 */
package com.draviria.utils;

import java.util.Formatter;

public class FormatterWrapper {
    private StringBuilder buf;
    private Formatter formatter;

    FormatterWrapper() {
        buf = new StringBuilder(256);
        formatter = new Formatter(buf);
    }

    public String format(String format, Object... args) {
        try {
            // Emptying the buffer first keeps output from the previous call out of this result.
            buf.setLength(0);
            formatter.format(format, args);
            return buf.toString();
        } catch (Exception e) {
            LogUtils.e(e, "Failed to format " + format);
            // On a bad pattern or arguments, the raw pattern comes back unformatted.
            return format;
        }
    }
}
