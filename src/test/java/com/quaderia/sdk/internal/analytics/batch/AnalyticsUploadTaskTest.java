/*
 * Runs AnalyticsUploadTask directly over tape file queues in a temporary folder. upload() fills an
 * events queue, passes a fresh batches queue to the tracker through BatchQueueInitialized, runs
 * the task on the test thread, and asserts that the events queue ends empty. One test shows how
 * queued events are grouped into sessions and given start and end events. The other shows that a
 * corrupt events file gives no batch.
 */
package com.quaderia.sdk.internal.analytics.batch;

import static org.junit.Assert.assertEquals;

import com.quaderia.sdk.internal.analytics.AnalyticsUploadTask;
import com.quaderia.sdk.internal.analytics.BatchTask;
import com.quaderia.sdk.internal.analytics.LogEventTest;
import com.quaderia.sdk.internal.analytics.event.EventStore;
import com.quaderia.sdk.internal.analytics.event.QueuedUpload;
import com.quaderia.sdk.internal.analytics.event.TrackedEvent;
import com.quaderia.sdk.internal.events.BatchEvents;
import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.QueueFile;
import com.squareup.tape.SerializedConverter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsUploadTaskTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final EventStore store = new EventStore(null, null);

    private final BatchUploadTracker tracker = new BatchUploadTracker(null, null);

    private BatchTask queue(String name) throws IOException {
        return new BatchTask(new FileObjectQueue(new File(dir.getRoot(), name), new SerializedConverter()));
    }

    /**
     * Each argument is "<session> <name>": char 0 is the session id and the name starts at char 2.
     * The first TrackedEvent argument is the position plus one, 1 to n.
     */
    private BatchTask upload(String... events) throws IOException {
        store.queue = queue("events");
        for (int i = 0; i < events.length; i++) {
            TrackedEvent event = new TrackedEvent(i + 1, events[i].substring(2), null);
            event.sessionId = events[i].substring(0, 1);
            store.queue.add(new QueuedUpload(event));
        }
        BatchTask batches = queue("batches");
        // The tracker gets its batches queue only through this event, so it must be sent before
        // the task runs.
        tracker.onBatchQueueInitialized(new BatchEvents.BatchQueueInitialized(batches));
        new AnalyticsUploadTask(store, tracker, "handle", "idid", "35", "android").run();
        assertEquals(0, store.queue.size());
        return batches;
    }

    @Test
    public void consecutiveEventsOfASessionAreGroupedAndGetMadeUpStartAndEnd() throws Exception {
        // Events are grouped only while consecutive ones share a session, so the final A event
        // forms a third session.
        BatchTask batches = upload("A __/customx", "A __/session/end", "B __/session/start", "B __/session/start",
                "B __/customy", "B __/session/end", "B __/session/end", "A __/customz");
        // peek returns the first queued batch without removing it.
        JSONObject batch = ((UploadRequest) batches.peek()).batchManager.build();
        // Real start and end events carry no parameters, while made-up ones show "{}". B's
        // repeated start and end events appear only once.
        assertEquals("__/session/start{} __/customx __/session/end | __/session/start __/customy __/session/end"
                + " | __/session/start{} __/customz __/session/end{}", LogEventTest.events(batch));
        JSONArray sessions = batch.getJSONArray("sessions");
        StringBuilder times = new StringBuilder();
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject session = sessions.getJSONObject(i);
            times.append(session.getString("sessionId")).append(session.optLong("startTime")).append('-').append(session.optLong("endTime")).append(' ');
        }
        // B runs 3-7, the positions of its first start and its last end, while the made-up start
        // and end events leave the times absent, which optLong reads as 0.
        assertEquals("A0-2 B3-7 A0-0 ", times.toString());
    }

    @Test
    public void aCorruptEventQueueIsEmptiedWithoutABatch() throws Exception {
        // A 3-byte entry that SerializedConverter cannot read; upload then reopens the same
        // "events" file and appends a valid event behind it.
        QueueFile file = new QueueFile(new File(dir.getRoot(), "events"));
        file.add(new byte[]{1, 2, 3});
        file.close();
        assertEquals(0, upload("A __/customx").size());
    }
}
