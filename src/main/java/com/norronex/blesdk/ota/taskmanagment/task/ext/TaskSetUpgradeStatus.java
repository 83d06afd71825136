/*
 * Sends one set-upgrade command whose payload is the chosen status as a single byte. Any response
 * completes the task through setSingleSendCmdSuccess, and its payload is not read.
 */
package com.norronex.blesdk.ota.taskmanagment.task.ext;

import com.norronex.blesdk.ota.CmdEvtCode.UpgradeMessageID;
import com.norronex.blesdk.ota.CmdEvtCode.UpgradeSetUpgradeStatus;
import com.norronex.blesdk.ota.taskmanagment.OtaTaskManager;
import com.norronex.blesdk.ota.taskmanagment.packet.ATPacket;
import com.norronex.blesdk.ota.taskmanagment.task.base.OtaTask;

public class TaskSetUpgradeStatus extends OtaTask {
    public TaskSetUpgradeStatus(OtaTaskManager otaTaskManager, UpgradeSetUpgradeStatus status) {
        super(otaTaskManager);
        TAG = getClass().getSimpleName();
        commandId = UpgradeMessageID.UPGRADE_MESSAGE_ID_SET_UPGRADE.getVal();
        this.writeUpgradeStatus = status.getNumVal();
    }

    /**
     * Converted to its byte once in the constructor, so a given task instance always writes the
     * same status.
     */
    private byte writeUpgradeStatus;

    @Override
    protected void genPackets() {
        ATPacket packet = new ATPacket(commandId, new byte[]{writeUpgradeStatus});
        placePacket(TAG, packet);
    }

    @Override
    public void parsePayloadAndCheckCompleted(ATPacket rspPacket) {
        setSingleSendCmdSuccess();
    }
}
