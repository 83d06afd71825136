/*
 * Maps the single-byte partition status codes to named constants, with a reverse lookup from byte
 * to constant.
 */
package com.norronex.blesdk.ota.CmdEvtCode;

import java.util.HashMap;
import java.util.Map;

public enum QueriedPartitionStatus {
     Reserved((byte) 0x00),NotFullyProgrammed((byte)0x01),
                Programmed((byte)0x02),FirstBoot((byte)0x03),Good((byte)0x04),Bad((byte)0x0F);
    private static final Map<Byte, QueriedPartitionStatus> BY_LABEL = new HashMap<>();

    static {
        for (QueriedPartitionStatus e : values()) {
            BY_LABEL.put(e.rawVal(), e);
        }
    }

    private byte numVal;

    QueriedPartitionStatus(byte numVal) {
        this.numVal = numVal;
    }

    public byte rawVal() {
        return numVal;
    }

    /**
     * Returns null for a byte with no constant, for example 0x05; a primitive byte argument is
     * autoboxed to the Byte key.
     */
    public static QueriedPartitionStatus valueOfLabel(Byte label) {
        return BY_LABEL.get(label);
    }
}
