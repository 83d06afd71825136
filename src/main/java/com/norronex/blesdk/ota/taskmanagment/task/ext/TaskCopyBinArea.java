/*
 * Builds copy commands that cover the device range from address zero up to nvdsOffset, in blocks
 * of at most bufferSize bytes; both values come from the queried device information. Each packet
 * carries the data-check flag, equal source and destination addresses, and the block length. Each
 * packet is placed under its start address as key, and replies are ignored.
 */
package com.norronex.blesdk.ota.taskmanagment.task.ext;

import com.norronex.blesdk.ota.CmdEvtCode.UpgradeCopyFlags;
import com.norronex.blesdk.ota.CmdEvtCode.UpgradeMessageID;
import com.norronex.blesdk.ota.fwinfo.QueryInformation;
import com.norronex.blesdk.ota.taskmanagment.OtaTaskManager;
import com.norronex.blesdk.ota.taskmanagment.packet.ATPacket;
import com.norronex.blesdk.ota.taskmanagment.task.base.OtaTask;
import com.norronex.blesdk.util.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class TaskCopyBinArea extends OtaTask {
    public TaskCopyBinArea(OtaTaskManager otaTaskManager) {
        super(otaTaskManager);
        TAG = this.getClass().getSimpleName();
        commandId = UpgradeMessageID.UPGRADE_MESSAGE_ID_COPY.getVal();
    }

    @Override
    protected void genPackets() {

        QueryInformation queriedInfo = otaTaskManager.getQueriedInfo();
        int maxAddr = queriedInfo.nvdsOffset;
        int maxSize = queriedInfo.bufferSize;
        byte flags = 0;
        flags |= UpgradeCopyFlags.UPGRADE_COPY_FLAGS_DATA_CHECK.getNumVal();

        // Example: nvdsOffset 10000 and bufferSize 4096 give packets at 0, 4096 and 8192, with
        // lengths 4096, 4096 and 1808. An nvdsOffset of zero or less gives no packet.
        for (int i = 0; i < maxAddr; i += maxSize) {
            int src = i;
            int dst = i;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(flags);
            try {
                outputStream.write(Converter.intToBytes(src));
                outputStream.write(Converter.intToBytes(dst));
                // the last copy stops at nvdsOffset
                outputStream.write(Converter.intToBytes(Math.min(maxSize, maxAddr - i)));
            } catch (IOException e) {
                e.printStackTrace();
            }

            ATPacket atPacket = new ATPacket(commandId, outputStream.toByteArray());
            placePacket(String.valueOf(i), atPacket);
        }
    }

    @Override
    public void parsePayloadAndCheckCompleted(ATPacket atPacket) {

    }
}
