/*
 * A kill() from any thread takes effect only after the task() call in progress returns, since the
 * volatile flag is checked between calls.
 */
package com.zalderix.sms.mission.core.monitor;

/**
 * 循环执行task()，直到kill()
 */
public abstract class WatchThread extends Thread {

	private volatile boolean alive = true;

	public WatchThread(String name) {
		super(name);
	}

	public abstract void task();

	@Override
	public void run() {
		while (alive) {
			task();
		}
	}

	public void kill() {
		alive = false;
	}
}
