/*
 * Sends progress lines to standard output and error stack traces to standard error, with no
 * buffering or filtering of its own.
 */
package com.safedk.appwrapper.logging;

/**
 * The logger of a command-line run: progress to standard output, errors with their stack trace to
 * standard error.
 */
public class WrapperLogger implements IWrapperLoggable {

    @Override
    public void debug(String message) {
        System.out.println(message);
    }

    @Override
    public void exception(Exception e) {
        e.printStackTrace();
    }
}
