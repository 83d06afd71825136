/*
 * Serializes entries as UTF-8 XML under an atcommands root, one entry element per item with
 * command, description and unit attributes and one param child per parameter choice, in the
 * collection's iteration order, which becomes the order ATCommandLoader lists them after
 * reloading.
 */
package com.norronex.blesdk.pvbeacon.xml;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

/**
 * Writes AT command entries in the format ATCommandLoader reads, and closes the stream.
 */
public class ATCommandXmlWriter {
    private static final String TAG = "ATCommandXmlWriter";

    public static void saveAtCommandLogToXml(OutputStream os, Collection<ATCommandEntry> entries) {
        XmlSerializer serializer = Xml.newSerializer();
        try {
            serializer.setOutput(os, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "atcommands");
            for (ATCommandEntry entry : entries) {
                serializer.startTag(null, "entry");
                serializer.attribute(null, "command", entry.command);
                serializer.attribute(null, "description", entry.description);
                serializer.attribute(null, "unit", entry.unit);
                for (String param : entry.params) {
                    serializer.startTag(null, "param");
                    serializer.text(param);
                    serializer.endTag(null, "param");
                }
                serializer.endTag(null, "entry");
            }
            serializer.endTag(null, "atcommands");
            serializer.endDocument();
            // The stream is closed here on success, so callers must not write to it afterwards.
            os.close();
        } catch (IOException e) {
            // An IOException is logged and not rethrown, so the caller gets no sign of failure.
            Log.e(TAG, "save failed", e);
        }
    }
}
