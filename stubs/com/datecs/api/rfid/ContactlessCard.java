/*
 * Replacement for the Datecs printer SDK's ContactlessCard: the type that RC663.CardListener names.
 */
package com.datecs.api.rfid;

public class ContactlessCard {
}
