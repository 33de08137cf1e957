/*
 * Replacement for the Datecs printer SDK's FinancialCard: a magnetic track parsed as ISO 7813,
 * track 1 (%B number ^ NAME ^ YYMM ...?) or track 2 (;number = YYMM ...?).
 */
package com.datecs.api.card;

public class FinancialCard {
    private final String mNumber;
    private final String mName;
    private final int mExpiryMonth;
    private final int mExpiryYear;

    public FinancialCard(String track) {
        String data = track.replaceAll("^[%;]B?|\\?.*$", "");
        String[] fields = data.split("[\\^=]");
        mNumber = fields[0];
        mName = fields.length > 2 ? fields[1].trim() : null;
        String expiry = fields[fields.length > 2 ? 2 : 1];
        mExpiryYear = 2000 + Integer.parseInt(expiry.substring(0, 2));
        mExpiryMonth = Integer.parseInt(expiry.substring(2, 4));
    }

    public String getNumber() {
        return mNumber;
    }

    public String getName() {
        return mName;
    }

    public int getExpiryMonth() {
        return mExpiryMonth;
    }

    public int getExpiryYear() {
        return mExpiryYear;
    }
}
