/*
 * Checks that TimerService.start may be called from inside a tick to replace the running schedule,
 * and that stop ends the ticks.
 */
package ishell.util;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TimerServiceTest {

	@Test
	public void restartFromATickReplacesTheSchedule() throws Exception {
		final AtomicInteger ticks = new AtomicInteger();
		// A one-element array lets the sink reach the timer that is assigned only after the sink
		// is built.
		final TimerService[] timer = new TimerService[1];
		timer[0] = new TimerService(new TimerServiceSink() {
			public void timerServiceTimeout() {
				// as an association task ends: back to a slow schedule from inside a tick
				if (ticks.incrementAndGet() == 3)
					timer[0].start(60000, 60000);
			}
		});
		timer[0].start(60000, 60000);
		// Replaces the 60 s schedule with one starting at once every 10 ms.
		timer[0].start(0, 10);
		Thread.sleep(400);
		// 400 ms at 10 ms would give about 40 ticks, but the third tick switches back to 60 s, so
		// exactly 3.
		assertEquals(3, ticks.get());
		timer[0].start(0, 10);
		Thread.sleep(200);
		timer[0].stop();
		// Gives a tick already running time to finish before the count is read.
		Thread.sleep(30);
		int stopped = ticks.get();
		assertTrue(stopped > 3);
		Thread.sleep(100);
		assertEquals(stopped, ticks.get());
	}
}
