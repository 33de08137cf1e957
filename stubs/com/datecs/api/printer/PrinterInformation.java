/*
 * Replacement for the Datecs printer SDK's PrinterInformation: the name that the printer reported.
 */
package com.datecs.api.printer;

public class PrinterInformation {
    private final String mName;

    public PrinterInformation(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
