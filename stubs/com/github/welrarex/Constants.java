package com.github.welrarex;

import org.slf4j.MDC;

/**
 * Stand-in for the maker's common library (not served by any registry): the constants and context
 * helpers that the delay-task library calls.
 */
public final class Constants {

    private Constants() {
    }

    public static final class Environments {
        public static final String LINE_SEPARATER = System.lineSeparator();
    }

    public static final class Contexts {
        /** The trace id of the current thread, as the application puts it in the logging MDC under "traceId". */
        public static String currentTraceId() {
            return MDC.get("traceId");
        }
    }
}
