/*
 * Loads an archive file, from a content Uri or an InputStream, into memory, parses it as a
 * protobuf AtmIsp.Archive and pulls out the pieces an update needs. These are the application
 * image, the NVDS image with its flash region start and size, and, for the atm33 platform family,
 * user OTA data with its region. A resolveAtmStream call runs the parse and then resolveArchive,
 * which stores everything in instance fields. The getters only read those fields, so they return
 * null or zero until a resolve has set them, and a later resolve overwrites only the fields its
 * archive supplies.
 */
package com.norronex.blesdk.ota.archive;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import com.norronex.blesdk.ota.image.AtmIsp;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class ArchiveResolver {
    /**
     * Application image with trailing 0xFF padding removed; set from flash loads on non-atm33
     * platforms or from RRAM loads tagged APP.
     */
    private byte[] atmRawImgFromAtm;
    private byte[] nvdsRawFromAtm;
    private byte[] userOtaDataFromAtm;
    private int nvdsStartOffsetInArchive;
    private int nvdsLayoutSizeInArchive;
    private int userOtaDataOffsetFromAtm;
    private int userOtaDataSizeFromAtm;
    private String sdkVersion = "";
    public static byte[] getFileContentFromUri(Context context, Uri uri){
        byte[] rawData = null;
        try {
            AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            long fileSizeBytes = fd.getLength();
            fd.close();
            rawData = new byte[(int)fileSizeBytes];
            InputStream is = context.getContentResolver().openInputStream(uri);
            // read until the buffer is full or the stream ends
            int offset = 0;
            int count;
            while (offset < rawData.length && (count = is.read(rawData, offset, rawData.length - offset)) > 0) {
                offset += count;
            }
            is.close();
        } catch (IOException e) {
            // On an IOException the method returns null if it fails before the buffer is
            // allocated, otherwise the partly filled buffer.
            e.printStackTrace();
        }
        return rawData;
    }
    /**
     * Reads at most fileSizeBytes from the caller's stream and closes it; bytes beyond that size
     * are left unread, and a shorter stream leaves the rest of the buffer zero.
     */
    public static byte[] getFileContentFromInputStream(InputStream is, int fileSizeBytes){
        byte[] rawData = null;
        try {
            rawData = new byte[fileSizeBytes];
            // read until the buffer is full or the stream ends
            int offset = 0;
            int count;
            while (offset < rawData.length && (count = is.read(rawData, offset, rawData.length - offset)) > 0) {
                offset += count;
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rawData;
    }
    public static AtmIsp.Archive getArchive(Context context, Uri uri) throws InvalidProtocolBufferException {
        byte[] rawData = getFileContentFromUri(context, uri);
        // a file that can't be read is no archive either
        if (rawData == null) {
            throw new InvalidProtocolBufferException("Can't read " + uri);
        }
        return AtmIsp.Archive.parseFrom(rawData);
    }
    public static AtmIsp.Archive getArchive(InputStream is, int fileSizeBytes) throws InvalidProtocolBufferException {
        return AtmIsp.Archive.parseFrom(getFileContentFromInputStream(is, fileSizeBytes));
    }
    /**
     * Returns the length without trailing 0xFF bytes, e.g. {0x12, 0x34, 0xFF, 0xFF} gives 2; an
     * array of only 0xFF keeps its full length, and an empty array gives 0.
     */
    private static int getLengthOfOTAData(byte[] data) {
        int len = data.length;
        for (int j = data.length - 1; j >= 0; j--) {
            if (data[j] != (byte) 0xFF) {
                len = j + 1;
                break;
            }
        }
        return len;
    }
    /**
     * Returns false when the file can't be read or its bytes don't parse as an archive.
     */
    public boolean resolveAtmStream(Context context, Uri uri) {
        AtmIsp.Archive archive;
        try {
            // Parse failures, including an unreadable file turned into an
            // InvalidProtocolBufferException by getArchive, leave all fields unchanged because
            // resolveArchive is never reached.
            archive = getArchive(context, uri);
            resolveArchive(archive);
            return true;
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            return false;
        }
    }
    private void resolveArchive(AtmIsp.Archive archive) {
        // Commands are processed in script order, so a later command of the same kind overwrites
        // fields set by an earlier one.
        for (AtmIsp.Archive.Command script : archive.getScriptList()) {
            if (script.getCmdUnionCase() == AtmIsp.Archive.Command.CmdUnionCase.LOADFLASH) {
                System.out.println("LOAD FLASH");
                // On atm33 only flash loads tagged USER_OTA_DATA are used and its other flash
                // loads are skipped, while on every other family each flash load is taken as the
                // application image.
                if (archive.getMeta().getPlatform().getFamily().equals("atm33")) {
                    if (script.getLoadFlash().getExtrainfo().equals("USER_OTA_DATA")) {
                        byte[] toGetOTADataLen = script.getLoadFlash().getCommonLoadFlash().getCommonLoad().getImage().toByteArray();
                        userOtaDataFromAtm = Arrays.copyOfRange(toGetOTADataLen, 0, getLengthOfOTAData(toGetOTADataLen));
                        userOtaDataOffsetFromAtm = script.getLoadFlash().getCommonLoadFlash().getRegionStart();
                        userOtaDataSizeFromAtm = script.getLoadFlash().getCommonLoadFlash().getRegionSize();
                    }
                } else {
                    byte[] toGetAppLen = script.getLoadFlash().getCommonLoadFlash().getCommonLoad().getImage().toByteArray();
                    atmRawImgFromAtm = Arrays.copyOfRange(toGetAppLen, 0, getLengthOfOTAData(toGetAppLen));
                }
            } else if (script.getCmdUnionCase() == AtmIsp.Archive.Command.CmdUnionCase.LOADFLASHNVDS) {
                System.out.println("LOAD NVDS");
                // The NVDS image is stored untrimmed, unlike the application and user OTA images.
                nvdsRawFromAtm = script.getLoadFlashNvds().getCommonLoadFlash().getCommonLoad().getImage().toByteArray();
                nvdsStartOffsetInArchive = script.getLoadFlashNvds().getCommonLoadFlash().getRegionStart();
                nvdsLayoutSizeInArchive = script.getLoadFlashNvds().getCommonLoadFlash().getRegionSize();
            } else if (script.getCmdUnionCase() == AtmIsp.Archive.Command.CmdUnionCase.LOADRRAM) {
                // Substring match, so any extra-info text containing APP qualifies.
                if (script.getLoadRram().getExtrainfo().contains("APP")) {
                    byte[] toGetAppLen = script.getLoadRram().getCommonLoadRram().getCommonLoad().getImage().toByteArray();
                    atmRawImgFromAtm = Arrays.copyOfRange(toGetAppLen, 0, getLengthOfOTAData(toGetAppLen));
                }
            }
        }
        // Set after the loop from the archive metadata, whatever commands were present.
        sdkVersion = archive.getMeta().getSdkVer();
    }

    public byte[] getAtmRawImgFromAtm() {
        return atmRawImgFromAtm;
    }

    /**
     * Same as the Uri variant but reads fileSizeBytes from the caller's stream, which
     * getFileContentFromInputStream closes.
     */
    public boolean resolveAtmStream(InputStream is, int fileSizeBytes) {
        AtmIsp.Archive archive;
        try {
            archive = getArchive(is, fileSizeBytes);
            resolveArchive(archive);
            return true;
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the same array as getAtmRawImgFromAtm.
     */
    public byte[] getBinRawFromAtm() {
        return atmRawImgFromAtm;
    }

    public byte[] getNvdsRawFromAtm() {
        return nvdsRawFromAtm;
    }

    public int getNvdsStartOffsetFromAtm() {
        return nvdsStartOffsetInArchive;
    }

    public int getNvdsLayoutSizeFromAtm() {
        return nvdsLayoutSizeInArchive;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public byte[] getUserOtaDataFromAtm() {
        return userOtaDataFromAtm;
    }

    public int getUserOtaDataOffsetFromAtm() {
        return userOtaDataOffsetFromAtm;
    }

    public int getUserOtaDataSizeFromAtm() {
        return userOtaDataSizeFromAtm;
    }
}
