/*
 * Sends one reboot command whose single payload byte is the reboot type's numeric value. When the
 * task starts, it records that type on the task manager as the reboot reason. The task is
 * shoot-and-forget, and any response only marks the single command as successful.
 */
package com.norronex.blesdk.ota.taskmanagment.task.ext;

import com.norronex.blesdk.ota.CmdEvtCode.UpgradeMessageID;
import com.norronex.blesdk.ota.CmdEvtCode.UpgradeRebootType;
import com.norronex.blesdk.ota.taskmanagment.OtaTaskManager;
import com.norronex.blesdk.ota.taskmanagment.packet.ATPacket;
import com.norronex.blesdk.ota.taskmanagment.task.base.OtaTask;

public class TaskReboot extends OtaTask {

    public TaskReboot(OtaTaskManager otaTaskManager, UpgradeRebootType type) {
        super(otaTaskManager);
        TAG = getClass().getSimpleName();
        commandId = UpgradeMessageID.UPGRADE_MESSAGE_ID_REBOOT.getVal();
        isShootAndForget = true;
        this.rebootType = type;
    }

    private UpgradeRebootType rebootType;

    @Override
    protected void genPackets() {
        ATPacket packet = new ATPacket(commandId, new byte[]{rebootType.getNumVal()});
        placePacket(TAG, packet);
    }

    @Override
    protected void handleStarted() {
        writeLog(TAG, "handleStarted");
        otaTaskManager.setRebootReason(rebootType);
    }

    @Override
    public void parsePayloadAndCheckCompleted(ATPacket atResponsePacket) {
        setSingleSendCmdSuccess();
    }


}
