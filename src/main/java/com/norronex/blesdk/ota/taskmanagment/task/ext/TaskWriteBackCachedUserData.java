/*
 * Runs the inherited write-back path unchanged, but takes its chunks from the manager's cached
 * user data instead of the modified cached data chunks.
 */
package com.norronex.blesdk.ota.taskmanagment.task.ext;

import com.norronex.blesdk.ota.image.ImageChunk;
import com.norronex.blesdk.ota.taskmanagment.OtaTaskManager;

public class TaskWriteBackCachedUserData extends TaskWriteBackCachedData {
    public TaskWriteBackCachedUserData(OtaTaskManager otaTaskManager) {
        super(otaTaskManager);
    }

    @Override
    protected ImageChunk[] cachedDataFromManger() {
        return otaTaskManager.getCachedUserDataChunks();
    }
}
