/*
 * Splits a flash read of readLength bytes from readOffset into read packets. Each packet is sized
 * to the manager's maximum packet MTU minus a three-byte command header. Reply parameters are
 * appended to a buffer in arrival order. Once the total byte count equals readLength, the whole
 * buffer goes to storeToManagerCache, which subclasses override to pick a different cache.
 */
package com.norronex.blesdk.ota.taskmanagment.task.ext;

import com.norronex.blesdk.ota.CmdEvtCode.UpgradeMessageID;
import com.norronex.blesdk.ota.taskmanagment.OtaTaskManager;
import com.norronex.blesdk.ota.taskmanagment.packet.ATPacket;
import com.norronex.blesdk.ota.taskmanagment.task.base.OtaTask;
import com.norronex.blesdk.util.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Reads a flash range in MTU-sized packets and caches the result
 */
public class TaskReadFlash extends OtaTask {


    private int readOffset;
    private int readLength;
    private boolean active;
    /**
     * Bytes of each read packet that are not data; they are subtracted from the MTU to get the
     * data length per packet.
     */
    private static final int UPGRADE_MSG_READ_COMMAND_HEADER_LENGTH = 3;
    /**
     * Collects reply payloads across calls to parsePayloadAndCheckCompleted until the read is
     * complete.
     */
    private ByteArrayOutputStream cachedDataStream = new ByteArrayOutputStream();
    /**
     * Running total of reply bytes. It is never reset, so one instance assembles one read.
     */
    private int readBackCount;

    public TaskReadFlash(OtaTaskManager otaTaskManager, int readOffset, int readLength, boolean active) {
        super(otaTaskManager);
        TAG = this.getClass().getSimpleName();
        commandId = UpgradeMessageID.UPGRADE_MESSAGE_ID_READ.getVal();

        this.readOffset = readOffset;
        this.readLength = readLength;
        this.active = active;
    }

    @Override
    protected void genPackets() {
        int totalNeedRead = readLength;
        int startOffset = readOffset;
        int mtu = otaTaskManager.getMaxAtPacketMtu();
        int packetParaLenExceptOfset = mtu - UPGRADE_MSG_READ_COMMAND_HEADER_LENGTH;
        int countToRead = packetParaLenExceptOfset;

        //readLength not allowed 0

        //sperate into chunks
        while (totalNeedRead != 0) {
            // Example: an MTU of 247 leaves 244 bytes per packet. A readLength of 600 then gives
            // reads of 244, 244 and 112 bytes at offsets +0, +244 and +488.
            countToRead = Math.min(totalNeedRead, countToRead);
            ATPacket atPacket = readSingle(startOffset, countToRead, active);
            placePacket(Converter.byteArrayToHexString(Converter.intToBytes(startOffset)), atPacket);
            totalNeedRead -= countToRead;
            startOffset += countToRead;
        }
    }


    /**
     * Hook called once with the assembled bytes. Subclasses override it to store the data
     * elsewhere.
     */
    protected void storeToManagerCache(byte[] data) {
        otaTaskManager.cacheFlashContent(data);
    }

    @Override
    public void parsePayloadAndCheckCompleted(ATPacket atPacket) {
        byte[] parameters = atPacket.getParameters();
        readBackCount += parameters.length;
        try {
            cachedDataStream.write(parameters);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Completion needs an exact match with readLength, which is the sum of the requested
        // packet lengths.
        if (readBackCount == readLength) {
            isCompleted = true;
            storeToManagerCache(cachedDataStream.toByteArray());
        }
    }
}
