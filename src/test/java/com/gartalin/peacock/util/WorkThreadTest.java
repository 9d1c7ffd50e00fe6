/*
 * Runs WorkThread on a real thread. Queued requests are taken in order, and one that reports
 * itself cancelled gets cancel() instead of execute(). A worker started paused picks up work once
 * another thread resumes it. Latches with timeouts keep a stuck worker from hanging the test.
 */
package com.gartalin.peacock.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class WorkThreadTest {
	@Test
	public void cancelledRequestIsCancelledNotExecuted() throws Exception {
		final List<String> done = new ArrayList<String>();
		// One count per request, whichever of cancel or execute handles it.
		final CountDownLatch latch = new CountDownLatch(2);
		class Req extends WorkReq {
			final String name;
			final boolean cancelled;

			Req(String name, boolean cancelled) {
				this.name = name;
				this.cancelled = cancelled;
			}

			@Override
			public boolean isCancelled() {
				return cancelled;
			}

			@Override
			public void cancel() {
				done.add("cancel " + name);
				latch.countDown();
			}

			@Override
			public void execute() {
				done.add("execute " + name);
				latch.countDown();
			}
		}
		WorkThread t = new WorkThread();
		// Both are queued before start, so the worker finds them waiting and must keep their
		// order.
		t.addReq(new Req("a", true));
		t.addReq(new Req("b", false));
		t.start();
		assertTrue(latch.await(5, TimeUnit.SECONDS));
		t.doExit();
		// a is cancelled and not executed, and b runs after it.
		assertEquals("[cancel a, execute b]", done.toString());
	}

	@Test
	public void pausedWorkerGoesOnOnceAnotherThreadResumesIt() throws Exception {
		final CountDownLatch latch = new CountDownLatch(1);
		WorkThread t = new WorkThread();
		// A daemon worker cannot keep the JVM alive if it never wakes.
		t.setDaemon(true);
		t.pause(true);
		t.start();
		// long enough for the worker's wait to be compiled
		Thread.sleep(2000);
		// Resumed from the test thread while the worker is waiting.
		t.pause(false);
		t.addReq(new WorkReq() {
			@Override
			public void execute() {
				latch.countDown();
			}
		});
		// The request runs only if the resume reached the waiting worker.
		assertTrue(latch.await(5, TimeUnit.SECONDS));
		t.doExit();
	}
}
