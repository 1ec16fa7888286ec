package com.dalrovex.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolHelper {

	public static ExecutorService threadPool;

	static {
		// Only accepts a task while empty, so the pool grows threads before queueing
		final BlockingQueue<Runnable> pendingTasks = new LinkedBlockingQueue<Runnable>() {
			@Override
			public final boolean offer(Runnable paramE) {
				if (size() == 0)
					return super.offer(paramE);
				else
					return false;
			}
		};

		// At most 10 threads, all of them started for tasks before any task waits, so a
		// long-running task (a scan consumer) does not hold back the next one. Threads exit after
		// 5 idle seconds.
		ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
				10, 10, 5, TimeUnit.SECONDS, pendingTasks);
		threadPoolExecutor.allowCoreThreadTimeOut(true);

		threadPoolExecutor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
			@Override
			public final void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				try {
					// Reached when all 10 threads are busy and a task is already pending. put
					// bypasses the overriding offer and blocks the submitter. If the submitter is
					// interrupted, the task is dropped and the interrupt flag is restored.
					executor.getQueue().put(r);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		});

		threadPool = threadPoolExecutor;
	}

}
