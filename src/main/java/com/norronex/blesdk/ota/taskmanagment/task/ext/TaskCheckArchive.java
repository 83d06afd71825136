/*
 * Runs a local archive check as one task step without placing any device packet. For archive input
 * it calls checkArchive on the manager; for raw binaries it calls checkPureBinFiles with the
 * queried bootLegacy flag. The reply handler is empty.
 */
package com.norronex.blesdk.ota.taskmanagment.task.ext;

import com.norronex.blesdk.ota.taskmanagment.OtaTaskManager;
import com.norronex.blesdk.ota.taskmanagment.packet.ATPacket;
import com.norronex.blesdk.ota.taskmanagment.task.base.OtaTask;

import java.io.IOException;

/**
 * quick actions
 * check if atm file / raw files
 */
public class TaskCheckArchive extends OtaTask {

    /**
     * Selects which check runs. The constructor always overwrites the true default.
     */
    private boolean isAtmInput = true;

    public TaskCheckArchive(OtaTaskManager otaTaskManager, boolean isAtmInput) {
        super(otaTaskManager);
        TAG = this.getClass().getSimpleName();
        isShootAndForget = true;
        this.isAtmInput = isAtmInput;
    }

    @Override
    protected void genPackets() throws IOException {
        if (isAtmInput) {
            otaTaskManager.checkArchive();
        }else {
            boolean bootLegacy = otaTaskManager.getQueriedInfo().bootLegacy;
            otaTaskManager.checkPureBinFiles(bootLegacy);
        }
    }

    @Override
    public void parsePayloadAndCheckCompleted(ATPacket atPacket) {

    }
}
