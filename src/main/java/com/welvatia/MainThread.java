/*
 * Lazily sets up shared background execution on first use. A pool factory sized from the CPU
 * count, a single handler thread for serial background work, and a main-looper handler are all
 * created once. Double-checked locking on the volatile initialized flag keeps init to one run.
 * execute and postBackground call init first; postMain only needs the main handler.
 */
package com.welvatia;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class MainThread {
	public static volatile boolean initialized;
	public static int poolSize = 1;
    public static PoolFactory pool;
	public static Handler mainHandler;
	public static Handler workHandler;
	public static HandlerThread workThread;

	public static class PoolFactory extends LazyExecutor {
		@Override
		public TaskPool createExecutor() {
			int size = poolSize;
			LoaderCallback callback = new LoaderCallback(this);
			TaskPool taskPool;
			// Core size must be 0 to 6; the maximum is always 6 and idle extra threads end after
			// 60 seconds.
			if (size >= 0 && size <= 6) {
				taskPool = new TaskPool(size, 6, 60L, TimeUnit.SECONDS, false, callback);
				// registered so that the drainer can pick up rejected tasks
				synchronized (TaskPool.POOLS) {
					TaskPool.POOLS.put("nm_thread_pool", taskPool);
				}
			} else {
				taskPool = null;
			}
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				// Lets even core threads end after 60 idle seconds, so an unused pool holds no
				// threads.
				taskPool.executor.allowCoreThreadTimeOut(true);
			}
			return taskPool;
		}
	}

	public static void init() {
		if (!initialized) {
			synchronized (MainThread.class) {
				if (!initialized) {
					if (AdConstants.cpuCount == -1) {
						AdConstants.cpuCount = Runtime.getRuntime().availableProcessors();
					}
					// One fewer than the processor count, clamped to 1..6: 8 cores give 7, so 6; 1
					// core gives 0, so 1.
					poolSize = AdConstants.cpuCount - 1;
					if (poolSize < 1) {
						poolSize = 1;
					}
					if (poolSize > 6) {
						poolSize = 6;
					}
					pool = new PoolFactory();
					workThread = new HandlerThread("nm-single-async-thread");
					workThread.start();
					workHandler = new Handler(workThread.getLooper());
					mainHandler = new Handler(Looper.getMainLooper());
					initialized = true;
				}
			}
		}
	}

	public static void execute(final Runnable task) {
		init();
		pool.execute(task);
	}

	public static void postBackground(final Runnable task) {
		init();
		workHandler.post(task);
	}

	public static void postMain(final Runnable task) {
		// Built on demand, since this path does not call init.
		if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
		mainHandler.post(task);
	}
}
