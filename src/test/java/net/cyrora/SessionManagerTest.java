package net.cyrora;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The shared pool: a progress report after a shutdown still runs, on a new pool. */
public class SessionManagerTest {

	@Test
	public void progressAfterShutdownStillRuns() throws Exception {
		// Shut down first, so postProgress must make a new pool. The latch fails the test after 5
		// s.
		SessionManager.getInstance().shutdown();
		CountDownLatch ran = new CountDownLatch(1);
		SessionManager.getInstance().postProgress(1, 2, (done, total) -> ran.countDown());
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}
}
