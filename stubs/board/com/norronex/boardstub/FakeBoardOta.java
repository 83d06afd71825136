/*
 * Stand-in for the board's OTA firmware (the board is a device, not built here): it keeps the
 * board's flash in memory and answers every message the app writes on the OTA mailbox
 * characteristic, computed from what it was sent. FakeBoard forwards the writes and delivers the
 * answers as notifications of that characteristic.
 *
 * The board boots the legacy way from two banks of one partition each (PARTITION_SIZE). Every
 * address in a message is an offset in a partition: reads and programmed-state CRCs take the active
 * bank when their flags say so and the inactive one otherwise; erase, write and copy change the
 * inactive bank (copy reads the active one). A partition holds the app area (0 .. NVDS_OFFSET), the
 * NVDS area (NVDS_OFFSET, NVDS_SIZE) and the user data (0x77000, 4K). Programming needs erased
 * bytes. Setting the inactive bank programmed and rebooting into first boot makes it the active
 * one, in first boot, until it is set good. The running firmware's version is the text at the start
 * of the active app area, up to the first 0x00 or 0xFF (at most 16 bytes).
 *
 * Answers are framed as ATPacket reads them: STATUS message id, the message id answered, the
 * status, then the parameters. A reboot is not answered: the board drops the link.
 */
package com.norronex.boardstub;

import com.norronex.blesdk.ota.CmdEvtCode.QueriedPartitionStatus;
import com.norronex.blesdk.ota.CmdEvtCode.UpgradeGetProgrammedStateFlags;
import com.norronex.blesdk.ota.CmdEvtCode.UpgradeMessageID;
import com.norronex.blesdk.ota.CmdEvtCode.UpgradeParamReadFlags;
import com.norronex.blesdk.ota.CmdEvtCode.UpgradeRebootType;
import com.norronex.blesdk.ota.CmdEvtCode.UpgradeSetUpgradeStatus;
import com.norronex.blesdk.ota.CmdEvtCode.UpgradeStatus;
import com.norronex.blesdk.ota.fwinfo.flashinfo.FlashType;
import com.norronex.blesdk.util.CRC;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FakeBoardOta {

    public interface Link {
        void sendMailbox(byte[] value);

        void reboot();
    }

    public static final int NVDS_OFFSET = 0x74000;
    public static final int NVDS_SIZE = 0x3000;
    private static final int PARTITION_SIZE = 0x80000;
    private static final int USER_DATA_OFFSET = 0x77000;
    private static final int ERASE_SIZE = 0x1000;
    private static final int BUFFER_SIZE = 0x1000;
    private static final int VERSION_LENGTH = 16;

    // query answer: protocol version 2, streaming, legacy boot, erase needed
    private static final int PROTOCOL_VERSION = 2;
    private static final int CAPABILITIES = 0x01;
    private static final byte[] BOARD_ID = {0x22, 0x02};

    private static final byte NVDS_STATUS_OK = 0x06;
    private static final byte NVDS_TAG_BD_ADDRESS = 0x01;

    private final Link mLink;
    private final byte[][] mBanks = new byte[2][PARTITION_SIZE];
    private final byte[] mBankStatus = new byte[2];
    private int mActive = 0;

    // the write in progress: a start and its continuations fill one buffer
    private byte[] mWriteBuffer;
    private int mWriteOffset;
    private int mWriteSeq;
    private int mWriteFragCount;
    private int mWriteNextFrag;
    private int mWriteReceived;

    public FakeBoardOta(Link link) {
        mLink = link;
        Arrays.fill(mBanks[0], (byte) 0xFF);
        Arrays.fill(mBanks[1], (byte) 0xFF);
        byte[] image = new byte[0x6000];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 31 + 7);
        }
        byte[] version = "1.0.0\0".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(version, 0, image, 0, version.length);
        System.arraycopy(image, 0, mBanks[0], 0, image.length);
        byte[] nvds = initialNvds();
        System.arraycopy(nvds, 0, mBanks[0], NVDS_OFFSET, nvds.length);
        byte[] userData = "board user data".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(userData, 0, mBanks[0], USER_DATA_OFFSET, userData.length);
        mBankStatus[0] = QueriedPartitionStatus.Good.rawVal();
        mBankStatus[1] = QueriedPartitionStatus.Reserved.rawVal();
    }

    private static byte[] initialNvds() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("NVDS".getBytes(StandardCharsets.US_ASCII));
        writeNvdsEntry(out, NVDS_TAG_BD_ADDRESS, new byte[]{0x4A, 0x3B, 0x2C, 0x1D, 0x0E, (byte) 0xC0});
        writeNvdsEntry(out, (byte) 0x02, new byte[]{0x10, 0x27, 0x00, 0x00});
        writeNvdsEntry(out, (byte) 0x0D, new byte[]{0x03});
        writeNvdsEntry(out, (byte) 0xE5, new byte[]{0x01});
        return out.toByteArray();
    }

    private static void writeNvdsEntry(ByteArrayOutputStream out, byte tag, byte[] data) {
        out.write(tag);
        out.write(NVDS_STATUS_OK);
        out.write(data.length);
        out.writeBytes(data);
    }

    /** A copy of the active or the inactive partition. */
    public synchronized byte[] readPartition(boolean active) {
        return mBanks[active ? mActive : 1 - mActive].clone();
    }

    /** Writes data into the active or the inactive partition at offset, as earlier firmware left it. */
    public synchronized void writePartition(boolean active, int offset, byte[] data) {
        System.arraycopy(data, 0, mBanks[active ? mActive : 1 - mActive], offset, data.length);
    }

    /** The active partition's status, as a QueriedPartitionStatus value. */
    public synchronized byte getActiveStatus() {
        return mBankStatus[mActive];
    }

    public synchronized void onMailboxWrite(byte[] value) {
        ByteBuffer in = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        byte id = in.get();
        try {
            handle(id, in);
        } catch (BufferUnderflowException e) {
            answer(id, UpgradeStatus.UPGRADE_STATUS_INVALID_PARAM, null);
        }
    }

    private void handle(byte id, ByteBuffer in) {
        int inactive = 1 - mActive;
        if (id == UpgradeMessageID.UPGRADE_MESSAGE_ID_QUERY_INFO.getVal()) {
            answer(id, UpgradeStatus.UPGRADE_STATUS_SUCCESS, queryInfo());
        } else if (id == UpgradeMessageID.UPGRADE_MESSAGE_ID_QUERY_VERSION.getVal()) {
            int end = 0;
            while (end < VERSION_LENGTH && mBanks[mActive][end] != 0 && mBanks[mActive][end] != (byte) 0xFF) {
                end++;
            }
            answer(id, UpgradeStatus.UPGRADE_STATUS_SUCCESS, Arrays.copyOf(mBanks[mActive], end));
        } else if (id == UpgradeMessageID.UPGRADE_MESSAGE_ID_LOCK_SESSION.getVal()
                || id == UpgradeMessageID.UPGRADE_MESSAGE_ID_UNLOCK_SESSION.getVal()) {
            answer(id, UpgradeStatus.UPGRADE_STATUS_SUCCESS, null);
        } else if (id == UpgradeMessageID.UPGRADE_MESSAGE_ID_READ.getVal()) {
            byte flags = in.get();
            int offset = in.getInt();
            int length = in.getShort() & 0xFFFF;
            if (!inPartition(offset, length)) {
                answer(id, UpgradeStatus.UPGRADE_STATUS_INVALID_PARAM, null);
                return;
            }
            boolean active = (flags & UpgradeParamReadFlags.UPGRADE_PARAM_READ_FLAGS_ACTIVE_PART.getNumVal()) != 0;
            byte[] bank = mBanks[active ? mActive : inactive];
            answer(id, UpgradeStatus.UPGRADE_STATUS_SUCCESS, Arrays.copyOfRange(bank, offset, offset + length));
        } else if (id == UpgradeMessageID.UPGRADE_MESSAGE_ID_GET_PROGRAMMED_STATE.getVal()) {
            byte flags = in.get();
            int offset = in.getInt();
            int length = in.getInt();
            if (!inPartition(offset, length)) {
                answer(id, UpgradeStatus.UPGRADE_STATUS_INVALID_PARAM, null);
                return;
            }
            boolean active = (flags & UpgradeGetProgrammedStateFlags.UPGRADE_GET_PROGRAM_STATE_ACTIVE_PART.getNumVal()) != 0;
            byte[] bank = mBanks[active ? mActive : inactive];
            CRC crc = new CRC();
            int value = crc.crcFinalize(crc.crcUpdate(crc.crcInit(), Arrays.copyOfRange(bank, offset, offset + length)));
            answer(id, UpgradeStatus.UPGRADE_STATUS_SUCCESS,
                    ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
        } else if (id == UpgradeMessageID.UPGRADE_MESSAGE_ID_ERASE.getVal()) {
            in.get(); // verify flag: an erase in memory always verifies
            int offset = in.getInt();
            long length = (long) in.getInt() * ERASE_SIZE;
            if (offset % ERASE_SIZE != 0 || !inPartition(offset, length)) {
                answer(id, UpgradeStatus.UPGRADE_STATUS_INVALID_PARAM, null);
                return;
            }
            Arrays.fill(mBanks[inactive], offset, offset + (int) length, (byte) 0xFF);
            mBankStatus[inactive] = QueriedPartitionStatus.NotFullyProgrammed.rawVal();
            answer(id, UpgradeStatus.UPGRADE_STATUS_SUCCESS, null);
        } else if (id == UpgradeMessageID.UPGRADE_MESSAGE_ID_WRITE_START.getVal()) {
            in.get(); // write type
            int offset = in.getInt();
            int length = in.getShort() & 0xFFFF;
            int fragCount = in.get() & 0xFF;
            int seq = in.get() & 0xFF;
            byte[] data = remaining(in);
            if (length > BUFFER_SIZE || data.length > length) {
                answer(id, UpgradeStatus.UPGRADE_STATUS_WR_BUF_OVER, null);
                return;
            }
            if (!inPartition(offset, length)) {
                answer(id, UpgradeStatus.UPGRADE_STATUS_INVALID_PARAM, null);
                return;
            }
            mWriteBuffer = new byte[length];
            System.arraycopy(data, 0, mWriteBuffer, 0, data.length);
            mWriteOffset = offset;
            mWriteSeq = seq;
            mWriteFragCount = fragCount;
            mWriteNextFrag = 1;
            mWriteReceived = data.length;
            answer(id, fragCount == 0 ? commitWrite() : UpgradeStatus.UPGRADE_STATUS_SUCCESS, null);
        } else if (id == UpgradeMessageID.UPGRADE_MESSAGE_ID_WRITE_CONT.getVal()) {
            int seq = in.get() & 0xFF;
            int frag = in.get() & 0xFF;
            int fragOffset = in.getShort() & 0xFFFF;
            byte[] data = remaining(in);
            if (mWriteBuffer == null || seq != mWriteSeq || frag != mWriteNextFrag) {
                answer(id, UpgradeStatus.UPGRADE_STATUS_MISSING_FRAG, null);
                return;
            }
            if (fragOffset + data.length > mWriteBuffer.length) {
                answer(id, UpgradeStatus.UPGRADE_STATUS_WR_BUF_OVER, null);
                return;
            }
            System.arraycopy(data, 0, mWriteBuffer, fragOffset, data.length);
            mWriteReceived += data.length;
            mWriteNextFrag++;
            answer(id, frag == mWriteFragCount ? commitWrite() : UpgradeStatus.UPGRADE_STATUS_SUCCESS, null);
        } else if (id == UpgradeMessageID.UPGRADE_MESSAGE_ID_COPY.getVal()) {
            in.get(); // data check flag: a copy in memory always matches
            int src = in.getInt();
            int dst = in.getInt();
            int length = in.getInt();
            if (!inPartition(src, length) || !inPartition(dst, length)) {
                answer(id, UpgradeStatus.UPGRADE_STATUS_INVALID_PARAM, null);
                return;
            }
            answer(id, program(dst, Arrays.copyOfRange(mBanks[mActive], src, src + length)), null);
        } else if (id == UpgradeMessageID.UPGRADE_MESSAGE_ID_SET_UPGRADE.getVal()) {
            byte status = in.get();
            if (status == UpgradeSetUpgradeStatus.UPGRADE_SET_UPGRADE_STATUS_PROGRAMMED.getNumVal()) {
                mBankStatus[inactive] = QueriedPartitionStatus.Programmed.rawVal();
            } else if (status == UpgradeSetUpgradeStatus.UPGRADE_SET_UPGRADE_STATUS_GOOD.getNumVal()
                    && mBankStatus[mActive] == QueriedPartitionStatus.FirstBoot.rawVal()) {
                mBankStatus[mActive] = QueriedPartitionStatus.Good.rawVal();
            } else {
                answer(id, UpgradeStatus.UPGRADE_STATUS_INV_PART_STAT, null);
                return;
            }
            answer(id, UpgradeStatus.UPGRADE_STATUS_SUCCESS, null);
        } else if (id == UpgradeMessageID.UPGRADE_MESSAGE_ID_REBOOT.getVal()) {
            byte type = in.get();
            if (type == UpgradeRebootType.UPGRADE_REBOOT_TYPE_FIRST_BOOT.getNumVal()) {
                if (mBankStatus[inactive] != QueriedPartitionStatus.Programmed.rawVal()) {
                    answer(id, UpgradeStatus.UPGRADE_STATUS_INV_PART_STAT, null);
                    return;
                }
                mActive = inactive;
                mBankStatus[mActive] = QueriedPartitionStatus.FirstBoot.rawVal();
            } else if (type != UpgradeRebootType.UPGRADE_REBOOT_TYPE_NORMAL.getNumVal()) {
                answer(id, UpgradeStatus.UPGRADE_STATUS_INVALID_PARAM, null);
                return;
            }
            mWriteBuffer = null;
            mLink.reboot();
        } else {
            answer(id, UpgradeStatus.UPGRADE_STATUS_UNSUPPORTED, null);
        }
    }

    /**
     * QueryInformation's layout, up to the debug field: this protocol version reports no MTU and
     * no SDK version.
     */
    private byte[] queryInfo() {
        ByteBuffer q = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        q.put((byte) PROTOCOL_VERSION);
        q.put((byte) CAPABILITIES);
        q.put(BOARD_ID);
        q.put((byte) (BUFFER_SIZE / 256));
        q.put((byte) (ERASE_SIZE / 256));
        q.put(FlashType.MACRONIX.getNumVal());
        q.putShort((short) (2 * PARTITION_SIZE / (16 * 1024)));
        q.putShort((short) (PARTITION_SIZE / (16 * 1024)));
        q.put((byte) (NVDS_OFFSET >> 8));
        q.put((byte) (NVDS_OFFSET >> 16));
        q.put((byte) (NVDS_OFFSET >> 24));
        q.put((byte) (NVDS_SIZE / 1024));
        q.put(mBankStatus[mActive]);
        q.put(mBankStatus[1 - mActive]);
        q.putInt(0);
        return q.array();
    }

    private UpgradeStatus commitWrite() {
        if (mWriteReceived != mWriteBuffer.length) {
            mWriteBuffer = null;
            return UpgradeStatus.UPGRADE_STATUS_MISSING_FRAG;
        }
        UpgradeStatus status = program(mWriteOffset, mWriteBuffer);
        mWriteBuffer = null;
        return status;
    }

    /** Programs the inactive bank; flash bits only go from 1 to 0 without an erase. */
    private UpgradeStatus program(int offset, byte[] data) {
        byte[] bank = mBanks[1 - mActive];
        for (int i = 0; i < data.length; i++) {
            if ((bank[offset + i] & data[i]) != data[i]) {
                return UpgradeStatus.UPGRADE_STATUS_NOT_ERASED;
            }
        }
        System.arraycopy(data, 0, bank, offset, data.length);
        mBankStatus[1 - mActive] = QueriedPartitionStatus.NotFullyProgrammed.rawVal();
        return UpgradeStatus.UPGRADE_STATUS_SUCCESS;
    }

    private static boolean inPartition(long offset, long length) {
        return offset >= 0 && length >= 0 && offset + length <= PARTITION_SIZE;
    }

    private static byte[] remaining(ByteBuffer in) {
        byte[] data = new byte[in.remaining()];
        in.get(data);
        return data;
    }

    private void answer(byte id, UpgradeStatus status, byte[] params) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(UpgradeMessageID.UPGRADE_MESSAGE_ID_STATUS.getVal());
        out.write(id);
        out.write(status.getNumVal());
        if (params != null) {
            out.writeBytes(params);
        }
        mLink.sendMailbox(out.toByteArray());
    }
}
