/*
 * Asks the device for the programmed state of each chunk in either the firmware bin area or the
 * user OTA data, and compares the CRC it returns with the chunk's own CRC. genPackets queues one
 * request per chunk: a zero flag byte followed by the chunk's offset and length as 4-byte values.
 * Responses are matched to chunks by arrival count. The first mismatch ends the task and stores
 * that index as the section's resume point, and under a post-write progress tag it also stops all
 * tasks and reports an error. If every CRC matches, the last index is stored. Any other section
 * queues nothing.
 */
package com.norronex.blesdk.ota.taskmanagment.task.ext;

import com.norronex.blesdk.ota.CmdEvtCode.UpgradeMessageID;
import com.norronex.blesdk.ota.image.ImageChunk;
import com.norronex.blesdk.ota.taskmanagment.OtaTaskManager;
import com.norronex.blesdk.ota.taskmanagment.packet.ATPacket;
import com.norronex.blesdk.ota.taskmanagment.task.TargetSection;
import com.norronex.blesdk.ota.taskmanagment.task.base.OtaTask;
import com.norronex.blesdk.ota.taskmanagment.task.progressMap.TaskProgressTag;
import com.norronex.blesdk.util.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Verify All data in this round, if inconsistent data occurred, then record the abort chunk index
 */

public class TaskVerifyChunks extends OtaTask {
    public TaskVerifyChunks(OtaTaskManager otaTaskManager, TargetSection section) {
        super(otaTaskManager);
        TAG = getClass().getSimpleName();
        commandId = UpgradeMessageID.UPGRADE_MESSAGE_ID_GET_PROGRAMMED_STATE.getVal();
        this.targetSection = section;
    }

    /**
     * The default is replaced by the constructor argument.
     */
    private TargetSection targetSection = TargetSection.ATM_FW;

    @Override
    protected void genPackets() {
        ImageChunk[] chunks;
        if (targetSection == TargetSection.ATM_FW) {
            chunks = otaTaskManager.getBinAreaImageChunks();
        } else if (targetSection == TargetSection.USER_DATA) {
            chunks = otaTaskManager.getUserOtaDataChunks();
        } else {
            isShootAndForget = true;
            return;
        }

        for (ImageChunk chunk : chunks) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(0x00); // flag byte
            try {
                o.write(Converter.intToBytes(chunk.offset));
                o.write(Converter.intToBytes(chunk.length));
            } catch (IOException e) {
                e.printStackTrace();
            }
            ATPacket packet = new ATPacket(commandId, o.toByteArray());
            placePacket(String.valueOf(chunk.offset), packet);
        }
    }

    @Override
    public void parsePayloadAndCheckCompleted(ATPacket packet) {
        // The first response gives totalRespCount 1 and index 0, so responses must come back in
        // the order the requests were placed.
        int chunkIndex = totalRespCount - 1;

        ImageChunk chunk;
        if (targetSection == TargetSection.ATM_FW) {
            chunk = otaTaskManager.getBinAreaImageChunks()[chunkIndex];
        } else if (targetSection == TargetSection.USER_DATA) {
            chunk = otaTaskManager.getUserOtaDataChunks()[chunkIndex];
        } else
            return;

        int chunkCrc = chunk.crc;
        // The first 4 response bytes are read big-endian and then byte-reversed, which treats them
        // as little-endian; the bytes 01 00 00 00 give 1.
        int respCrc = Integer.reverseBytes(ByteBuffer.wrap(packet.getParameters()).getInt());
        if (chunkCrc != respCrc) {
            isCompleted = true;
            writeLog(TAG, String.format("found unequal crc at %d, resp crc %d, origin chunk crc %d", chunkIndex, respCrc, chunkCrc));

            if (targetSection == TargetSection.ATM_FW) {
                otaTaskManager.setResumeChunkIndex(chunkIndex);
            } else if (targetSection == TargetSection.USER_DATA) {
                otaTaskManager.setUserDataResumeChunkIndex(chunkIndex);
            } else
                return;

            // Only verification after writing treats a mismatch as fatal. In other phases, the
            // stored index makes TaskWriteChunks resume from that chunk.
            if (getTaskProgressTag() == TaskProgressTag.VerifyAtmFwAfter
                    || getTaskProgressTag() == TaskProgressTag.VerifyUserDataAfter) {
                errorStatus = "Checksum Verification Failed!!!";
                otaTaskManager.stopTasks();
                otaTaskManager.notifyTaskError(this);
            }

        } else {
            if (totalRespCount == totalCmdCount) {
                isCompleted = true;
                writeLog(TAG, String.format("all data verified"));
                if (targetSection == TargetSection.ATM_FW) {
                    // When every chunk matches, the resume index is the last chunk, so
                    // TaskWriteChunks skips all earlier chunks and rewrites only that one.
                    otaTaskManager.setResumeChunkIndex(totalRespCount - 1);
                } else if (targetSection == TargetSection.USER_DATA) {
                    otaTaskManager.setUserDataResumeChunkIndex(totalRespCount - 1);
                }
            }
        }
    }

    @Override
    protected void logSendCmdInDetail(ATPacket packet) {
        byte[] cmd = packet.getParameters();
        // Matches the layout built in genPackets: byte 0 is the flag, bytes 1 to 4 are the offset,
        // and the rest is the length.
        byte[] sendFlag = Arrays.copyOfRange(cmd, 0, 1);
        byte[] sendOffset = Arrays.copyOfRange(cmd, 1, 5);
        byte[] sendLen = Arrays.copyOfRange(cmd, 5, cmd.length);

        otaTaskManager.getBleManager().Logger().writeLog(TAG, "flag: " + Converter.byteArrayToHexString(sendFlag));
        otaTaskManager.getBleManager().Logger().writeLog(TAG, "offset: " + Converter.byteArrayToHexString(sendOffset));
        otaTaskManager.getBleManager().Logger().writeLog(TAG, "len: " + Converter.byteArrayToHexString(sendLen));
    }
}
