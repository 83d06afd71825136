/*
 * Each command prefix ends with an equals sign so a value can be appended after it.
 */
package com.norronex.blesdk.constants;

public class SupportingAtCmds {
    //at command
    public final static String UNLOCK_PWD = "atm1atm123";
    /**
     * Built at class initialisation from the password constant, so it is already a complete
     * command that needs no appended value.
     */
    public final static String AT_UNLOCK = "AT+UNLOCK=" + UNLOCK_PWD;
    public final static String AT_ADVINT = "AT+ADVINT=";
    public final static String AT_TXPWR = "AT+TXPWR=";
    public final static String AT_SYSRESET = "AT+SYSRESET=";
    public final static String AT_NAME = "AT+NAME=";
    public final static String AT_ADVDATA = "AT+ADVDATA=";
}
