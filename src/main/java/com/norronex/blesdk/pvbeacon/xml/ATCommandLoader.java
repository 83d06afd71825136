/*
 * Keeps one process-wide list of AT command entries and their descriptions, filled by parsing XML
 * from an app asset or from a content Uri. Inst(Context) must be called before either load, since
 * both open their stream through the stored application context. Each load parses into new lists
 * and swaps them in only after the whole document has been read, so a failed parse logs the error
 * and leaves the earlier lists in place. getEntries and getDescs hand out the current lists, which
 * stay index-aligned because each entry and its description are added together.
 */
package com.norronex.blesdk.pvbeacon.xml;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The shared AT command list, read from an asset or a picked file. The file holds
 * &lt;entry command="AT+TXPWR=" description="..." unit="dBm"&gt; elements with one
 * &lt;param&gt; child per parameter choice, under an &lt;atcommands&gt; root.
 */
public class ATCommandLoader {
    private static final String TAG = "ATCommandLoader";
    private static ATCommandLoader mInst;
    private Context mContext;
    private List<ATCommandEntry> mEntries = new ArrayList<>();
    private List<String> mDescs = new ArrayList<>();

    public static synchronized ATCommandLoader Inst() {
        if (mInst == null) {
            mInst = new ATCommandLoader();
        }
        return mInst;
    }

    public static synchronized ATCommandLoader Inst(Context context) {
        // The application context is stored rather than the caller's, so the singleton does not
        // keep an activity alive.
        Inst().mContext = context.getApplicationContext();
        return mInst;
    }

    public void loadDefaultEntries(String assetName) {
        try (InputStream is = mContext.getAssets().open(assetName)) {
            parse(is);
        } catch (IOException | XmlPullParserException e) {
            Log.e(TAG, "load " + assetName + " failed", e);
        }
    }

    public void loadEntries(Uri uri) {
        try (InputStream is = mContext.getContentResolver().openInputStream(uri)) {
            parse(is);
        } catch (IOException | XmlPullParserException e) {
            Log.e(TAG, "load " + uri + " failed", e);
        }
    }

    /**
     * Returns the list object itself; a later load replaces it with a new list, so a reference
     * taken earlier keeps the old entries.
     */
    public List<ATCommandEntry> getEntries() {
        return mEntries;
    }

    /**
     * The descriptions, in the order of getEntries().
     */
    public List<String> getDescs() {
        return mDescs;
    }

    private void parse(InputStream is) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, null);
        List<ATCommandEntry> entries = new ArrayList<>();
        List<String> descs = new ArrayList<>();
        ATCommandEntry entry = null;
        // Only start tags are acted on; a param's text is read with nextText, which also moves the
        // parser to that param's end tag.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("entry")) {
                entry = new ATCommandEntry();
                entry.command = parser.getAttributeValue(null, "command");
                // An attribute missing from the element gives null for that field.
                entry.description = parser.getAttributeValue(null, "description");
                entry.unit = parser.getAttributeValue(null, "unit");
                entries.add(entry);
                descs.add(entry.description);
            } else if (parser.getName().equals("param")) {
                // Each param is added to the most recently started entry, in document order.
                entry.params.add(parser.nextText());
            }
        }
        mEntries = entries;
        mDescs = descs;
    }
}
