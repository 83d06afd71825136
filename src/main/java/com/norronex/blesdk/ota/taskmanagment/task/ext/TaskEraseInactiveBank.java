/*
 * Builds one erase command that starts at offset zero and covers the whole partition, counted in
 * device erase sectors. Replies are ignored.
 */
package com.norronex.blesdk.ota.taskmanagment.task.ext;

import com.norronex.blesdk.ota.CmdEvtCode.UpgradeMessageID;
import com.norronex.blesdk.ota.fwinfo.QueryInformation;
import com.norronex.blesdk.ota.taskmanagment.OtaTaskManager;
import com.norronex.blesdk.ota.taskmanagment.packet.ATPacket;
import com.norronex.blesdk.ota.taskmanagment.task.base.OtaTask;

/**
 * Erase the whole inactive bank
 */
public class TaskEraseInactiveBank extends OtaTask {

    public TaskEraseInactiveBank(OtaTaskManager otaTaskManager) {
        super(otaTaskManager);
        TAG = this.getClass().getSimpleName();
        commandId = UpgradeMessageID.UPGRADE_MESSAGE_ID_ERASE.getVal();
    }

    @Override
    protected void genPackets() {
        QueryInformation queriedInfo = otaTaskManager.getQueriedInfo();
        // Integer division rounds down. For example, partitionSize 0x40000 and eraseSize 0x1000
        // give 64 sectors, and a partial trailing sector is left out of the count.
        int eraseCount = queriedInfo.partitionSize / queriedInfo.eraseSize;
        byte[] bytes = descriptor(0, eraseCount);
        ATPacket atPacket = new ATPacket(commandId, eraseSector(bytes, true));
        placePacket(TAG, atPacket);
    }

    @Override
    public void parsePayloadAndCheckCompleted(ATPacket atPacket) {
    }
}
