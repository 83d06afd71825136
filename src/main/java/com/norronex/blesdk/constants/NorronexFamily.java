/*
 * Lists chip families, each printing through toString as a label that matches its constant name.
 */
package com.norronex.blesdk.constants;

public enum NorronexFamily {
    ATM22XX("ATM22XX"), ATM32XX("ATM32XX"), ATM33XX("ATM33XX"), UNKNOWN("UNKNOWN");

    private final String name;

    NorronexFamily(String s) {
        name = s;
    }

    public String toString() {
        return this.name;
    }
}
