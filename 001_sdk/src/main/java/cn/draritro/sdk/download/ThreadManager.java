/*
 * Process-wide singleton around a cached thread pool. execute hands each non-null task straight to
 * the pool, which starts threads as needed and reuses idle ones. WorkTaskQueue is a
 * ConcurrentLinkedQueue whose add also schedules a pool runnable that runs the given task and then
 * runs and removes queued tasks until the queue is empty.
 */
package cn.draritro.sdk.download;

import cn.draritro.sdk.util.DebugLog;

import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadManager {
	private static ThreadManager instance;
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized ThreadManager getInstance(){
		if(instance==null){
			instance = new ThreadManager();
		}
		return instance;
	}
	private ExecutorService executor = Executors.newCachedThreadPool();
	private WorkTaskQueue taskQueue;
	private Timer timer = new Timer();
	
	private ThreadManager() {
		super();
		taskQueue = new WorkTaskQueue();
	}
	
	public void execute(Runnable task){
		if(task==null){
			return ;
		}
		executor.execute(task);
	}

	private class WorkTaskQueue extends ConcurrentLinkedQueue<Runnable> {
		private static final long serialVersionUID = 1L;

		public boolean enqueue(final Runnable task) {
			super.add(task);
			DebugLog.logObject("网络任务队列的个数--> " + size());
			if (size() >= 1) {
				// The runnable first runs its own task and then polls, which removes the current
				// head of the queue.
				executor.execute(new Runnable() {
					@Override
					public void run() {
						task.run();
						poll();
						DebugLog.logObject("网络任务队列的个数--> " + size());
						Runnable next = null;
						// Keeps running and removing the head until peek finds the queue empty.
						while ((next = peek()) != null) {
							next.run();
							poll();
							DebugLog.logObject("网络任务队列的个数--> " + size());
						}
					}
				});
			}
			return true;
		}

		@Override
		public boolean add(Runnable task) {
			return enqueue(task);
		}
	}
}
