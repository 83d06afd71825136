/*
 * Reads a flash range the same way as TaskReadFlash, but stores the assembled bytes with
 * cacheUserData instead of cacheFlashContent.
 */
package com.norronex.blesdk.ota.taskmanagment.task.ext;

import com.norronex.blesdk.ota.taskmanagment.OtaTaskManager;

public class TaskReadActiveUserData extends TaskReadFlash {


    public TaskReadActiveUserData(OtaTaskManager otaTaskManager, int offset, int len, boolean readActiveOnly) {
        super(otaTaskManager, offset, len, readActiveOnly);
    }


    @Override
    protected void storeToManagerCache(byte[] data) {
        otaTaskManager.cacheUserData(data);
    }

}
