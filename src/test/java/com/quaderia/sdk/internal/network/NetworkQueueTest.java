/*
 * Checks that a request depending on id -1 does not run until markReady is called or a request
 * with id -1 is enqueued. Probe counts down a latch when performed. A 300 ms wait shows that it is
 * held, and a 5 s wait shows that it then runs.
 */
package com.quaderia.sdk.internal.network;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class NetworkQueueTest {

    static final class Probe extends NetworkRequest {
        final CountDownLatch ran = new CountDownLatch(1);

        Probe(long id) {
            // Id -1 depends on nothing, and every other id depends on -1.
            super(id, id == -1L ? null : Collections.singleton(-1L));
        }

        @Override
        public int getPriority() {
            return 500;
        }

        @Override
        public Object perform() {
            ran.countDown();
            return null;
        }
    }

    @Test
    public void requestsNeedingIdMinusOneWaitForTheAppStartOrMarkReady() throws Exception {
        NetworkQueue queue = new NetworkQueue();
        Probe waiting = new Probe(-2L);
        queue.enqueue(waiting);
        assertFalse(waiting.ran.await(300, MILLISECONDS));
        queue.markReady();
        assertTrue(waiting.ran.await(5, SECONDS));

        // A fresh queue, so the markReady call above does not carry over.
        queue = new NetworkQueue();
        Probe dependent = new Probe(-2L);
        queue.enqueue(dependent);
        assertFalse(dependent.ran.await(300, MILLISECONDS));
        // Enqueuing the id -1 request is what frees the dependent probe.
        queue.enqueue(new Probe(-1L));
        assertTrue(dependent.ran.await(5, SECONDS));
    }
}
