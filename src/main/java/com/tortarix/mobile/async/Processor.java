package com.tortarix.mobile.async;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Processor executes {@link java.lang.Runnable} using a thread pool or a designated android
 * {@link Handler}. It can be used to execute some less important tasks.
 */
public class Processor {
    /**
     * The queue is unbounded, so at most CORE_POOL_SIZE (8) threads ever run. Extra tasks queue
     * instead of growing to 12, and keep-alive never trims core threads.
     */
    private static final int CORE_POOL_SIZE = 8;
    private static final int MAXIMUM_POOL_SIZE = 12;
    private static final int KEEP_ALIVE_TIME = 1;

    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    private HandlerThread handlerThread = new HandlerThread("processor_poor_handler");

    private ThreadPoolExecutor mThreadPool;

    private LinkedBlockingQueue<Runnable> mGlobalQueue;

    /**
     * Get {@link java.util.concurrent.ThreadPoolExecutor} which used by this processor to execute
     * tasks.
     *
     * @return the thread pool
     */
    public ThreadPoolExecutor getThreadPool() {
        return mThreadPool;
    }

    /**
     * Get the global queue
     */
    public LinkedBlockingQueue<Runnable> getGlobalQueue() {
        return mGlobalQueue;
    }

    private Handler handler;

    /**
     * Null until initProcessor(), and getProcessor() returns it as is.
     */
    public static Processor processor;

    /**
     * Init the default {@link Processor} instance
     */
    public static void initProcessor() {
        processor = new Processor();
    }

    /**
     * Retrieve the default {@link Processor} instance
     */
    public static Processor getProcessor() {
        return processor;
    }

    /**
     * Create a new Processor
     */
    public Processor() {
        handlerThread.start();
        // The handler must wrap this thread's looper, so construction waits until the looper
        // exists.
        while (handlerThread.getLooper() == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        handler = new Handler(handlerThread.getLooper());
        mGlobalQueue = new LinkedBlockingQueue<Runnable>();
        // The pool takes tasks from mGlobalQueue, which is exposed by getGlobalQueue(). Removing
        // entries there drops pending tasks.
        mThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE,
                MAXIMUM_POOL_SIZE,
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                mGlobalQueue
        );
    }

    /**
     * Execute {@link Runnable} right now
     *
     * NOTICE: You should not run UI-related code with current method
     */
    public void execute(Runnable task) {
        mThreadPool.execute(task);
    }

    /**
     * Execute {@link Runnable} in designated android {@link Handler} after a delay
     */
    public void execute(Runnable task, long delayed) {
        // The handler thread only times the delay. The task itself then runs on the pool.
        handler().postDelayed(new DelayedRunnableRunner(this, task), delayed);
    }

    /**
     * Get the {@link Handler} used by this processor
     */
    public Handler handler() {
        if (handler == null) {
            if (handlerThread.getLooper() == null) {
                // Falls back to a main-thread handler that is not stored, so a later call can
                // still pick up the looper.
                return new Handler(Looper.getMainLooper());
            } else {
                handler = new Handler(handlerThread.getLooper());
            }
        }
        return handler;
    }

    /**
     * Add {@link Runnable} tasks to this processor
     */
    public void post(Runnable task) {
        execute(task);
    }

    /**
     * Add {@link Runnable} tasks to this processor
     */
    public void postDelayed(Runnable task, long delayed) {
        execute(task, delayed);
    }

    class DelayedRunnableRunner implements Runnable {
        Processor processor;
        Runnable command;

        public DelayedRunnableRunner(Processor processor, Runnable command) {
            this.processor = processor;
            this.command = command;
        }

        @Override
        public void run() {
            processor.execute(command);
        }
    }

}
