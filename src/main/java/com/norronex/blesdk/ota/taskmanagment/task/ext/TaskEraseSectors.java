/*
 * Builds one erase command for either the NVDS region or the area below it. The size comes from
 * the queried device information and is rounded up to whole erase sectors. Replies are ignored.
 */
package com.norronex.blesdk.ota.taskmanagment.task.ext;

import com.norronex.blesdk.ota.CmdEvtCode.UpgradeMessageID;
import com.norronex.blesdk.ota.fwinfo.QueryInformation;
import com.norronex.blesdk.ota.taskmanagment.OtaTaskManager;
import com.norronex.blesdk.ota.taskmanagment.packet.ATPacket;
import com.norronex.blesdk.ota.taskmanagment.task.base.OtaTask;

/**
 * Erase NVDS or bin area sectors
 */
public class TaskEraseSectors extends OtaTask {

    private boolean isEraseNvds ;
    public TaskEraseSectors(OtaTaskManager otaTaskManager, boolean isEraseNvds) {
        super(otaTaskManager);
        TAG = this.getClass().getSimpleName();
        commandId = UpgradeMessageID.UPGRADE_MESSAGE_ID_ERASE.getVal();
        this.isEraseNvds = isEraseNvds;
    }

    @Override
    protected void genPackets() {
        QueryInformation q = otaTaskManager.getQueriedInfo();
        int nvdsSize = 0;
        int start = 0;
        int eraseCount = 0;
        if (isEraseNvds) {
            start = q.nvdsOffset;
            nvdsSize = q.nvdsSize;
            // Ceiling division: nvdsSize 9000 with eraseSize 4096 gives 2, plus 1 for the 808-byte
            // remainder, so 3 sectors starting at nvdsOffset.
            eraseCount = (nvdsSize / q.eraseSize);
            eraseCount += (nvdsSize % q.eraseSize != 0) ? 1 : 0;
        } else {
            // partitionSize - (partitionSize - nvdsOffset) equals nvdsOffset, so this branch
            // erases from address zero up to the NVDS start.
            int eraseSize = q.partitionSize - (q.partitionSize - q.nvdsOffset);
            start = 0;
            eraseCount = (eraseSize / q.eraseSize);
            eraseCount += (eraseSize % q.eraseSize != 0) ? 1 : 0;
        }
        byte[] bytes = descriptor(start, eraseCount);
        ATPacket atPacket = new ATPacket(commandId, eraseSector(bytes, true));
        placePacket(TAG, atPacket);
    }

    @Override
    public void parsePayloadAndCheckCompleted(ATPacket atPacket) {
    }
}
