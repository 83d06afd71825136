/*
 * Round-trips the AT command log through ATCommandXmlWriter and ATCommandLoader, and checks the
 * bundled command assets. The first test writes three entries to a cache file and loads them back
 * by Uri. The second loads each asset in turn; every command must be one the SDK supports, and
 * every TXPWR choice must be a plain integer.
 */
package com.norronex.blesdk.pvbeacon.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.norronex.blesdk.constants.SupportingAtCmds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ATCommandXmlTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void exportedLogLoadsBack() throws Exception {
        // typed commands split after their first '='; a repeated command gathers its params
        ATCommandEntry power = new ATCommandEntry("AT+TXPWR=252");
        // A second parameter for the same command, so this entry carries two.
        power.params.add("4");
        // Only the first '=' splits, so "AT+NAME=a=b" keeps "a=b" as its parameter; "AT+NAME?" has
        // no '=', so it stays whole with one empty parameter.
        List<ATCommandEntry> sent = Arrays.asList(power, new ATCommandEntry("AT+NAME=a=b"), new ATCommandEntry("AT+NAME?"));
        File file = new File(mApp.getCacheDir(), "log.xml");
        ATCommandXmlWriter.saveAtCommandLogToXml(new FileOutputStream(file), sent);

        ATCommandLoader loader = ATCommandLoader.Inst(mApp);
        loader.loadEntries(Uri.fromFile(file));
        List<String> commands = new ArrayList<>();
        List<List<String>> params = new ArrayList<>();
        for (ATCommandEntry entry : loader.getEntries()) {
            commands.add(entry.command);
            params.add(entry.params);
        }
        assertEquals(Arrays.asList("AT+TXPWR=", "AT+NAME=", "AT+NAME?"), commands);
        // getDescs is expected to equal the command strings, one per entry.
        assertEquals(commands, loader.getDescs());
        assertEquals(Arrays.asList(Arrays.asList("252", "4"), Arrays.asList("a=b"), Arrays.asList("")), params);
    }

    @Test
    public void assetsOfferSupportedCommandsWithIntegerPowerChoices() {
        List<String> supported = Arrays.asList("AT+UNLOCK=", SupportingAtCmds.AT_ADVINT, SupportingAtCmds.AT_TXPWR,
                SupportingAtCmds.AT_SYSRESET, SupportingAtCmds.AT_NAME, SupportingAtCmds.AT_ADVDATA);
        ATCommandLoader loader = ATCommandLoader.Inst(mApp);
        for (String asset : new String[]{"at_command_entry.xml", "at_command_rf_source_entry.xml"}) {
            loader.loadDefaultEntries(asset);
            // Each asset must give one description per entry.
            assertEquals(loader.getEntries().size(), loader.getDescs().size());
            for (ATCommandEntry entry : loader.getEntries()) {
                assertTrue(entry.command, supported.contains(entry.command));
                if (entry.command.equals(SupportingAtCmds.AT_TXPWR)) {
                    for (String param : entry.params) {
                        // A choice that is not an integer throws NumberFormatException and fails
                        // the test.
                        Integer.parseInt(param);   // the console shows it as an unsigned byte
                    }
                }
            }
        }
    }
}
