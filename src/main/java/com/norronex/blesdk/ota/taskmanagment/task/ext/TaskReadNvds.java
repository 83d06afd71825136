/*
 * Reads the device's NVDS region back with the upgrade read command and passes the parsed result
 * to the task manager. genPackets splits the queried NVDS size, starting at the queried offset,
 * into reads of at most the MTU minus the 3-byte read header. Each response's parameters are
 * counted in readBackCount and appended to a shared buffer. The read ends once the counted bytes
 * equal the queried size, or at an all-0xFF chunk when the manager allows skipping a full
 * read-back; the buffer is then parsed into an NVDS, logged and stored with setDeviceNvds.
 */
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
 * Task for read back nvds
 */
public class TaskReadNvds extends OtaTask {

    public TaskReadNvds(OtaTaskManager otaTaskManager) {
        super(otaTaskManager);
        TAG = getClass().getSimpleName();
        commandId = UpgradeMessageID.UPGRADE_MESSAGE_ID_READ.getVal();
    }

    private ByteArrayOutputStream cacheNvdsStream = new ByteArrayOutputStream();

    /**
     * Running total of response bytes; it is compared for exact equality with the queried NVDS
     * size.
     */
    private  int readBackCount = 0;

    private static final int UPGRADE_MSG_READ_COMMAND_HEADER_LENGTH = 3;

    @Override
    protected void genPackets() {
        // Without bootLegacy no packets are placed and the task is marked shoot-and-forget, so no
        // read-back happens.
        if (!otaTaskManager.getQueriedInfo().bootLegacy){
            isShootAndForget = true;
            return;
        }
        int nvdsRemainingSize = otaTaskManager.getQueriedInfo().nvdsSize;
        int offset = otaTaskManager.getQueriedInfo().nvdsOffset;
        // Example: an MTU of 20 gives 17-byte reads, so a 40-byte NVDS becomes reads of 17, 17 and
        // 6 bytes.
        int maxReadLen = (otaTaskManager.getMaxAtPacketMtu()) - UPGRADE_MSG_READ_COMMAND_HEADER_LENGTH;
        while (nvdsRemainingSize != 0) {
            int thisTrunk;
            if (nvdsRemainingSize > maxReadLen) {
                thisTrunk = maxReadLen;
            } else {
                thisTrunk = nvdsRemainingSize;
            }
            ATPacket packet = readSingle(offset, thisTrunk, true);
            placePacket(Converter.byteArrayToHexString(Converter.intToBytes(offset)), packet);
            nvdsRemainingSize -= thisTrunk;
            offset += thisTrunk;
        }
    }

    @Override
    public void parsePayloadAndCheckCompleted(ATPacket packet) {
        byte[] bytes = packet.getParameters();
        // Counted before the completion check, so the final chunk's bytes already make the total
        // reach the size.
        readBackCount += bytes.length;
        // Chunks are cached until the expected size is reached (that last chunk too) or an early
        // stop is allowed.
        boolean isEarlyExit = isEarlyExistingReadingNvds(bytes);
        if (!isReadbackCountCompleted() && !isEarlyExit) {
            try {
                cacheNvdsStream.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            isCompleted = true;
            if (!isEarlyExit) {
                cacheNvdsStream.write(bytes, 0, bytes.length);
            }
            byte[] deviceNvdsRaw = cacheNvdsStream.toByteArray();
            otaTaskManager.getBleManager().Logger().writeLog(TAG, "device nvds raw:" + Converter.byteArrayToHexString(deviceNvdsRaw));
            NVDS deviceNvds = new NVDS(deviceNvdsRaw);
            otaTaskManager.getBleManager().Logger().writeLog(TAG, "deviceNvds parsing status: " + deviceNvds.nvdsStatus.name());
            otaTaskManager.setDeviceNvds(deviceNvds);
        }
    }

    private boolean isReadbackCountCompleted() {
        if (readBackCount == otaTaskManager.getQueriedInfo().nvdsSize) {
            return true;
        }
        return false;
    }

    private boolean isEmptyDataChunk(byte[] bs) {
        for (byte b : bs) {
            if (b !=((byte) 0xFF ))
                return false;
        }
        return true;
    }

    /**
     * An early stop needs both the manager's skip option and a chunk that is entirely 0xFF; that
     * chunk is then left out of the cache.
     */
    private boolean isEarlyExistingReadingNvds(byte[] readBackData){

        if (!otaTaskManager.isSkipReadBackFullNvds())
            return false;

        if (!isEmptyDataChunk(readBackData))
            return false;

        return true;
    }
}
