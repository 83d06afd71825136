package com.norronex.blesdk.pvbeacon.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * One AT command: the command text up to and including its '=', its parameter choices, the unit
 * of the parameter and the description shown in the command spinner.
 */
public class ATCommandEntry {
    public String command;
    public String param;
    public List<String> params = new ArrayList<>();
    public String unit;
    public String description;

    ATCommandEntry() {
    }

    /**
     * Splits a typed command after its '=' ("AT+TXPWR=252" gives "AT+TXPWR=" and "252"); text
     * without '=' is all command. The description is the command.
     */
    public ATCommandEntry(String text) {
        int split = text.indexOf('=') + 1;
        if (split == 0) {
            split = text.length();
        }
        command = text.substring(0, split);
        param = text.substring(split);
        params.add(param);
        unit = "";
        description = command;
    }
}
