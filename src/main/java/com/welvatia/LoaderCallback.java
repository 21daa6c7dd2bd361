/*
 * A task pool execution listener whose constructor ignores the executor it is given.
 */
package com.welvatia;

public class LoaderCallback implements TaskPool.ExecutionListener {

    public LoaderCallback(LazyExecutor executor) {
    }
}
