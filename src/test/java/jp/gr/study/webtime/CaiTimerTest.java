/*
 * Starts a waiter thread blocked in CaiTimer.waitTimer, then the timer, and passes once the waiter
 * gets past the wait and counts down the latch.
 */
package jp.gr.study.webtime;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** CaiTimer wakes a thread waiting on it. */
class CaiTimerTest {
	@Test
	void aWaitingThreadIsWoken() throws Exception {
		CaiTimer timer = new CaiTimer(1);
		timer.setDaemon(true);
		CountDownLatch woken = new CountDownLatch(1);
		// The waiter swallows exceptions, so any failure shows only as await returning false after
		// five minutes.
		Thread waiter = new Thread(() -> {
			try {
				timer.waitTimer();
				woken.countDown();
			} catch (Exception e) {
			}
		});
		waiter.setDaemon(true);
		waiter.start();
		timer.start();
		assertTrue(woken.await(5, TimeUnit.MINUTES));
	}
}
