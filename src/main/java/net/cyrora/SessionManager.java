/*
 * Runs submitted Runnables on a cached thread pool owned by a lazily created singleton. The static
 * execute builds the instance on demand and swaps in a new pool if the old one was shut down, so
 * later submissions still run after shutdown. postProgress forwards a progress callback through
 * that same pool.
 */
package net.cyrora;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class provides simple thread pool executor.
 * 
 *
 */
public class SessionManager {

	private static volatile SessionManager instance;

	private ExecutorService pool = null;

	private SessionManager() {
		pool = Executors.newCachedThreadPool();
	}
	
	public static synchronized void execute(Runnable command) {
		final SessionManager i = getInstance();
		// A pool stopped by shutdown rejects new tasks, so a fresh one replaces it; the method
		// lock keeps two callers from each swapping in a pool.
		if (i.pool.isShutdown() || i.pool.isTerminated()) {
			i.pool = Executors.newCachedThreadPool();
		}
		i.pool.execute(command);
	}

	/**
	 * double check lock (DCL) instantiation.
	 * 
	 * @return instance
	 */
	public static SessionManager getInstance() {
		if (instance == null) {
			synchronized (SessionManager.class) {
				if (instance == null) {
					instance = new SessionManager();
				}
			}
		}
		return instance;
	}
	
	public void postProgress(final int tasksCompleted, final int totalTasksCount, final ProgressCallback callback) {
		execute(new Runnable() {
			@Override
			public void run() {
				// With a null callback the posted task does nothing.
				if (callback != null) {
					callback.onProgress(tasksCompleted, totalTasksCount);
				}
			}
		});
	}

	public interface ProgressCallback {
		public void onProgress(int tasksCompleted, int totalTasksCount);
	}

	public void shutdown() {
		pool.shutdown();
	}
}
