/*
 * Runs subclass work as a Runnable: run calls execute, logs any Throwable and passes it to
 * onError, then calls onComplete in every case, including after a failure.
 */
package com.welvatia;

import java.io.IOException;

public abstract class BaseTask implements Runnable {

    public final void run() {
        try {
            this.execute();
        } catch (Throwable e) {
            Logger2.logErrorException(e);
            this.onError(e);
        } finally {
            this.onComplete();
        }

    }

    public abstract void execute() throws IOException;

    public abstract void onError(Throwable throwable);

    public abstract void onComplete();

}
