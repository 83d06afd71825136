package com.norronex.blesdk.ota.fwinfo;

/**
 * status of nvds
 */
public enum NVDS_STATUS {
    /**
     * NVDS_CORRUPT means a bad magic number or a truncated entry.
     */
    NVDS_OK, NVDS_CORRUPT
}
