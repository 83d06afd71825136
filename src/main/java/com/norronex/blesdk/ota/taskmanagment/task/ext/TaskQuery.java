/*
 * Sends the parameterless query-info command and parses the reply parameters into a
 * QueryInformation. The result is stored on the manager with setQueryInformation. The erase and
 * copy tasks read device layout values, such as eraseSize, nvdsOffset and bufferSize, through the
 * manager's getQueriedInfo.
 */
package com.norronex.blesdk.ota.taskmanagment.task.ext;

import com.norronex.blesdk.ota.CmdEvtCode.UpgradeMessageID;
import com.norronex.blesdk.ota.fwinfo.QueryInformation;
import com.norronex.blesdk.ota.taskmanagment.OtaTaskManager;
import com.norronex.blesdk.ota.taskmanagment.packet.ATPacket;
import com.norronex.blesdk.ota.taskmanagment.task.base.OtaTask;

public class TaskQuery extends OtaTask {

    public TaskQuery(OtaTaskManager otaTaskManager) {
        super(otaTaskManager);
        TAG = this.getClass().getSimpleName();
        commandId = UpgradeMessageID.UPGRADE_MESSAGE_ID_QUERY_INFO.getVal();

    }

    @Override
    protected void genPackets() {
        ATPacket atPacket = new ATPacket(commandId, null);
        placePacket(TAG, atPacket);
    }

    @Override
    public void parsePayloadAndCheckCompleted(ATPacket atPacket) {
        // Success is marked before the reply parameters are parsed.
        setSingleSendCmdSuccess();
        byte[] parameters = atPacket.getParameters();
        QueryInformation q = new QueryInformation(parameters);
        otaTaskManager.setQueryInformation(q);
    }
}
