package com.github.welrarex;

import org.slf4j.helpers.MessageFormatter;

/**
 * Stand-in for the maker's common library (not served by any registry): the business exception that the
 * delay-task library throws, with only the constructors it calls.
 */
public class BizException extends RuntimeException {

    public BizException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The message is the format with its "{}" placeholders filled by the args, as slf4j does. */
    public BizException(Throwable cause, String format, Object... args) {
        super(MessageFormatter.arrayFormat(format, args).getMessage(), cause);
    }
}
