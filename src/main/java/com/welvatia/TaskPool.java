/*
 * Wraps a ThreadPoolExecutor whose rejected tasks are parked in pendingTasks instead of being
 * dropped. The first pool built starts one static drainer on a single scheduled thread. It runs
 * every 1500 ms and resubmits at most one parked task per pool per pass. Only pools put in POOLS
 * are drained, and the drainer holds the map's monitor while it walks them. A non-null listener
 * switches to an executor that lowers thread priority for LazyExecutor.ThrowingTask tasks.
 */
package com.welvatia;

import java.util.Collection;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskPool {
  public ThreadPoolExecutor executor = null;
  public Queue<Runnable> pendingTasks = null;
  public RejectedExecutionHandler rejectHandler = null;
  /**
   * Name-to-pool registry; writers and the drainer synchronize on this map.
   */
  public static final HashMap<String, TaskPool> POOLS = new HashMap<String, TaskPool>();
  public static PoolDrainer drainer = null;
  public static ScheduledExecutorService scheduler = null;
  public final Object queueLock = new Object();
  public static final TimeUnit KEEP_ALIVE_UNIT;

  static {
    KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
  }

  /**
   * Defaults: 4 core and 4 max threads, no keep-alive, a FIFO queue and no listener.
   */
  public TaskPool() {
    this(4, 4, 0L, KEEP_ALIVE_UNIT, false, null);
  }

  public TaskPool(final int corePoolSize, final int maxPoolSize, long keepAliveTime, TimeUnit unit,
      final boolean prioritizeAsContained, final ExecutionListener callback) {
    this.pendingTasks = new ConcurrentLinkedQueue<Runnable>();
    // The drainer and its scheduler are static, so every pool shares the single thread started
    // here.
    if (drainer == null) {
      drainer = new PoolDrainer();
      scheduler = Executors.newSingleThreadScheduledExecutor();
      scheduler.scheduleAtFixedRate(drainer, 0, 1500, TimeUnit.MILLISECONDS);
    }
    this.initRejectHandler();
    // The linked queue holds at most 16 tasks, so a 17th waiting task with all max threads busy is
    // rejected. For the priority queue, 16 is only an initial capacity: it grows, needs Comparable
    // tasks, and keeps the pool at core size.
    BlockingQueue workQueue = prioritizeAsContained ? (BlockingQueue) new PriorityBlockingQueue(16)
        : (BlockingQueue) new LinkedBlockingQueue(16);
    // With a listener, tasks of type ThrowingTask run at minimum thread priority, and the thread
    // gets the normal priority back afterwards.
    if (callback == null) {
      executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, unit, workQueue,
          rejectHandler);
    } else {
      executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, unit, workQueue,
          rejectHandler) {
        @Override
        public void beforeExecute(Thread thread, Runnable run) {
          if (run instanceof LazyExecutor.ThrowingTask) {
            thread.setPriority(Thread.MIN_PRIORITY);
          }
        }

        @Override
        public void afterExecute(Runnable run, Throwable t) {
          if (run instanceof LazyExecutor.ThrowingTask) {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
          }
        }
      };
    }
  }

  /**
   * Called from the constructor before the executor is built, since the executor is given this
   * handler.
   */
  public final void initRejectHandler() {
    // rejected tasks are parked and retried later by the drainer
    this.rejectHandler = new RejectedExecutionHandler() {
      public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
        synchronized (TaskPool.this.queueLock) {
          TaskPool.this.pendingTasks.offer(runnable);
        }
      }
    };
  }

  public static class PoolDrainer implements Runnable {
    public void run() {
      synchronized (TaskPool.POOLS) {
        // Lowers the scheduler thread's own priority on each pass.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        Collection<TaskPool> values = TaskPool.POOLS.values();
        if ((values != null) && (values.size() > 0)) {
          for (final TaskPool singlePool : values) {
            synchronized (singlePool.queueLock) {
              if (!singlePool.pendingTasks.isEmpty()) {
                // One task per pool per pass, so 30 parked tasks need about 30 passes, roughly 45
                // seconds. A task rejected again is re-parked by the handler; the lock is
                // reentrant, so taking it again on the same thread does not block.
                final Runnable runnable = singlePool.pendingTasks.poll();
                if (runnable != null) {
                  singlePool.executor.execute(runnable);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Declares no methods; the constructor only checks whether one was passed.
   */
  public static interface ExecutionListener {
  }
}
