package com.norronex.blesdk.ota.fwinfo;

/**
 * rule for processing NVDS binary
 */
public enum NvdsProcessRule {
    /**
     * SDK 5.3+ processing rule, new bond metadata format
     */
    SDK_53_PLUS,

    /**
     * processing rule for SDK 5.2 or other earlier version
     */
    SDK_52_LEGACY
}
