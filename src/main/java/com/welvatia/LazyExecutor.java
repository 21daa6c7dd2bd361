/*
 * Builds the task pool on the first execute call, checking for null again under the lock, then
 * hands each non-null task to the pool's executor field; subclasses supply the pool.
 */
package com.welvatia;

public abstract class LazyExecutor {

    public TaskPool executor;
    public final byte[] lock = new byte[0];

    public void execute(Runnable task) {
        if (executor == null) {
            synchronized (lock) {
                if (executor == null) {
                    executor = createExecutor();
                }
            }
        }
        if (task != null) {
            executor.executor.execute(task);
        }
    }

    public abstract TaskPool createExecutor();

    public static class ThrowingTask implements Runnable {
        @Override
        public void run() {
            throw null;
        }
    }
}
