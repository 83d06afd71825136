/*
 * Builds a single erase command for a sector range supplied by the caller, without reading the
 * queried device information. Replies are ignored.
 */
package com.norronex.blesdk.ota.taskmanagment.task.ext;

import com.norronex.blesdk.ota.CmdEvtCode.UpgradeMessageID;
import com.norronex.blesdk.ota.taskmanagment.OtaTaskManager;
import com.norronex.blesdk.ota.taskmanagment.packet.ATPacket;
import com.norronex.blesdk.ota.taskmanagment.task.base.OtaTask;

public class TaskEraseInactiveSectors extends OtaTask {
    /**
     * Passed unchanged as the first descriptor value, with eraseCount as the second.
     */
    int offset;
    int eraseCount;
    public TaskEraseInactiveSectors(OtaTaskManager otaTaskManager, int offsetInSector, int count) {
        super(otaTaskManager);
        TAG = this.getClass().getSimpleName();
        commandId = UpgradeMessageID.UPGRADE_MESSAGE_ID_ERASE.getVal();
        offset = offsetInSector;
        eraseCount = count;
    }

    @Override
    protected void genPackets() {
        byte[] bytes = descriptor(offset, eraseCount);
        ATPacket atPacket = new ATPacket(commandId, eraseSector(bytes, true));
        placePacket(TAG, atPacket);
    }

    @Override
    public void parsePayloadAndCheckCompleted(ATPacket atPacket) {

    }
}
