/*
 * Keeps the two most recent scan results of one device in a two-slot ring, so the newest can be
 * compared with the one before it. Each offer overwrites the older slot.
 */
package com.norronex.pvbeaconapp.adapter;

import android.bluetooth.le.ScanResult;
import android.util.Log;

public class ScanResultBuffer {
    private ScanResult[] scanResults;
    private int currentIndex;
    private int nextIndex;
    private int bufferSize;

    public ScanResultBuffer()
    {
        bufferSize = 2;
        scanResults = new ScanResult[bufferSize];
        currentIndex = 0;
        nextIndex = 0;
    }

    /**
     * Trace: A goes to slot 0 and B to slot 1, then C overwrites A in slot 0, leaving C as latest
     * and B as previous.
     */
    public void offer(ScanResult result)
    {
        currentIndex = nextIndex;
        Log.d("scan buffer offer", String.format("%d", currentIndex));
        scanResults[currentIndex] = result;
        nextIndex = (currentIndex+1)%bufferSize;

    }

    public ScanResult getLatest()
    {
        return scanResults[currentIndex];
    }

    /**
     * With two slots, nextIndex always names the other slot, which holds the older result, or null
     * before the second offer.
     */
    public ScanResult getPrevious()
    {
        return scanResults[nextIndex];
    }

    /**
     * Slots fill 0 then 1 and are never cleared, so this counts offers up to 2.
     */
    public int size()
    {
        int ret =0;
        for (ScanResult result: scanResults) {
            if(result != null)
            {
                ret++;
            }
            else
            {
                break;
            }
        }
        return  ret;
    }
}
