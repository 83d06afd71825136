/*
 * Builds a single copy command that moves the active NVDS data from its offset in the archive to
 * the device's nvdsOffset. The payload is a zero flag byte, the archive source offset, the
 * destination and the active NVDS size from the manager. The packet is keyed by the destination
 * address as a decimal string, and replies are ignored.
 */
package com.norronex.blesdk.ota.taskmanagment.task.ext;

import com.norronex.blesdk.ota.CmdEvtCode.UpgradeMessageID;
import com.norronex.blesdk.ota.fwinfo.QueryInformation;
import com.norronex.blesdk.ota.taskmanagment.OtaTaskManager;
import com.norronex.blesdk.ota.taskmanagment.packet.ATPacket;
import com.norronex.blesdk.ota.taskmanagment.task.base.OtaTask;
import com.norronex.blesdk.util.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class TaskCopyNvdsArea extends OtaTask {
    public TaskCopyNvdsArea(OtaTaskManager otaTaskManager) {
        super(otaTaskManager);
        TAG = this.getClass().getSimpleName();
        commandId = UpgradeMessageID.UPGRADE_MESSAGE_ID_COPY.getVal();
    }

    @Override
    protected void genPackets() throws IOException {
        QueryInformation queriedInfo = otaTaskManager.getQueriedInfo();
        int dstAddr = queriedInfo.nvdsOffset;
        int nvdsSize = queriedInfo.nvdsSize;
        byte flags = 0;
        int src = otaTaskManager.getNvdsOffsetInArchive();
        int dst = dstAddr;
        int activeNvdsSize = otaTaskManager.getActiveNvdsSize();

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Unlike the bin-area copy, this flag byte carries no data-check bit.
        outputStream.write(flags);
        // ByteArrayOutputStream.write(byte[]) is declared to throw IOException, which is why this
        // catch is needed.
        try {
            outputStream.write(Converter.intToBytes(src));
            outputStream.write(Converter.intToBytes(dst));
            outputStream.write(Converter.intToBytes(activeNvdsSize));
        } catch (IOException e) {
            e.printStackTrace();
        }

        ATPacket atPacket = new ATPacket(commandId, outputStream.toByteArray());
        placePacket(String.valueOf(dstAddr), atPacket);
    }

    @Override
    public void parsePayloadAndCheckCompleted(ATPacket atPacket) {

    }
}
