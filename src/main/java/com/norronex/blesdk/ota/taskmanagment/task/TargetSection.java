/*
 * Four constant names for the section a task can target.
 */
package com.norronex.blesdk.ota.taskmanagment.task;

public enum TargetSection {
	ATM_FW ,
    NVDS ,
    USER_DATA ,
    BACKUP_USER_DATA
}
