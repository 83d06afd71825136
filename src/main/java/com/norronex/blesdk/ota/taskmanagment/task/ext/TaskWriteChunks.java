/*
 * Turns the chunks of one target section into write-start and write-continue packets. NVDS and
 * backup user data are written in full, but only on bootLegacy devices; otherwise the task queues
 * nothing and is shoot-and-forget. User data and the firmware bin area start from the resume chunk
 * index stored by verification and skip earlier chunks. Each chunk is split into windows of the
 * device buffer size, and each window into one start packet plus MTU-sized continue packets that
 * share the window's sequence number. Responses are not examined.
 */
package com.norronex.blesdk.ota.taskmanagment.task.ext;

import com.norronex.blesdk.ota.CmdEvtCode.UpgradeMessageID;
import com.norronex.blesdk.ota.fwinfo.QueryInformation;
import com.norronex.blesdk.ota.image.ImageChunk;
import com.norronex.blesdk.ota.taskmanagment.OtaTaskManager;
import com.norronex.blesdk.ota.taskmanagment.packet.ATPacket;
import com.norronex.blesdk.ota.taskmanagment.task.TargetSection;
import com.norronex.blesdk.ota.taskmanagment.task.base.OtaTask;

import java.util.Arrays;

public class TaskWriteChunks extends OtaTask {
    private int opSeq = 0;

    private final TargetSection targetSection;

    public TaskWriteChunks(OtaTaskManager otaTaskManager, TargetSection targetSection) {
        super(otaTaskManager);
        TAG = getClass().getSimpleName();
        this.targetSection = targetSection;
    }

    @Override
    protected void genPackets() {
        // Stays 0 for NVDS and backup user data, so every chunk in those sections is written.
        int currentChunkIndex = 0;
        ImageChunk[] chunks;
        if (targetSection == TargetSection.NVDS) {
            if (!otaTaskManager.getQueriedInfo().bootLegacy){
                isShootAndForget = true;
                return;
            }
            chunks = otaTaskManager.getNvdsImageChunks();
        } else if (targetSection == TargetSection.BACKUP_USER_DATA) {
            if (!otaTaskManager.getQueriedInfo().bootLegacy){
                isShootAndForget = true;
                return;
            }
            chunks = otaTaskManager.getCachedUserDataChunks();
        } else {
            if (targetSection == TargetSection.USER_DATA) {
                currentChunkIndex = otaTaskManager.getUserDataResumeChunkIndex();
                chunks = otaTaskManager.getUserOtaDataChunks();
            } else {//atm fw
                // Any section other than the three named here falls through to the firmware bin
                // area.
                currentChunkIndex = otaTaskManager.getResumeChunkIndex();
                chunks = otaTaskManager.getBinAreaImageChunks();
            }
        }
        for (int i = 0; i < chunks.length; i++) {
            if (i < currentChunkIndex)
                continue;//continue on resumed section
            ImageChunk chunk = chunks[i];
            writeLog(TAG, "Writing chunk #" + i);
            createWriteChunkCommands(chunk.offset, chunk.data);
        }
    }

    /**
     * A zero-length chunk yields no window and therefore no packets.
     */
    private void createWriteChunkCommands(int offset, byte[] data) {
        QueryInformation info = otaTaskManager.getQueriedInfo();
        int remainingSize = data.length;
        int sentSize = 0;

        while (remainingSize != 0) {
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

        // If the window fits in the start packet, remainingLen is 0 and the start packet announces
        // zero continue packets.
        int lenStart = Math.min(fwChunkLen, maxLenStart);
        usedLen += lenStart;
        int remainingLen = fwChunkLen - usedLen;
        //calculate remaining packets
        int packetCount = 0;
        while (remainingLen != 0) {
            int thisPacketBytes = Math.min(remainingLen, maxLenCont);
            packetCount++;
            remainingLen -= thisPacketBytes;
        }

        writeLog(TAG, "Write buffer: Total: " + fwChunkLen + " start Max: " + maxLenStart + " Frag max: " + maxLenCont + " frag count: " + packetCount);

        // Every continue packet of this window reuses this number, while seg counts 1, 2 and so on
        // within the window.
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
            // Continue packets carry the index relative to the window; the start packet carries
            // the absolute offset and the total window length.
            byte[] thisPayload = writeContinue(sequence, seg, lastIdx, Arrays.copyOfRange(data, lastIdx, lastIdx + thisPacketBytes));
            ATPacket contPacket = new ATPacket(UpgradeMessageID.UPGRADE_MESSAGE_ID_WRITE_CONT.getVal(), thisPayload);
            placePacket(String.valueOf(lastIdx+offset), contPacket);
            lastIdx += thisPacketBytes;
            remainingLen -= thisPacketBytes;
            seg++;
        }
    }

    /**
     * Post-increment returns the current value, so the first window uses 0.
     */
    private int getSequence() {
        return opSeq++;
    }

    @Override
    public void parsePayloadAndCheckCompleted(ATPacket rspPacket) {

    }
}
