/*
 * Drives a firmware-over-the-air update of a connected BLE device by building ordered queues of
 * ATTask objects and handing them to the TaskManager base class through pollTaskQueue. startFota
 * resolves a .atm archive into a firmware image, archive NVDS and user OTA data, then queues lock,
 * read, erase, write, verify, status and reboot tasks in the order the device needs. The tasks
 * call back into this manager to fetch CRC-tagged chunks and to store read-back NVDS and cached
 * flash data. Connection callbacks form a loop: setup ready, then an MTU request, then a query. A
 * first-boot reboot triggers a reconnect, and a queried FirstBoot status switches to the mark-good
 * sequence.
 */
package com.norronex.blesdk.ota.taskmanagment;

import android.bluetooth.BluetoothDevice;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.norronex.blesdk.controller.BleManager;
import com.norronex.blesdk.controller.IOtaSetupCallback;
import com.norronex.blesdk.ota.CmdEvtCode.QueriedPartitionStatus;
import com.norronex.blesdk.ota.CmdEvtCode.UpgradeRebootType;
import com.norronex.blesdk.ota.CmdEvtCode.UpgradeSetUpgradeStatus;
import com.norronex.blesdk.ota.archive.ArchiveResolver;
import com.norronex.blesdk.ota.callback.OnATOTAInfoObserver;
import com.norronex.blesdk.ota.callback.OnATTaskObserver;
import com.norronex.blesdk.ota.fwinfo.NVDS;
import com.norronex.blesdk.ota.fwinfo.NvdsProcessRule;
import com.norronex.blesdk.ota.fwinfo.QueryInformation;
import com.norronex.blesdk.ota.image.ImageChunk;
import com.norronex.blesdk.ota.taskmanagment.task.TargetSection;
import com.norronex.blesdk.ota.taskmanagment.task.base.ATTask;
import com.norronex.blesdk.ota.taskmanagment.task.ext.TaskCheckArchive;
import com.norronex.blesdk.ota.taskmanagment.task.ext.TaskCheckNvdsToWrite;
import com.norronex.blesdk.ota.taskmanagment.task.ext.TaskCopyBinArea;
import com.norronex.blesdk.ota.taskmanagment.task.ext.TaskCopyNvdsArea;
import com.norronex.blesdk.ota.taskmanagment.task.ext.TaskEraseChunks;
import com.norronex.blesdk.ota.taskmanagment.task.ext.TaskEraseInactiveBank;
import com.norronex.blesdk.ota.taskmanagment.task.ext.TaskEraseInactiveSectors;
import com.norronex.blesdk.ota.taskmanagment.task.ext.TaskEraseSectors;
import com.norronex.blesdk.ota.taskmanagment.task.ext.TaskLockSession;
import com.norronex.blesdk.ota.taskmanagment.task.ext.TaskQuery;
import com.norronex.blesdk.ota.taskmanagment.task.ext.TaskQueryVersion;
import com.norronex.blesdk.ota.taskmanagment.task.ext.TaskReadActiveUserData;
import com.norronex.blesdk.ota.taskmanagment.task.ext.TaskReadFlash;
import com.norronex.blesdk.ota.taskmanagment.task.ext.TaskReadInactiveNvds;
import com.norronex.blesdk.ota.taskmanagment.task.ext.TaskReadNvds;
import com.norronex.blesdk.ota.taskmanagment.task.ext.TaskReboot;
import com.norronex.blesdk.ota.taskmanagment.task.ext.TaskSetUpgradeStatus;
import com.norronex.blesdk.ota.taskmanagment.task.ext.TaskUnlockSession;
import com.norronex.blesdk.ota.taskmanagment.task.ext.TaskVerifyChunks;
import com.norronex.blesdk.ota.taskmanagment.task.ext.TaskWriteBackCachedData;
import com.norronex.blesdk.ota.taskmanagment.task.ext.TaskWriteChunks;
import com.norronex.blesdk.ota.taskmanagment.task.progressMap.TaskProgressTag;
import com.norronex.blesdk.util.CRC;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class OtaTaskManager extends TaskManager implements IOtaSetupCallback {

    public final static int USER_DATA_OFFSET=0x77000; //476k
    public final static int USER_DATA_SIZE=0x1000;

    /**
     * The ATT header is 3 bytes (opcode plus handle), so getMaxAtPacketMtu subtracts it from the
     * exchanged MTU to get the usable payload.
     */
    private static final int ATT_HEAD_LEN = 3;

    /**
     * Reserved until setQueryInformation maps the device's activeStatus label, and reset to
     * Reserved at each OTA start; handleTaskQueueContinue reads it after a TaskQuery.
     */
    private QueriedPartitionStatus queriedPartitionStatus = QueriedPartitionStatus.Reserved;

    /**
     * Null until setQueryInformation runs; startFota refuses to start without it, and
     * getMaxAtPacketMtu and setRebootReason dereference it directly.
     */
    private QueryInformation queryInformation;

    /**
     * Each startFota overload sets one of the Uri or the stream and nulls the Uri, and
     * checkArchive resolves whichever is usable.
     */
    private Uri updateAtmFileUri;
    private InputStream updateAtmFileInputStream;
    private int updateAtmFileSize;
    /**
     * Byte images produced by checkArchive and checkNvdsToWrite; the chunk getters split them into
     * flash-sized pieces.
     */
    private byte[] nvdsDataToWrite;
    private byte[] atmFwImgDataToWrite;
    private byte[] userOtaDataToWrite;

    private Uri updateNvdsFileUri;
    private Uri updateBinFileUri;

    private NVDS deviceNvds;
    private NVDS inactiveDeviceNvds;
    private NVDS archiveNvds;

    /**
     * Lazy caches built by the getters on first use; clearCachedAreaData nulls the bin and NVDS
     * ones so a new archive is re-chunked.
     */
    private ImageChunk[] binAreaImageChunks;
    private ImageChunk[] nvdsAreaImageChunks;
    private ImageChunk[] userOtaDataChunks;

    /**
     * Where the archive places NVDS and the user OTA data; zero for the NVDS offset means the
     * archive carries none.
     */
    private int nvdsStartOffsetInArchive;
    private int nvdsLayoutSizeInArchive;
    private int userOtaDataOffsetFromAtm;
    private int userOtaDataSizeFromAtm;
    private boolean isUpgradeAtmFw;
    private boolean isUpgradeNvds;

    /**
     * Selects how device and archive NVDS entries are merged in checkNvdsToWrite;
     * switchAtmx2NvdsHandling changes it.
     */
    private NvdsProcessRule nvdsProcessRule = NvdsProcessRule.SDK_53_PLUS;

    /**
     * Accumulate flash and user data passed to cacheFlashContent and cacheUserData, in call order;
     * replaced by empty streams at each OTA start.
     */
    private ByteArrayOutputStream cachedFlashDataStream = new ByteArrayOutputStream();
    private ByteArrayOutputStream cachedUserDataStream = new ByteArrayOutputStream();

    private boolean isSkipReadBackFullNvds;
    /**
     * When true, a bootloader-legacy OTA queues the read, erase and write of the backup user data
     * region.
     */
    private boolean isBackupUserData = true;

    /**
     * Resume positions stored through the setters; startCommonOtaTasks does not reset them, so an
     * earlier value remains until set again.
     */
    private int resumeChunkIndex = 0;
    private int userDataResumeChunkIndex = 0;

    /**
     * One CRC helper is shared by every chunk computation; each chunk starts from crcInit, so no
     * state carries between chunks.
     */
    private CRC crc = new CRC();

    /**
     * Set to FIRST_BOOT by setRebootReason before the first-boot reboot; OnDeviceDisconnected
     * reconnects only in that state, and OnOtaSetupReady returns it to NORMAL once the link is
     * back.
     */
    private UpgradeRebootType upgradeRebootType = UpgradeRebootType.UPGRADE_REBOOT_TYPE_NORMAL;

    /**
     * Keyed by manager ID, so registering again under the same ID replaces the earlier observer;
     * ConcurrentHashMap rejects null keys and values.
     */
    protected ConcurrentHashMap<String, OnATOTAInfoObserver> otaObservers = new ConcurrentHashMap<>();

    /**
     * Registers this manager with the BleManager so setup, connection and MTU callbacks reach it.
     */
    public OtaTaskManager(BleManager bleManager) {
        super(bleManager);
        TAG = getClass().getSimpleName();
        getBleManager().registerOtaSetupCallback(this);
    }

    /**
     * q must be non-null because its toString is logged; the activeStatus label fixes
     * queriedPartitionStatus, and observers learn the OTA protocol version.
     */
    public void setQueryInformation(QueryInformation q) {
        this.queryInformation = q;
        getBleManager().Logger().writeLog(TAG, this.queryInformation.toString());
        this.queriedPartitionStatus = QueriedPartitionStatus.valueOfLabel(this.queryInformation.activeStatus);
        notifyOtaProtocolVersion(q.version);
    }

    private void notifyOtaProtocolVersion(int version) {
        for (OnATOTAInfoObserver observer : otaObservers.values()) {
            observer.OnOtaProtocolVersion(version);
        }
    }

    /**
     * A later call with the same managerID replaces the earlier observer rather than adding a
     * second one.
     */
    public void registerOtaInfoObserver(String managerID, OnATOTAInfoObserver dataObserver) {
        otaObservers.put(managerID, dataObserver);
    }

    /**
     * Decodes the raw version bytes as UTF-8 for logging and for each observer; Java always
     * supports UTF-8, so the catch does not run in practice.
     */
    public void setQueriedFwVersion(byte[] bytes) {
        try {
            String versionStr = new String(bytes, "UTF-8");
            getBleManager().Logger().writeLog(TAG, String.format("FW Version: %s",  versionStr));
            for (OnATOTAInfoObserver observer : otaObservers.values()) {
                observer.OnFwVersionQueried(versionStr);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void handCharcIndValue(byte[] value) {
        super.handCharcIndValue(value);
    }

    /**
     * Requires a prior query, at least one of the two upgrade flags and a name ending in
     * lower-case ".atm", so "fw.ATM" is rejected; otherwise it throws before any task is queued.
     */
    public void startFota(Uri updateAtmFileUri, boolean upgradeAtmFw, boolean upgradeNvds) throws IllegalStateException, IOException {
        if (queryInformation == null) {
            throw new IllegalStateException("Need to wait for FW respond OTA Config. Info");
        }

        if (!(upgradeAtmFw || upgradeNvds)) {
            throw new IllegalStateException("Need to at least enable upgradeAtmFw or upgradeNvds");
        }

        this.isUpgradeAtmFw = upgradeAtmFw;
        this.isUpgradeNvds = upgradeNvds;

        // Without a legacy bootloader, NVDS upgrade is always turned off, whatever the caller
        // asked for.
        if (!queryInformation.bootLegacy) {
            this.isUpgradeNvds = false;
        }

        // The display name from the content provider takes priority over the path segment when a
        // cursor is returned.
        Cursor c = this.ctx.getContentResolver().query(updateAtmFileUri, null, null, null, null);
        // A file Uri has no provider to query (null cursor): its name is its last path segment.
        String filename = updateAtmFileUri.getLastPathSegment();
        if (c != null) {
            int nameIdx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            c.moveToFirst();
            filename = c.getString(nameIdx);
            c.close();
        }
        if (!filename.endsWith(".atm")) {
            throw new IllegalStateException("Need to input *.atm");
        }

        this.updateAtmFileUri = updateAtmFileUri;
        this.updateAtmFileInputStream = null;

        startCommonOtaTasks();
    }

    /**
     * Same checks as the Uri overload except the file name, which a bare stream lacks;
     * updateAtmFileSize must be above zero or checkArchive skips the stream.
     */
    public void startFota(InputStream updateAtmFileInputStream, int updateAtmFileSize, boolean upgradeAtmFw, boolean upgradeNvds) throws IllegalStateException, IOException {
        if (queryInformation == null) {
            throw new IllegalStateException("Need to wait for FW respond OTA Config. Info");
        }

        if (!(upgradeAtmFw || upgradeNvds)) {
            throw new IllegalStateException("Need to at least enable upgradeAtmFw or upgradeNvds");
        }

        this.isUpgradeAtmFw = upgradeAtmFw;
        this.isUpgradeNvds = upgradeNvds;

        if (!queryInformation.bootLegacy) {
            this.isUpgradeNvds = false;
        }

        this.updateAtmFileInputStream = updateAtmFileInputStream;
        this.updateAtmFileSize = updateAtmFileSize;
        this.updateAtmFileUri = null;

        startCommonOtaTasks();
    }

    /**
     * isLegacy is unboxed, so a null Boolean throws; true selects SDK_52_LEGACY, false selects
     * SDK_53_PLUS.
     */
    public void switchAtmx2NvdsHandling(Boolean isLegacy) {
        this.nvdsProcessRule = isLegacy.booleanValue() ? NvdsProcessRule.SDK_52_LEGACY : NvdsProcessRule.SDK_53_PLUS;
    }

    /**
     * Builds the whole OTA queue before polling starts, so the order of taskQueue.add calls is the
     * order the device sees. Throws IOException with no tasks queued if the link is down or the
     * archive cannot be resolved.
     */
    private void startCommonOtaTasks() throws IOException {
        if (!bleManager.isConnected()) {
            throw new IOException("BLE Connection is not established");
        }
        // Drops chunks and NVDS data from a previous run; without this the lazy chunk getters
        // would return the old archive's data.
        clearCachedAreaData();

        // Start OTA flow

        this.upgradeRebootType = UpgradeRebootType.UPGRADE_REBOOT_TYPE_NORMAL;
        this.queriedPartitionStatus = QueriedPartitionStatus.Reserved;

        resetTaskQueue();

        // Runs synchronously, so the atmFwImgDataToWrite and userOtaDataToWrite checks below see
        // this archive's contents.
        checkArchive();

        ATTask task = new TaskLockSession(this);
        task.setTaskProgressTag(TaskProgressTag.Lock);
        taskQueue.add(task);


        // Device NVDS is read and the merge computed before any erase, so the data to write back
        // is known while flash is still intact.
        if (this.queryInformation.bootLegacy) {
            task = new TaskReadNvds(this);
            task.setTaskProgressTag(TaskProgressTag.ReadNvds);
            taskQueue.add(task);

            task = new TaskCheckNvdsToWrite(this);
            task.setTaskProgressTag(TaskProgressTag.CheckArchive);
            taskQueue.add(task);

            if (isBackupUserData) {
                task = new TaskReadActiveUserData(this, USER_DATA_OFFSET, USER_DATA_SIZE, true);
                task.setTaskProgressTag(TaskProgressTag.ReadUserData);
                taskQueue.add(task);
            }
        }

        // no firmware upgrade: copy the active image into the inactive bank
        if (!isUpgradeAtmFw) {

            // Without a firmware upgrade the active image is copied into the inactive bank. The
            // first 4 KB of the active area is read first and then rewritten from the cached copy,
            // patched by getModifiedCachedData, after its sector is erased.
            task = new TaskReadFlash(this, 0, 4 * 1024, true);
            task.setTaskProgressTag(TaskProgressTag.ReadBackActive1st4K);
            taskQueue.add(task);

            task = new TaskEraseInactiveBank(this);
            task.setTaskProgressTag(TaskProgressTag.EraseAtmFwArea);
            taskQueue.add(task);

            task = new TaskCopyBinArea(this);
            task.setTaskProgressTag(TaskProgressTag.CopyAtmFwArea);
            taskQueue.add(task);

            task = new TaskEraseInactiveSectors(this, 0, 1);
            task.setTaskProgressTag(TaskProgressTag.EraseActive1st4K);
            taskQueue.add(task);

            task = new TaskWriteBackCachedData(this);
            task.setTaskProgressTag(TaskProgressTag.WriteBackCacheActive1st4K);
            taskQueue.add(task);

        } else {

            // write the firmware from the archive

            if (atmFwImgDataToWrite != null) {
                // Verify, erase, write and verify again for the firmware chunks, queued only when
                // the archive contained a firmware image.
                task = new TaskVerifyChunks(this, TargetSection.ATM_FW);
                task.setTaskProgressTag(TaskProgressTag.VerifyAtmFwBefore);
                task.appendTagInfo("Before");
                taskQueue.add(task);

                task = new TaskEraseChunks(this, TargetSection.ATM_FW);
                task.setTaskProgressTag(TaskProgressTag.EraseAtmFwChunks);
                task.appendTagInfo("Bin");
                taskQueue.add(task);

                task = new TaskWriteChunks(this, TargetSection.ATM_FW);
                task.setTaskProgressTag(TaskProgressTag.WriteAtmFwAreaChunks);
                task.appendTagInfo("Bin");
                taskQueue.add(task);

                task = new TaskVerifyChunks(this, TargetSection.ATM_FW);
                task.setTaskProgressTag(TaskProgressTag.VerifyAtmFwAfter);
                task.appendTagInfo("After");
                taskQueue.add(task);
            }

            if (userOtaDataToWrite != null) {
                task = new TaskVerifyChunks(this, TargetSection.USER_DATA);
                task.setTaskProgressTag(TaskProgressTag.VerifyUserDataBefore);
                taskQueue.add(task);

                task = new TaskEraseChunks(this, TargetSection.USER_DATA);
                task.setTaskProgressTag(TaskProgressTag.EraseUserDataChunks);
                task.appendTagInfo("UserData");
                taskQueue.add(task);

                task = new TaskWriteChunks(this, TargetSection.USER_DATA);
                task.setTaskProgressTag(TaskProgressTag.WriteUserDataChunks);
                task.appendTagInfo("UserData");
                taskQueue.add(task);

                task = new TaskVerifyChunks(this, TargetSection.USER_DATA);
                task.setTaskProgressTag(TaskProgressTag.VerifyUserDataAfter);
                taskQueue.add(task);
            }

            // In the firmware branch, NVDS and backup user data regions are erased here, and
            // written only after all other writes below.
            if (queryInformation != null && queryInformation.bootLegacy) {
                task = new TaskEraseChunks(this, TargetSection.NVDS);
                task.setTaskProgressTag(TaskProgressTag.EraseNvdsAreaChunks);
                task.appendTagInfo("Nvds");
                taskQueue.add(task);

                if (isBackupUserData) {
                    task = new TaskEraseChunks(this, TargetSection.BACKUP_USER_DATA);
                    task.setTaskProgressTag(TaskProgressTag.EraseBackupUserDataChunks);
                    task.appendTagInfo("UserData");
                    taskQueue.add(task);
                }
            }
        }

        // writing NVDS should be last step

        if (this.queryInformation.bootLegacy) {
            // NVDS is written after the firmware and user data, so it lands only once the image
            // writes have been queued ahead of it.
            task = new TaskWriteChunks(this, TargetSection.NVDS);
            task.setTaskProgressTag(TaskProgressTag.WriteNvdsAreaChunks);
            task.appendTagInfo("Nvds");
            taskQueue.add(task);

            if (isBackupUserData) {
                task = new TaskWriteChunks(this, TargetSection.BACKUP_USER_DATA);
                task.setTaskProgressTag(TaskProgressTag.WriteBackupUserDataChunks);
                task.appendTagInfo("BackupUserData");
                taskQueue.add(task);
            }
        }

        // All done
        // writing upgrade status

        if (atmFwImgDataToWrite != null) {
            // Marking the partition programmed and rebooting into first boot depend on the archive
            // holding a firmware image, not on the upgradeAtmFw flag; NVDS-only runs end without a
            // reboot.
            task = new TaskSetUpgradeStatus(this, UpgradeSetUpgradeStatus.UPGRADE_SET_UPGRADE_STATUS_PROGRAMMED);
            task.setTaskProgressTag(TaskProgressTag.SetProgrammed);
            taskQueue.add(task);

            TaskReboot task_reboot = new TaskReboot(this, UpgradeRebootType.UPGRADE_REBOOT_TYPE_FIRST_BOOT);
            taskQueue.add(task_reboot);
        }

        // Nothing reaches the device before this call; the base class then runs the queued tasks
        // in order.
        pollTaskQueue();
    }

    /**
     * inactiveDeviceNvds and userOtaDataToWrite are left as they are; checkArchive overwrites the
     * latter on the next start.
     */
    private void clearCachedAreaData() {
        this.deviceNvds = null;
        this.archiveNvds = null;
        this.nvdsDataToWrite = null;
        this.atmFwImgDataToWrite = null;
        this.binAreaImageChunks = null;
        this.nvdsAreaImageChunks = null;

        this.cachedFlashDataStream = new ByteArrayOutputStream();
        this.cachedUserDataStream = new ByteArrayOutputStream();
    }

    // Debug commands
    public void queryInfo() {
        // Also reached 100 ms after each MTU change; because handleTaskQueueContinue inspects
        // TaskQuery, a FirstBoot status here switches to setUpgradeStatusGood instead of running
        // TaskQueryVersion.
        resetTaskQueue();

        ATTask task = new TaskQuery(this);
        task.setTaskProgressTag(TaskProgressTag.Query);
        taskQueue.add(task);

        task = new TaskQueryVersion(this);
        task.setTaskProgressTag(TaskProgressTag.Query);
        taskQueue.add(task);

        pollTaskQueue();
    }

    public QueryInformation getQueriedInfo() { return queryInformation; }

    /**
     * The untagged TaskQuery runs before both NVDS reads, so a FirstBoot status at that point also
     * diverts to setUpgradeStatusGood.
     */
    public void readNvds() {
        resetTaskQueue();

        TaskQuery taskQuery = new TaskQuery(this);
        taskQueue.add(taskQuery);

        ATTask task = new TaskReadNvds(this);
        task.setTaskProgressTag(TaskProgressTag.DebugReadActiveNvds);
        taskQueue.add(task);

        task = new TaskReadInactiveNvds(this);
        task.setTaskProgressTag(TaskProgressTag.DebugReadInactiveNvds);
        taskQueue.add(task);

        pollTaskQueue();
    }

    public void lockSession() {
        resetTaskQueue();
        ATTask task = new TaskLockSession(this);
        taskQueue.add(task);

        pollTaskQueue();
    }

    public void unlockSession() {
        resetTaskQueue();

        ATTask task = new TaskUnlockSession(this);
        taskQueue.add(task);

        pollTaskQueue();
    }

    /**
     * The flag given to TaskEraseSectors is the only thing that differs from copyNvdsArea before
     * the copy task.
     */
    public void copyBinArea() {
        resetTaskQueue();

        ATTask task = new TaskEraseSectors(this, false);
        taskQueue.add(task);

        task = new TaskCopyBinArea(this);
        taskQueue.add(task);

        pollTaskQueue();
    }

    public void copyNvdsArea() {
        resetTaskQueue();

        ATTask task = new TaskEraseSectors(this, true);
        taskQueue.add(task);

        task = new TaskCopyNvdsArea(this);
        taskQueue.add(task);

        pollTaskQueue();
    }

    /**
     * Like the firmware part of startFota but without the final verify, and it uses whatever
     * chunks getBinAreaImageChunks has cached.
     */
    public void programBinArea() {
        resetTaskQueue();

        ATTask task = new TaskVerifyChunks(this, TargetSection.ATM_FW);
        taskQueue.add(task);

        task = new TaskEraseChunks(this, TargetSection.ATM_FW);
        taskQueue.add(task);

        task = new TaskWriteChunks(this, TargetSection.ATM_FW);
        taskQueue.add(task);

        pollTaskQueue();
    }

    public void programNvdsArea() {
        resetTaskQueue();

        ATTask task = new TaskEraseChunks(this, TargetSection.NVDS);
        taskQueue.add(task);

        task = new TaskWriteChunks(this, TargetSection.NVDS);
        taskQueue.add(task);

        pollTaskQueue();
    }

    public void setUpgradeStatusProgrammed() {
        resetTaskQueue();

        ATTask task = new TaskSetUpgradeStatus(this, UpgradeSetUpgradeStatus.UPGRADE_SET_UPGRADE_STATUS_PROGRAMMED);
        taskQueue.add(task);

        pollTaskQueue();
    }

    /**
     * Lock, mark the partition good, query the version under QueryAfterFirstBoot, which
     * notifyTaskProgress turns into the success callback, then reboot normally.
     */
    public void setUpgradeStatusGood() {
        resetTaskQueue();

        ATTask task = new TaskLockSession(this);
        task.setTaskProgressTag(TaskProgressTag.LockForGood);
        taskQueue.add(task);

        task = new TaskSetUpgradeStatus(this, UpgradeSetUpgradeStatus.UPGRADE_SET_UPGRADE_STATUS_GOOD);
        task.setTaskProgressTag(TaskProgressTag.SetPartitionGood);
        taskQueue.add(task);

        task = new TaskQueryVersion(this);
        task.setTaskProgressTag(TaskProgressTag.QueryAfterFirstBoot);
        taskQueue.add(task);

        task = new TaskReboot(this, UpgradeRebootType.UPGRADE_REBOOT_TYPE_NORMAL);
        task.setTaskProgressTag(TaskProgressTag.NormalReboot);
        taskQueue.add(task);

        pollTaskQueue();
    }

    public void firstBoot() {
        resetTaskQueue();

        ATTask task = new TaskReboot(this, UpgradeRebootType.UPGRADE_REBOOT_TYPE_FIRST_BOOT);
        taskQueue.add(task);

        pollTaskQueue();
    }

    public void normalBoot() {
        resetTaskQueue();

        ATTask task = new TaskReboot(this, UpgradeRebootType.UPGRADE_REBOOT_TYPE_NORMAL);
        taskQueue.add(task);

        pollTaskQueue();
    }

    /**
     * rawDeviceNvds must be non-null, since its entries are dumped to the log straight away;
     * checkNvdsToWrite and getActiveNvdsSize read it later.
     */
    public void setDeviceNvds(NVDS rawDeviceNvds) {
        this.deviceNvds = rawDeviceNvds;
        getBleManager().Logger().writeLog(TAG, "Dump Device Nvds -- start");
        getBleManager().Logger().writeLog(TAG, this.deviceNvds.dumpEntrySet());
        getBleManager().Logger().writeLog(TAG, "Dump Device Nvds -- end");
    }

    public void setInactiveDeviceNvds(NVDS rawDeviceNvds) {
        this.inactiveDeviceNvds = rawDeviceNvds;
        getBleManager().Logger().writeLog(TAG, "Dump Inactive Device Nvds -- start");
        getBleManager().Logger().writeLog(TAG, this.inactiveDeviceNvds.dumpEntrySet());
        getBleManager().Logger().writeLog(TAG, "Dump Inactive Device Nvds -- end");

        // The comparison needs both active and inactive NVDS; readNvds reads the active one first,
        // so it is logged after the inactive read.
        if (deviceNvds != null && inactiveDeviceNvds != null) {
            String dumpString = NVDS.dumpCompareResultToString(deviceNvds, inactiveDeviceNvds);
            getBleManager().Logger().writeLog(TAG, dumpString);
        }
    }

    /**
     * Queues only the archive check task, without lock, erase or write steps.
     */
    public void executeArchiveCheck() {
        resetTaskQueue();
        taskQueue.add(new TaskCheckArchive(this, true));
        pollTaskQueue();
    }

    /**
     * Resolves the archive from the Uri if set, then from the stream if it is set with a positive
     * size; if neither is set, the getters below read a resolver that resolved nothing.
     */
    public void checkArchive() throws IOException {
        ArchiveResolver atmArchiveResolver = new ArchiveResolver();
        if (updateAtmFileUri != null) {
            if (!atmArchiveResolver.resolveAtmStream(ctx, updateAtmFileUri)) {
                throw new IOException("Can't resolve ATM");
            }
        }
        if (updateAtmFileInputStream != null && updateAtmFileSize > 0) {
            if (!atmArchiveResolver.resolveAtmStream(updateAtmFileInputStream, updateAtmFileSize)) {
                throw new IOException("Can't resolve ATM");
            }
        }

        // All archive parts are copied into fields here; the chunk getters and the tasks read
        // these fields, not the resolver.
        atmFwImgDataToWrite = atmArchiveResolver.getAtmRawImgFromAtm();
        archiveNvds = new NVDS(atmArchiveResolver.getNvdsRawFromAtm());
        nvdsStartOffsetInArchive = atmArchiveResolver.getNvdsStartOffsetFromAtm();
        nvdsLayoutSizeInArchive = atmArchiveResolver.getNvdsLayoutSizeFromAtm();

        userOtaDataToWrite = atmArchiveResolver.getUserOtaDataFromAtm();
        userOtaDataOffsetFromAtm = atmArchiveResolver.getUserOtaDataOffsetFromAtm();
        userOtaDataSizeFromAtm = atmArchiveResolver.getUserOtaDataSizeFromAtm();

        // On a legacy bootloader an archive with NVDS offset 0 is accepted only if the device also
        // reports offset 0; a device offset of, say, 0x70000 with no archive offset throws.
        if (getQueriedInfo().bootLegacy) {
            if (nvdsStartOffsetInArchive == 0) {
                if (getQueriedInfo().nvdsOffset != 0) {
                    throw new IOException("Missing NVDS offset in ATM");
                }
            }
        }
    }

    /**
     * Needs at least one of the two file Uris, or it throws an IOException with no message. With
     * isTestWithoutTestBoot false it only loads the bin image; otherwise it also loads NVDS, takes
     * offset and size from the device, and computes the merged NVDS.
     */
    public void checkPureBinFiles(boolean isTestWithoutTestBoot) throws IOException {

        if (updateBinFileUri == null && updateNvdsFileUri == null) {
            throw new IOException();
        }

        if (updateBinFileUri != null) {
            atmFwImgDataToWrite = ArchiveResolver.getFileContentFromUri(ctx, updateBinFileUri);
        }

        if (isTestWithoutTestBoot == false) {
            return;
        }

        if (updateNvdsFileUri != null) {
            archiveNvds = new NVDS(ArchiveResolver.getFileContentFromUri(ctx, updateNvdsFileUri));
        }

        nvdsStartOffsetInArchive = this.queryInformation.nvdsOffset;
        this.nvdsLayoutSizeInArchive = queryInformation.nvdsSize;

        checkNvdsToWrite();
    }

    /**
     * deviceNvds must already be set, since both branches read it; the merge also needs
     * isUpgradeNvds, which startFota clears on non-legacy devices.
     */
    public void checkNvdsToWrite() throws IOException {
        getBleManager().Logger().writeLog(TAG, String.format("NVDS Archive Offset: %08X", nvdsStartOffsetInArchive));

        // The merge takes the device NVDS and the archive NVDS and combines them under
        // nvdsProcessRule.
        if (isUpgradeNvds & archiveNvds != null) {
            // merge device NVDS with archive NVDS
            NVDS nvds = new NVDS(deviceNvds, archiveNvds, this.nvdsProcessRule);
            getBleManager().Logger().writeLog(TAG, "Dump merge Nvds -- start");
            getBleManager().Logger().writeLog(TAG, nvds.dumpEntrySet());
            getBleManager().Logger().writeLog(TAG, "Dump merge Nvds -- end");
            nvdsDataToWrite = nvds.nvdsToBytes();
        } else {
            // only write back device_nvds
            nvdsDataToWrite = deviceNvds.nvdsToBytes();

        }
    }

    /**
     * Splits dataArray, which must be non-null, into consecutive chunks of at most eraseSize
     * bytes, each with its flash address and a finalized CRC. Example: 20000 bytes, eraseSize
     * 8192, startAddr 0 gives chunks at 0, 8192 and 16384 of 8192, 8192 and 3616 bytes. An empty
     * array yields zero chunks.
     */
    private ImageChunk[] getImageChunks(byte[] dataArray, int eraseSize, int startAddr) throws IOException {
        int len = 0;

        int totalSize = dataArray.length;
        Log.i( "Image Chunks", "File Size: " + totalSize );

        int idx = 0;

        List<ImageChunk> imgChunks = new ArrayList<>();

        int remainingSize = totalSize;

        while (remainingSize != 0) {
            if (remainingSize > eraseSize) {
                len = eraseSize;
            } else {
                len = remainingSize;
            }

            byte[] imgChunkDataArray;

            Log.i("Image chunks","chunk offset: " + startAddr + " length: " + len);

            // copyOfRange copies each chunk, so later changes to dataArray do not alter chunks
            // already built.
            imgChunkDataArray = Arrays.copyOfRange(dataArray, idx, idx + len);

            int crc_init = crc.crcInit();
            int crc_val = crc.crcUpdate(crc_init, imgChunkDataArray);
            crc_val = crc.crcFinalize(crc_val);

            imgChunks.add(new ImageChunk(startAddr, len, imgChunkDataArray, crc_val));

            // Address, remaining count and source index advance together by len, keeping chunk
            // addresses contiguous.
            startAddr += len;
            remainingSize -= len;
            idx += len;
        }


        ImageChunk[] imgChunkArray = imgChunks.toArray(new ImageChunk[0]);
        Log.i( "Image Chunks","Chunks: " + imgChunkArray.length );

        return imgChunkArray;
    }

    /**
     * Built once per OTA start and then reused; startCommonOtaTasks clears the cache.
     */
    public ImageChunk[] getBinAreaImageChunks() {
        if (this.binAreaImageChunks != null) {
            return this.binAreaImageChunks;
        }

        int eraseSize;
        int startAddr = 0;

        if (this.queryInformation != null) {
            // Chunks are twice the device erase size, so a 4096-byte erase size gives 8192-byte
            // chunks; 1024 is used if no query result exists.
            eraseSize = this.queryInformation.eraseSize * 2;
        } else {
            eraseSize = 1024;
        }

        try {
            this.binAreaImageChunks = getImageChunks(atmFwImgDataToWrite, eraseSize, startAddr);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return binAreaImageChunks;
    }

    /**
     * Cached like the bin chunks and built from nvdsDataToWrite, so checkNvdsToWrite must run
     * first.
     */
    public ImageChunk[] getNvdsImageChunks() {
        if (this.nvdsAreaImageChunks != null) {
            return this.nvdsAreaImageChunks;
        }

        int eraseSize;

        if (this.queryInformation != null) {
            eraseSize = this.queryInformation.eraseSize * 2;
        } else {
            eraseSize = 1024;
        }

        // An NVDS-only upgrade writes at the device's own NVDS offset; otherwise the archive's
        // offset is used.
        int startAddr = nvdsStartOffsetInArchive;
        if (!this.isUpgradeAtmFw) {

            if (this.isUpgradeNvds) {
                startAddr = this.queryInformation.nvdsOffset;
            }
        }

        try {
            this.nvdsAreaImageChunks = getImageChunks(nvdsDataToWrite, eraseSize ,startAddr);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return nvdsAreaImageChunks;
    }

    /**
     * Unlike the other chunk getters it rebuilds and replaces the array on every call, at the
     * archive's user OTA data offset.
     */
    public ImageChunk[] getUserOtaDataChunks() {

        int eraseSize;

        if (this.queryInformation != null) {
            eraseSize = this.queryInformation.eraseSize * 2;
        } else {
            eraseSize = 1024;
        }


        try {
            this.userOtaDataChunks = getImageChunks(userOtaDataToWrite, eraseSize , this.userOtaDataOffsetFromAtm);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return userOtaDataChunks;
    }

    /**
     * The resume indexes are only stored and logged here; the getters return them unchanged.
     */
    public void setResumeChunkIndex(int resumeChunkIndex) {
        bleManager.Logger().writeLog(TAG, "resume index: " + String.valueOf(resumeChunkIndex));
        this.resumeChunkIndex = resumeChunkIndex;
    }

    public int getResumeChunkIndex() {
        return this.resumeChunkIndex;
    }

    public void setUserDataResumeChunkIndex(int userDataResumeChunkIndex) {
        bleManager.Logger().writeLog(TAG, "user data resume index: " + String.valueOf(userDataResumeChunkIndex));
        this.userDataResumeChunkIndex = userDataResumeChunkIndex;
    }

    public int getUserDataResumeChunkIndex() {
        return this.userDataResumeChunkIndex;
    }

    /**
     * On a device with noTestBoot there is no test boot or reconnect, so success is announced as
     * soon as the reboot reason is recorded.
     */
    public void setRebootReason(UpgradeRebootType rebootType) {
        this.upgradeRebootType = rebootType;
        if (queryInformation.noTestBoot) {
            notifyUpdatedSuccess();
        }
    }

    /**
     * Takes the larger of the base value and the exchanged MTU less the header; for an exchanged
     * MTU of 247 the payload is 244. queryInformation must be set.
     */
    @Override
    public int getMaxAtPacketMtu() {
        return Math.max(super.getMaxAtPacketMtu(), queryInformation.exchangedMtu - ATT_HEAD_LEN);
    }

    @Override
    public void OnDeviceConnected(BluetoothDevice device) {
        bleManager.Logger().writeLog(TAG, "connected");
    }

    /**
     * Runs again after the first-boot reconnect; returning to NORMAL there stops later disconnects
     * from reconnecting again.
     */
    @Override
    public void OnOtaSetupReady() {
        if (this.upgradeRebootType == UpgradeRebootType.UPGRADE_REBOOT_TYPE_FIRST_BOOT) {
            this.upgradeRebootType = UpgradeRebootType.UPGRADE_REBOOT_TYPE_NORMAL;
        }

        bleManager.Logger().writeLog(TAG, "request mtu for later flow");
        executeReqeustMtuThread();
    }

    /**
     * Requests a 512-byte MTU one second after setup on the main handler; the resulting
     * OnMtuChanged then starts the query.
     */
    private void executeReqeustMtuThread() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bleManager.requestMtu(512);
            }
        }, 1000);
    }

    @Override
    public void OnDeviceDisconnected(BluetoothDevice device) {
        bleManager.Logger().writeLog(TAG, "disconnected");

        // Reconnects only after a first-boot reboot and only if the device runs a test boot; 3
        // seconds are allowed for the reboot before reConnect.
        if (this.upgradeRebootType == UpgradeRebootType.UPGRADE_REBOOT_TYPE_FIRST_BOOT) {

            // reconnect after the first-boot reboot
            if (queryInformation != null && !queryInformation.noTestBoot) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bleManager.Logger().writeLog(TAG, "reconnecting");
                        notifyReconnecting();
                        bleManager.reConnect();
                    }
                }, 3000);
            }
        }
    }

    /**
     * Every MTU change schedules a query 100 ms later, which is what restarts the flow after a
     * reconnect.
     */
    @Override
    public void OnMtuChanged(int mtu, int status) {
        super.OnMtuChanged(mtu, status);

        mHandler.postDelayed(this::queryInfo, 100);
    }

    @Override
    protected void notifyTaskProgress(ATTask task) {
        super.notifyTaskProgress(task);


        // The share of answered commands in this task; a task with zero commands gives NaN or
        // Infinity under float division.
        float portion = (float)task.TotalRespCount() / task.TotalCmdCount();

        float allProgress = 0;

        // Overall progress is the tag's start point plus its portion scaled by the task's share:
        // start 40, portion 20 and 5 of 10 answered gives 50.
        allProgress += TaskProgressTag.getStartPoint(task.getTaskProgressTag());
        allProgress += TaskProgressTag.getPortion(task.getTaskProgressTag()) * portion;

        for (OnATTaskObserver observer : taskObservers.values()) {
            observer.OnOverAllProgress(allProgress);
        }

        // Fires on every progress report for a task with this tag, not only on its completion.
        if (task.getTaskProgressTag() == TaskProgressTag.QueryAfterFirstBoot) {
            notifyUpdatedSuccess();
        }

        // User data success is reported only once the post-write verify task has all its
        // responses.
        if (task.getTaskProgressTag() == TaskProgressTag.VerifyUserDataAfter) {

            if (task.isCompletedByRespCount()) {
                notifyUserDataUpdated();
            }
        }

    }

    private void notifyUpdatedSuccess() {
        for (OnATTaskObserver observer : taskObservers.values()) {
            observer.OnFirmwareUpdatedSuccess();
        }
    }

    private void notifyReconnecting() {
        for (OnATTaskObserver observer : taskObservers.values()) {
            observer.OnReconnecting();
        }
    }

    private void notifyUserDataUpdated() {
        for (OnATTaskObserver observer : taskObservers.values()) {
            observer.OnUserDataUpdated();
        }
    }

    /**
     * After a TaskQuery that reports FirstBoot, the normal queue is abandoned and
     * setUpgradeStatusGood builds a new one; returning false tells the base class not to continue
     * the old queue.
     */
    @Override
    protected boolean handleTaskQueueContinue() {
        if (currentTask != null) {

            // partition reported first boot: mark it good instead of continuing
            if (currentTask instanceof TaskQuery) {
                switch (queriedPartitionStatus) {
                    case FirstBoot:
                        setUpgradeStatusGood();
                        return false;
                }
            }
        }
        return true;
    }

    public int getNvdsOffsetInArchive() {
        return this.nvdsStartOffsetInArchive;
    }

    public int getNvdsLayoutSizeInArchive() {
        return nvdsLayoutSizeInArchive;
    }

    public int getUserOtaDataOffsetFromAtm() {
        return userOtaDataOffsetFromAtm;
    }

    public int getUserOtaDataSizeFromAtm() {
        return userOtaDataSizeFromAtm;
    }

    /**
     * Serializes the active device NVDS to measure it, so deviceNvds must be set.
     */
    public int getActiveNvdsSize() throws IOException {
        return this.deviceNvds.nvdsToBytes().length;
    }

    /**
     * Appends in call order; ByteArrayOutputStream never actually fails, and the catch only meets
     * the declared IOException.
     */
    public void cacheFlashContent(byte[] bytes) {
        try {
            this.cachedFlashDataStream.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void cacheUserData(byte[] bytes) {
        try {
            this.cachedUserDataStream.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds write-back chunks from address 0, using the same double-erase-size chunk length as
     * the other getters.
     */
    public ImageChunk[] getModifiedCachedDataChunks() {
        int eraseSize;

        if (this.queryInformation != null) {
            eraseSize = this.queryInformation.eraseSize * 2;
        } else {
            eraseSize = 1024;
        }

        ImageChunk[] chunks = null;

        try {
            chunks = getImageChunks(getModifiedCachedData(), eraseSize, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return chunks;
    }

    /**
     * With 0x1000 bytes cached and an 8192-byte chunk length this gives one chunk at
     * USER_DATA_OFFSET.
     */
    public ImageChunk[] getCachedUserDataChunks() {
        int eraseSize;

        if (this.queryInformation != null) {
            eraseSize = this.queryInformation.eraseSize * 2;
        } else {
            eraseSize = 1024;
        }

        ImageChunk[] chunks = null;

        try {
            chunks = getImageChunks(cachedUserDataStream.toByteArray(), eraseSize, USER_DATA_OFFSET);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return chunks;
    }

    /**
     * toByteArray returns a fresh copy, so the patch never alters the cached stream; at least 0x11
     * bytes must be cached or the index is out of bounds.
     */
    private byte[] getModifiedCachedData() {
        byte[] dataContent = this.cachedFlashDataStream.toByteArray();


        // patch byte 0x10 of the cached first sector
        dataContent[0x10] = (byte)0xfc;

        return dataContent;
    }

    /**
     * Only stored and returned here; startCommonOtaTasks does not read it.
     */
    public boolean isSkipReadBackFullNvds() {
        return isSkipReadBackFullNvds;
    }

    public void setSkipReadBackFullNvds(boolean skip_full_nvds_readback) {
        isSkipReadBackFullNvds = skip_full_nvds_readback;
    }

    /**
     * Forwarded to a static NVDS method, so the setting is not tied to this manager instance.
     */
    public void configNonOverWrittenTags(List<Byte> tags) {
        NVDS.configNonOverWrittenTags(tags);
    }
}
