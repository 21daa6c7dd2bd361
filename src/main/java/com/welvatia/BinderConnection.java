/*
 * Hands the IBinder from a service connection to another thread through a one-slot blocking queue
 * that a consumer takes from.
 */
package com.welvatia;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

public final class BinderConnection implements ServiceConnection {
	public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(1);
	public boolean connected = false;
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		try {
			// put blocks while the slot is still full; if interrupted, the binder is dropped and
			// only the message is logged.
			binderQueue.put(service);
		} catch (InterruptedException ex) {
			Logger2.logErrorMessage(ex.getMessage());
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
	}

}
