package com.norronex.blesdk.ota.callback;

import com.norronex.blesdk.ota.taskmanagment.task.base.ATTask;

/**
 * Receives progress, result and reconnect events while a sequence of OTA tasks runs.
 */
public interface OnATTaskObserver {
    /**
     * called when a task is completed
     *
     * @param task executing
     */
    void OnTaskCompleted(ATTask task);

    /**
     * called with the overall progress
     *
     * @param progress of transferring ota package
     */
    void OnOverAllProgress(float progress);

    /**
     * called when reconnecting to the device
     */
    void OnReconnecting();

    /**
     * called when a task fails
     *
     * @param task failed task
     * @param errorInfo description of the error
     */
    void OnTaskError(ATTask task, String errorInfo);


    /**
     * Called with the progress of a single task, as opposed to the overall progress above.
     */
    void OnTaskProgress(ATTask task, float progress);

    /**
     * called when user data is rewritten
     */
    void OnUserDataUpdated();

    /**
     * called when firmware image is rewritten
     */
    void OnFirmwareUpdatedSuccess();
}
