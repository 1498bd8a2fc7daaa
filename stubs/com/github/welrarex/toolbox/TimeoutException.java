package com.github.welrarex.toolbox;

/**
 * Stand-in for the maker's common library (not served by any registry): thrown when a task did not end in
 * the time it was given.
 */
public class TimeoutException extends Exception {

    public TimeoutException(String message) {
        super(message);
    }
}
