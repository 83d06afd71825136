/*
 * Runs the manager's checkNvdsToWrite as one task step. genPackets places no packet, the reply
 * handler is empty, and the constructor flags the task isShootAndForget.
 */
package com.norronex.blesdk.ota.taskmanagment.task.ext;

import com.norronex.blesdk.ota.taskmanagment.OtaTaskManager;
import com.norronex.blesdk.ota.taskmanagment.packet.ATPacket;
import com.norronex.blesdk.ota.taskmanagment.task.base.OtaTask;

import java.io.IOException;

public class TaskCheckNvdsToWrite extends OtaTask {
    public TaskCheckNvdsToWrite(OtaTaskManager otaTaskManager) {
        super(otaTaskManager);
        TAG = this.getClass().getSimpleName();
        isShootAndForget = true;
    }

    @Override
    protected void genPackets() throws IOException {
        otaTaskManager.checkNvdsToWrite();
    }

    @Override
    public void parsePayloadAndCheckCompleted(ATPacket atPacket) {

    }
}
