/*
 * Runs submitted tasks in the background on two worker threads that share one bounded queue of 200
 * tasks. The single instance is built lazily under the class lock, and its constructor starts the
 * workers, so the first getInstance call starts the threads. When the queue is full, schedule runs
 * the task on the caller's thread instead of waiting.
 */
package com.dalrovex.utils;

import android.util.Log;

import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AsyncQueue {
	private static final Logger logger = LoggerFactory.getLogger(AsyncQueue.class);
	private static AsyncQueue instance = null;

	private ArrayBlockingQueue<Runnable> taskQueue = new ArrayBlockingQueue<Runnable>(200);
	private List<QueueWorker> workers = new ArrayList<QueueWorker>();

	public static synchronized AsyncQueue getInstance() {
		if (instance == null) {
			instance = new AsyncQueue();
		}
		return instance;
	}

	private AsyncQueue() {
		int poolSize = 2;

		for (int workerIndex = 0; workerIndex < poolSize; workerIndex++) {
			QueueWorker worker = new QueueWorker(this);
			workers.add(worker);
			Thread thread = new Thread(worker);
			thread.start();
		}
	}

	public void schedule(Runnable runnable) {
		// offer returns false at once rather than blocking when all 200 slots are taken.
		boolean added = taskQueue.offer(runnable);

		if (!added) {
			logger.error("Could not offer task to queue, size is: {}. " +
					"Will now perform task on the current thread.",
					taskQueue.size());
			runnable.run();
		}
	}

	private final class QueueWorker implements Runnable {
		private AsyncQueue queue;

		QueueWorker(AsyncQueue queue) {
			this.queue = queue;
		}

		@Override
		public final void run() {
			while (queue.taskQueue != null) {
				try {
					// A 30-second timeout returns null when nothing arrives and the loop polls
					// again; an interrupt is logged and the loop also continues.
					Runnable runnable = queue.taskQueue.poll(30, TimeUnit.SECONDS);
					if (runnable != null) {
						runnable.run();
					}

				} catch (InterruptedException e) {
					logger.error("InterruptedException: {}", e.getLocalizedMessage());
					logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
				}
			}
		}
	}
}
