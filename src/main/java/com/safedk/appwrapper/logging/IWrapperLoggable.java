/*
 * Lets a run report progress and errors without knowing where they go; WrapperSetup keeps the
 * run's implementation in a static field.
 */
package com.safedk.appwrapper.logging;

/**
 * Where the wrapper writes its progress and the errors it reports.
 */
public interface IWrapperLoggable {

    void debug(String message);

    /**
     * Logs an error that the run goes on after.
     */
    void exception(Exception e);
}
