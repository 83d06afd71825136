/*
 * Sends the parameterless query-version command. It marks the single send successful, then hands
 * the raw reply parameters to the manager with setQueriedFwVersion.
 */
package com.norronex.blesdk.ota.taskmanagment.task.ext;

import com.norronex.blesdk.ota.CmdEvtCode.UpgradeMessageID;
import com.norronex.blesdk.ota.taskmanagment.OtaTaskManager;
import com.norronex.blesdk.ota.taskmanagment.packet.ATPacket;
import com.norronex.blesdk.ota.taskmanagment.task.base.OtaTask;

public class TaskQueryVersion extends OtaTask {

    public TaskQueryVersion(OtaTaskManager otaTaskManager) {
        super(otaTaskManager);
        TAG = this.getClass().getSimpleName();
        commandId = UpgradeMessageID.UPGRADE_MESSAGE_ID_QUERY_VERSION.getVal();
    }

    @Override
    protected void genPackets() {
        ATPacket atPacket = new ATPacket(commandId, null);
        placePacket(TAG, atPacket);
    }


    @Override
    public void parsePayloadAndCheckCompleted(ATPacket atPacket) {
        setSingleSendCmdSuccess();
        byte[] parameters = atPacket.getParameters();
        // The bytes are passed on as received, with no decoding here.
        otaTaskManager.setQueriedFwVersion(parameters);
    }
}
