/*
 * Hands out one shared factory whose getComparator builds a comparator for scan rows by name, RSSI
 * or address, and reverses it for descending order.
 */
package com.norronex.blesdk.scanner.sorter;

import com.norronex.blesdk.scanner.wrap.WrapScanResult;

import java.util.Comparator;

/**
 * Comparators for the scanner list.
 */
public class SortOptionFactory {
    private static SortOptionFactory mInstance;

    public enum SortBy {
        DeviceName, RSSI, Address
    }

    public static SortOptionFactory Inst() {
        if (mInstance == null)
            mInstance = new SortOptionFactory();
        return mInstance;
    }

    /**
     * Devices without a name come after the named ones when ascending.
     */
    public Comparator<WrapScanResult> getComparator(SortBy sortBy, boolean ascending) {
        Comparator<WrapScanResult> comparator;
        switch (sortBy) {
            case RSSI:
                // Ascending RSSI puts the weakest first: a row at -80 comes before one at -40.
                comparator = Comparator.comparingInt(r -> r.getResult().getRssi());
                break;
            case Address:
                // Addresses compare as plain strings, character by character.
                comparator = Comparator.comparing(r -> r.getResult().getDevice().getAddress());
                break;
            case DeviceName:
            default:
                comparator = Comparator.comparing(r -> r.getResult().getDevice().getName(),
                        Comparator.nullsLast(Comparator.<String>naturalOrder()));
                break;
        }
        // reversed also flips where nulls go, so a descending name sort lists unnamed devices
        // first.
        return ascending ? comparator : comparator.reversed();
    }
}
