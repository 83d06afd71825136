/*
 * Writes back only the chunks the manager reports as modified. Each chunk is cut into windows no
 * larger than the device's queried buffer size. Each window becomes one write-start packet, which
 * carries the first bytes and the count of continue packets that follow, and then continue packets
 * holding the rest. One sequence number per window, drawn from a counter shared across the task,
 * ties a start packet to its continues. Responses are ignored, and subclasses change only where
 * the chunks come from.
 */
package com.norronex.blesdk.ota.taskmanagment.task.ext;

import com.norronex.blesdk.ota.CmdEvtCode.UpgradeMessageID;
import com.norronex.blesdk.ota.fwinfo.QueryInformation;
import com.norronex.blesdk.ota.image.ImageChunk;
import com.norronex.blesdk.ota.taskmanagment.OtaTaskManager;
import com.norronex.blesdk.ota.taskmanagment.packet.ATPacket;
import com.norronex.blesdk.ota.taskmanagment.task.base.OtaTask;

import java.util.Arrays;

/**
 * Different to TaskWriteChunks, do not send whole image to device
 * <p>
 * Only send marked as dirty chunks
 */
public class TaskWriteBackCachedData extends OtaTask {
    /**
     * Incremented once per window and never reset, so successive windows in one task get 0, 1, 2
     * and so on.
     */
    private int opSeq = 0;

    public TaskWriteBackCachedData(OtaTaskManager otaTaskManager) {
        super(otaTaskManager);
        TAG = getClass().getSimpleName();
    }


    /**
     * Override point: a subclass returns a different chunk set and inherits the whole write path
     * unchanged.
     */
    protected ImageChunk[] cachedDataFromManger() {
        return otaTaskManager.getModifiedCachedDataChunks();
    }

    @Override
    protected void genPackets() {
        ImageChunk[] cachedDataChunks = cachedDataFromManger();
        for (int i = 0; i < cachedDataChunks.length; i++) {
            ImageChunk chunk = cachedDataChunks[i];
            writeLog(TAG, "Writing chunk offset:" + chunk.offset);
            createWriteChunkCommands(chunk.offset, chunk.data);
        }
    }

    private void createWriteChunkCommands(int offset, byte[] data) {
        QueryInformation info = otaTaskManager.getQueriedInfo();
        int remainingSize = data.length;
        int sentSize = 0;

        while (remainingSize != 0) {
            // Example: with a bufferSize of 256, a 600-byte chunk yields windows of 256, 256 and
            // 88 bytes at offset, offset+256 and offset+512.
            int thisWinSize = Math.min(remainingSize, info.bufferSize);
            byte[] thisWinData = Arrays.copyOfRange(data, sentSize, sentSize + thisWinSize);
            createWriteBufferDataCommands(offset, thisWinData);
            offset += thisWinSize;
            remainingSize -= thisWinSize;
            sentSize +=thisWinSize;
        }
    }

    private void createWriteBufferDataCommands(int offset, byte[] data) {
        int fwChunkLen = data.length;

        //0 command id + 4 byte length + 4 byte address, 1 sequence
        int maxLenStart = otaTaskManager.getMaxAtPacketMtu() - UPGRADE_PARAM_WRITE_START_LENGTH - UPGRADE_MSG_COMMAND_HEADER_LENGTH;
        //opcode and seq
        int maxLenCont = otaTaskManager.getMaxAtPacketMtu() - UPGRADE_PARAM_WRITE_CONTINUE_LENGTH - UPGRADE_MSG_COMMAND_HEADER_LENGTH;

        int usedLen = 0;

        int lenStart = Math.min(fwChunkLen, maxLenStart);
        usedLen += lenStart;
        int remainingLen = fwChunkLen - usedLen;
        //calculate remaining packets
        int packetCount = 0;
        // The continue packets are counted first because the start packet must announce that
        // count. For example, 100 bytes with a start maximum of 40 and a continue maximum of 30
        // gives 2 continues of 30 bytes each.
        while (remainingLen != 0) {
            int thisPacketBytes = Math.min(remainingLen, maxLenCont);
            packetCount++;
            remainingLen -= thisPacketBytes;
        }

        writeLog(TAG, "Write buffer: Total: " + fwChunkLen + " start Max: " + maxLenStart + " Frag max: " + maxLenCont + " frag count: " + packetCount);

        int sequence = getSequence();
        byte[] startPayload = writeStart((byte) 0x00, sequence, packetCount, offset, Arrays.copyOfRange(data, 0, lenStart), fwChunkLen);
        ATPacket packet = new ATPacket(UpgradeMessageID.UPGRADE_MESSAGE_ID_WRITE_START.getVal(), startPayload);
        placePacket(String.valueOf(offset), packet);
        int seg = 1;
        //continue
        remainingLen = fwChunkLen - lenStart;
        int lastIdx = lenStart;
        while (remainingLen != 0) {
            int thisPacketBytes = Math.min(remainingLen, maxLenCont);
            // lastIdx is the position inside this window; the placement key adds the window offset
            // to get an absolute address.
            byte[] thisPayload = writeContinue(sequence, seg, lastIdx, Arrays.copyOfRange(data, lastIdx, lastIdx + thisPacketBytes));
            ATPacket contPacket = new ATPacket(UpgradeMessageID.UPGRADE_MESSAGE_ID_WRITE_CONT.getVal(), thisPayload);
            placePacket(String.valueOf(lastIdx+offset), contPacket);
            lastIdx += thisPacketBytes;
            remainingLen -= thisPacketBytes;
            seg++;
        }
    }

    private int getSequence() {
        return opSeq++;
    }

    @Override
    public void parsePayloadAndCheckCompleted(ATPacket rspPacket) {

    }
}
