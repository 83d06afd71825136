package com.norronex.blesdk.ota.taskmanagment.task.ext;

import com.norronex.blesdk.ota.CmdEvtCode.UpgradeMessageID;
import com.norronex.blesdk.ota.fwinfo.NVDS;
import com.norronex.blesdk.ota.taskmanagment.OtaTaskManager;
import com.norronex.blesdk.ota.taskmanagment.packet.ATPacket;
import com.norronex.blesdk.ota.taskmanagment.task.base.OtaTask;
import com.norronex.blesdk.util.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Task for read back nvds of the inactive device
 */
public class TaskReadInactiveNvds extends OtaTask {

    /**
     * Reads the NVDS area in MTU-sized pieces and stops at the first chunk that comes back all
     * 0xFF, or after the last piece.
     */
    public TaskReadInactiveNvds(OtaTaskManager otaTaskManager) {
        super(otaTaskManager);
        TAG = getClass().getSimpleName();
        commandId = UpgradeMessageID.UPGRADE_MESSAGE_ID_READ.getVal();
    }


    private ByteArrayOutputStream cacheNvdsStream = new ByteArrayOutputStream();

    private static final int UPGRADE_MSG_READ_COMMAND_HEADER_LENGTH = 3;

    @Override
    protected void genPackets() {
        int nvdsRemainingSize = otaTaskManager.getQueriedInfo().nvdsSize;
        int offset = otaTaskManager.getQueriedInfo().nvdsOffset;
        // Each read returns at most the MTU minus the 3-byte read header. For example, an MTU of
        // 244 allows 241-byte reads.
        int maxReadLen = (otaTaskManager.getMaxAtPacketMtu()) - UPGRADE_MSG_READ_COMMAND_HEADER_LENGTH;
        while (nvdsRemainingSize != 0) {
            int thisTrunk = Math.min(nvdsRemainingSize, maxReadLen);
            ATPacket packet = readSingle(offset, thisTrunk, false);
            // Packets are keyed by the hex string of their start offset.
            placePacket(Converter.byteArrayToHexString(Converter.intToBytes(offset)), packet);
            nvdsRemainingSize -= thisTrunk;
            offset += thisTrunk;
        }
    }

    @Override
    public void parsePayloadAndCheckCompleted(ATPacket packet) {
        byte[] nvdsChunk = packet.getParameters();
        // Chunks before the first all-0xFF chunk are cached. The all-0xFF chunk itself is not
        // cached, and it ends the task; so does the last chunk, which is cached.
        boolean allErased = checkForAllErased(nvdsChunk);
        if (allErased || totalRespCount == totalCmdCount) { //stop receiving if all erased or all read
            isCompleted = true;
            if (!allErased) {
                cacheNvdsStream.write(nvdsChunk, 0, nvdsChunk.length);
            }
            byte[] deviceNvdsRaw = cacheNvdsStream.toByteArray();
            otaTaskManager.getBleManager().Logger().writeLog(TAG, "Inactive device nvds raw: " + Converter.byteArrayToHexString(deviceNvdsRaw));
            NVDS deviceNvds = new NVDS(deviceNvdsRaw);
            otaTaskManager.getBleManager().Logger().writeLog(TAG, "Inactive deviceNvds parsing status: " + deviceNvds.nvdsStatus.name());
            otaTaskManager.setInactiveDeviceNvds(deviceNvds);
        } else {
            try {
                cacheNvdsStream.write(nvdsChunk);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true for a zero-length chunk, so an empty response also ends the read.
     */
    private boolean checkForAllErased(byte[] nvdsChunk) {
        for (byte c : nvdsChunk) {
            if (c != ((byte) 0xFF)) {
                return false;
            }
        }
        return true;
    }


}
