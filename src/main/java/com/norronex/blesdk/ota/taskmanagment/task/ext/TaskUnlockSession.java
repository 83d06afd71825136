/*
 * Sends one unlock-session command with no parameters. The arrival of any response marks it
 * successful, and the response content is never inspected.
 */
package com.norronex.blesdk.ota.taskmanagment.task.ext;

import com.norronex.blesdk.ota.CmdEvtCode.UpgradeMessageID;
import com.norronex.blesdk.ota.taskmanagment.OtaTaskManager;
import com.norronex.blesdk.ota.taskmanagment.packet.ATPacket;
import com.norronex.blesdk.ota.taskmanagment.task.base.OtaTask;

public class TaskUnlockSession extends OtaTask {
    public TaskUnlockSession(OtaTaskManager otaTaskManager) {
        super(otaTaskManager);
        TAG = getClass().getSimpleName();
        commandId = UpgradeMessageID.UPGRADE_MESSAGE_ID_UNLOCK_SESSION.getVal();
    }

    @Override
    protected void genPackets() {
        ATPacket packet = new ATPacket(commandId, null);
        placePacket(TAG, packet);
    }

    @Override
    public void parsePayloadAndCheckCompleted(ATPacket packet) {
        setSingleSendCmdSuccess();
    }
}
