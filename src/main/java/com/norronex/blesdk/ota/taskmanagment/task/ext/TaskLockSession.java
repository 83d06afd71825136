/*
 * Sends the lock-session command with no parameters. On any reply it marks the single send as
 * successful without reading the payload.
 */
package com.norronex.blesdk.ota.taskmanagment.task.ext;

import com.norronex.blesdk.ota.CmdEvtCode.UpgradeMessageID;
import com.norronex.blesdk.ota.taskmanagment.OtaTaskManager;
import com.norronex.blesdk.ota.taskmanagment.packet.ATPacket;
import com.norronex.blesdk.ota.taskmanagment.task.base.OtaTask;

public class TaskLockSession extends OtaTask {
    public TaskLockSession(OtaTaskManager otaTaskManager) {
        super(otaTaskManager);
        TAG = this.getClass().getSimpleName();
        commandId = UpgradeMessageID.UPGRADE_MESSAGE_ID_LOCK_SESSION.getVal();
    }

    @Override
    protected void genPackets() {
        ATPacket atPacket = new ATPacket(commandId, null);
        placePacket(TAG, atPacket);
    }


    @Override
    public void parsePayloadAndCheckCompleted(ATPacket atPacket) {
        // The reply content is not inspected before this call.
        setSingleSendCmdSuccess();
    }
}
