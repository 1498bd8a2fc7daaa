package com.github.welrarex.toolbox.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the maker's common library (not served by any registry): date formats kept per thread.
 */
public final class ThreadLocalDateFormatter {
    private static final ThreadLocal<SimpleDateFormat> TIMESTAMP_FORMAT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));

    private ThreadLocalDateFormatter() {
    }

    public static String timestampFormat(Date date) {
        return TIMESTAMP_FORMAT.get().format(date);
    }
}
