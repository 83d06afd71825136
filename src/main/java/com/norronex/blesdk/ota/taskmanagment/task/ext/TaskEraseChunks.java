/*
 * Builds erase commands for one target section, counted in the device's erase sector size from the
 * queried information. A device that reports optional erase gets no packets at all. NVDS and
 * backup user data each get one command, with the sector count rounded up from the section size.
 * Other sections get one command per archive chunk, starting at the resume index, and replies are
 * ignored.
 */
package com.norronex.blesdk.ota.taskmanagment.task.ext;

import android.util.Log;

import com.norronex.blesdk.ota.CmdEvtCode.UpgradeMessageID;
import com.norronex.blesdk.ota.fwinfo.QueryInformation;
import com.norronex.blesdk.ota.image.ImageChunk;
import com.norronex.blesdk.ota.taskmanagment.OtaTaskManager;
import com.norronex.blesdk.ota.taskmanagment.packet.ATPacket;
import com.norronex.blesdk.ota.taskmanagment.task.TargetSection;
import com.norronex.blesdk.ota.taskmanagment.task.base.OtaTask;
import com.norronex.blesdk.util.Converter;

import java.util.Arrays;

/**
 * Erase bin chunks sectors
 */
public class TaskEraseChunks extends OtaTask {

    /**
     * Chooses the branch in genPackets. Any value other than NVDS, BACKUP_USER_DATA and USER_DATA
     * falls through to the bin area chunks.
     */
    private TargetSection targetSection;

    public TaskEraseChunks(OtaTaskManager otaTaskManager, TargetSection targetSection) {
        super(otaTaskManager);
        TAG = this.getClass().getSimpleName();
        commandId = UpgradeMessageID.UPGRADE_MESSAGE_ID_ERASE.getVal();
        this.targetSection = targetSection;
    }

    @Override
    protected void genPackets() {
        QueryInformation queriedInfo = otaTaskManager.getQueriedInfo();
        if (queriedInfo.optionalErase) {
            Log.d(TAG, "Device doen not require erase ...skip");
            // No packet is placed on this path, and the task is flagged isShootAndForget, the same
            // as in the empty-resume case below.
            isShootAndForget = true;
            return;
        }
        if (targetSection == TargetSection.NVDS) {
            int offset = otaTaskManager.getNvdsOffsetInArchive();
            // Rounded up, as in the chunk path below, so a partial last sector is erased too.
            int eraseCount = (otaTaskManager.getNvdsLayoutSizeInArchive() + queriedInfo.eraseSize - 1) / queriedInfo.eraseSize ;
            // The erase starts at the NVDS offset within the archive layout, the same value logged
            // as offset, not at the device's nvdsOffset.
            byte[] bytes = descriptor(otaTaskManager.getNvdsOffsetInArchive(), eraseCount);
            writeLog(TAG, "chunk Offset: " + offset + " Sectors: " + eraseCount);
            ATPacket atPacket = new ATPacket(commandId, eraseSector(bytes, true));
            placePacket(String.format("Erase NVDS Offset %d Count %d", offset, eraseCount), atPacket);
            return;
        } else if(targetSection == TargetSection.BACKUP_USER_DATA){
            int offset = OtaTaskManager.USER_DATA_OFFSET;
            // Example: a user data size of 5000 with eraseSize 4096 gives (5000 + 4095) / 4096 = 2
            // sectors.
            int eraseCount = (OtaTaskManager.USER_DATA_SIZE + queriedInfo.eraseSize - 1) / queriedInfo.eraseSize ;
            byte[] bytes = descriptor(offset, eraseCount);
            writeLog(TAG, "chunk Offset: " + offset + " Sectors: " + eraseCount);
            ATPacket atPacket = new ATPacket(commandId, eraseSector(bytes, true));
            placePacket(String.format("Erase User Data Offset %d Count %d", offset, eraseCount), atPacket);
            return;
        }

        int resumeIndex = 0;
        ImageChunk[] imageInArchiveChunks;
        if (targetSection == TargetSection.USER_DATA) {
            resumeIndex = otaTaskManager.getUserDataResumeChunkIndex();
            imageInArchiveChunks = otaTaskManager.getUserOtaDataChunks();
        } else {
            resumeIndex = otaTaskManager.getResumeChunkIndex();
            imageInArchiveChunks = otaTaskManager.getBinAreaImageChunks();
        }

        // When the resume index equals the chunk count, nothing is left to erase and no packet is
        // placed.
        if (resumeIndex == imageInArchiveChunks.length) {
            isShootAndForget = true;
            return;
        }

        int index = 0;
        for (ImageChunk chunk : imageInArchiveChunks) {
            if (index < resumeIndex) {
                //skip
            } else {
                // Ceiling division in two steps. A 10000-byte chunk with eraseSize 4096 gives 2
                // whole sectors, plus 1 for the 1808-byte remainder, so 3.
                int sectorCount = (chunk.length / queriedInfo.eraseSize );
                sectorCount += (chunk.length % queriedInfo.eraseSize != 0) ? 1 : 0;
                writeLog(TAG, "chunk Offset: " + chunk.offset + " Sectors: " + sectorCount);
                byte[] bytes = descriptor(chunk.offset, sectorCount);
                ATPacket atPacket = new ATPacket(commandId, eraseSector(bytes, true));
                // The label keeps the chunk's position in the archive array, even when earlier
                // chunks were skipped.
                placePacket(String.format("Chunk %d Offset %d Count %d", index, chunk.offset, sectorCount), atPacket);
            }
            index++;
        }
    }

    @Override
    protected void logSendCmdInDetail(ATPacket atPaket) {
        // For logging only, splits the payload into one flag byte, four offset bytes, and the
        // remaining bytes as the sector count.
        byte[] parameters = atPaket.getParameters();
        byte[] flag = Arrays.copyOfRange(parameters, 0, 1);
        byte[] offset = Arrays.copyOfRange(parameters, 1, 5);
        byte[] sectorCount = Arrays.copyOfRange(parameters, 5, parameters.length);
        writeLog(TAG, "flag: " + Converter.byteArrayToHexString(flag));
        writeLog(TAG, "offset: " + Converter.byteArrayToHexString(offset));
        writeLog(TAG, "secotCount: " + Converter.byteArrayToHexString(sectorCount));
    }

    @Override
    public void parsePayloadAndCheckCompleted(ATPacket atPacket) {

    }
}
