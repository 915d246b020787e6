/*
 * Starts an AsyncTask on an executor chosen by platform level. On KitKat and later, and before
 * Honeycomb, it calls execute; from Honeycomb up to KitKat it uses a private thread pool sized
 * from the CPU count.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * 任务执行器
 * 
 */
public class TaskExecutor
{
	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	/**
	 * With 4 processors the pool keeps 5 core threads and grows toward 9 only once the 128-slot
	 * queue is full; past that, ThreadPoolExecutor's default policy rejects the task.
	 */
	private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
	private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
	private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
		private final AtomicInteger threadCounter = new AtomicInteger(1);
		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "AsyncTask #" + threadCounter.getAndIncrement());
		}
	};
	private static final BlockingQueue<Runnable> POOL_WORK_QUEUE = new LinkedBlockingQueue<>(128);
	private static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
			CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 1L, TimeUnit.SECONDS, POOL_WORK_QUEUE,
			THREAD_FACTORY);

	/**
	 * 智能选择执行器
	 */
	public static void executeTask(AsyncTask task, Object... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			task.execute(params);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(THREAD_POOL_EXECUTOR, params);
		} else {
			task.execute(params);
		}
	}
}
