package com.norronex.blesdk.scanner.wrap;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.norronex.blesdk.constants.NorronexExample;
import com.norronex.blesdk.constants.NorronexFamily;
import com.norronex.blesdk.constants.NorronexMafInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A ScanResult with the period since the device's previous advertisement and the board values
 * read from its manufacturer-specific data.
 * <p>
 * Manufacturer-specific data under NorronexMafInfo.ComID (DeprecatedComID when ComID is absent),
 * after the 2-byte company id:
 * <pre>
 * byte 0      message id: ADV_MAF_ID_PV_SENSOR (0x00) or ADV_MAF_ID_VENDOR_APP (0x01)
 * byte 1      flags: ADV_SUPPORT_HARV_BIT 0x01, ADV_PLATFORM_ATMX2_BIT 0x10, ADV_PLATFORM_ATM33_BIT 0x20
 *             family: ATM33 bit -> ATM33XX; else ATMX2 bit -> ATM32XX with the harvesting bit,
 *             ATM22XX without it; neither -> UNKNOWN
 * byte 2      example number (NorronexExample.fromNumber)
 * PV_SENSOR message only, then little-endian:
 * bytes 3-4   temperature, int16, 0.01 degC
 * bytes 5-6   humidity, uint16, 0.01 %RH
 * bytes 7-12  X, Y, Z acceleration, int16 each, mg (1/1000 g)
 * </pre>
 * No data, another message id or too few bytes give UNKNOWN and zeros for the missing part.
 */
public class WrapScanResult {
    private static final int HEADER_LENGTH = 3;
    private static final int PV_SENSOR_LENGTH = HEADER_LENGTH + 10;

    private ScanResult mResult;
    private long mDiscoveredPeriod;
    private boolean mIsShownOnUI = true;
    private NorronexFamily mFamily = NorronexFamily.UNKNOWN;
    private NorronexExample mExample = NorronexExample.UNKNOWN;
    private double mTemperature;
    private double mHumidity;
    private double mXAcceleration;
    private double mYAcceleration;
    private double mZAcceleration;

    public WrapScanResult(ScanResult result) {
        this(result, 0);
    }

    /**
     * discoveredPeriod is in ns.
     */
    public WrapScanResult(ScanResult result, long discoveredPeriod) {
        mResult = result;
        mDiscoveredPeriod = discoveredPeriod;
        parseManufacturerData();
    }

    private void parseManufacturerData() {
        ScanRecord record = mResult.getScanRecord();
        if (record == null)
            return;
        byte[] data = record.getManufacturerSpecificData(NorronexMafInfo.ComID);
        if (data == null)
            data = record.getManufacturerSpecificData(NorronexMafInfo.DeprecatedComID);
        if (data == null || data.length < HEADER_LENGTH)
            return;
        if (data[0] != NorronexMafInfo.ADV_MAF_ID_PV_SENSOR && data[0] != NorronexMafInfo.ADV_MAF_ID_VENDOR_APP)
            return;

        byte flags = data[1];
        if ((flags & NorronexMafInfo.ADV_PLATFORM_ATM33_BIT) != 0) {
            mFamily = NorronexFamily.ATM33XX;
        } else if ((flags & NorronexMafInfo.ADV_PLATFORM_ATMX2_BIT) != 0) {
            mFamily = (flags & NorronexMafInfo.ADV_SUPPORT_HARV_BIT) != 0 ? NorronexFamily.ATM32XX : NorronexFamily.ATM22XX;
        }
        mExample = NorronexExample.fromNumber(data[2]);

        if (data[0] != NorronexMafInfo.ADV_MAF_ID_PV_SENSOR || data.length < PV_SENSOR_LENGTH)
            return;
        ByteBuffer buffer = ByteBuffer.wrap(data, HEADER_LENGTH, PV_SENSOR_LENGTH - HEADER_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
        mTemperature = buffer.getShort() / 100.0;
        mHumidity = (buffer.getShort() & 0xFFFF) / 100.0;
        mXAcceleration = buffer.getShort() / 1000.0;
        mYAcceleration = buffer.getShort() / 1000.0;
        mZAcceleration = buffer.getShort() / 1000.0;
    }

    public ScanResult getResult() {
        return mResult;
    }

    public long getDiscoveredPeriod() {
        return mDiscoveredPeriod;
    }

    public boolean isShownOnUI() {
        return mIsShownOnUI;
    }

    public void setShownOnUI(boolean shown) {
        mIsShownOnUI = shown;
    }

    public NorronexFamily getNorronexFamily() {
        return mFamily;
    }

    public NorronexExample getNorronexExample() {
        return mExample;
    }

    /**
     * In degC.
     */
    public double getTemperature() {
        return mTemperature;
    }

    /**
     * In %RH.
     */
    public double getHumidity() {
        return mHumidity;
    }

    /**
     * In g.
     */
    public double getXAcceleration() {
        return mXAcceleration;
    }

    public double getYAcceleration() {
        return mYAcceleration;
    }

    public double getZAcceleration() {
        return mZAcceleration;
    }
}
