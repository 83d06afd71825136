package com.norronex.blesdk.ota.taskmanagment.task.progressMap;

/**
 * Where each step of an update starts in the overall progress and how much of it the step covers,
 * as fractions of 1, in the order the update runs the steps. The two branches (copy the active
 * image, or write the archive's image) take the same span. The update ends at 1 with the
 * version query after the partition is marked good.
 */
public enum TaskProgressTag {
    Unknown(0f, 0f),

    Lock(0f, 0.01f),
    ReadNvds(0.01f, 0.04f),
    CheckArchive(0.05f, 0.01f),
    ReadUserData(0.06f, 0.02f),

    // the active image is kept
    ReadBackActive1st4K(0.08f, 0.02f),
    EraseAtmFwArea(0.10f, 0.05f),
    CopyAtmFwArea(0.15f, 0.55f),
    EraseActive1st4K(0.70f, 0.02f),
    WriteBackCacheActive1st4K(0.72f, 0.08f),

    // the archive's image is written
    VerifyAtmFwBefore(0.08f, 0.04f),
    EraseAtmFwChunks(0.12f, 0.06f),
    WriteAtmFwAreaChunks(0.18f, 0.42f),
    VerifyAtmFwAfter(0.60f, 0.04f),
    VerifyUserDataBefore(0.64f, 0.02f),
    EraseUserDataChunks(0.66f, 0.02f),
    WriteUserDataChunks(0.68f, 0.06f),
    VerifyUserDataAfter(0.74f, 0.02f),
    EraseNvdsAreaChunks(0.76f, 0.02f),
    EraseBackupUserDataChunks(0.78f, 0.02f),

    WriteNvdsAreaChunks(0.80f, 0.05f),
    WriteBackupUserDataChunks(0.85f, 0.03f),
    SetProgrammed(0.88f, 0.02f),
    Query(0.90f, 0.02f),
    LockForGood(0.92f, 0.02f),
    SetPartitionGood(0.94f, 0.03f),
    QueryAfterFirstBoot(0.97f, 0.03f),
    NormalReboot(1f, 0f),

    // debug NVDS read: active, then inactive
    DebugReadActiveNvds(0f, 0.5f),
    DebugReadInactiveNvds(0.5f, 0.5f);

    private final float mStartPoint;
    private final float mPortion;

    TaskProgressTag(float startPoint, float portion) {
        mStartPoint = startPoint;
        mPortion = portion;
    }

    public static float getStartPoint(TaskProgressTag tag) {
        return tag.mStartPoint;
    }

    public static float getPortion(TaskProgressTag tag) {
        return tag.mPortion;
    }
}
