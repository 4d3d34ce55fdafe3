/*
 * Tape task that uploads the batch the BatchManager builds at execute time as a JSON POST. On a
 * 2xx answer it removes the head of the queue and posts BatchUploaded with the manager; any other
 * status or an IOException only logs, so the task stays queued for the next run.
 */
package com.quaderia.sdk.internal.analytics.batch;

import com.quaderia.sdk.internal.EventBus;
import com.quaderia.sdk.internal.analytics.BatchTask;
import com.quaderia.sdk.internal.events.BatchEvents;
import com.quaderia.sdk.internal.utils.HttpHelper;
import com.quaderia.sdk.internal.utils.SdkPrefs;
import com.squareup.tape.Task;

import sdk.logging.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads one batch with POST to /analytics. On a 2xx answer the batch leaves the queue;
 * otherwise it stays for a later upload.
 */
public class UploadRequest implements Task<BatchTask> {
    // Fixed, so that queue files written by earlier builds still read.
    private static final long serialVersionUID = -3282898408330137806L;
    /**
     * Asked for a fresh body on each execute, so a retried upload sends whatever the manager holds
     * at that time.
     */
    BatchManager batchManager;

    public UploadRequest(BatchManager batchManager) {
        this.batchManager = batchManager;
    }

    @Override
    public void execute(BatchTask queue) {
        HttpURLConnection connection = null;
        try {
            String body = batchManager.build().toString();
            connection = HttpHelper.open(new URL(SdkPrefs.getInstance().baseUrl + "/analytics"), System.currentTimeMillis());
            HttpHelper.postJson(connection, body);

            int responseCode = connection.getResponseCode();
            // Any 2xx counts: 200 or 204 removes the batch, while 304 or 503 keeps it.
            if (responseCode >= 200 && responseCode < 300) {
                queue.remove();
                Logger.info("Batch uploaded");
                EventBus.getInstance().post(new BatchEvents.BatchUploaded(batchManager));
            } else {
                Logger.info("Batch upload failed with status " + responseCode);
            }
        } catch (IOException e) {
            Logger.info("Batch upload failed: " + e);
        } finally {
            // Null when building the URL or opening the connection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
