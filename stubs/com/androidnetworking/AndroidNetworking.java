/*
 * Replacement for the networking library com.androidnetworking, which no registry here serves:
 * only the member that the app calls.
 */
package com.androidnetworking;

import android.content.Context;

public class AndroidNetworking {
    private static Context sContext;

    public static void initialize(Context context) {
        // Only keeps the context, whereas the library's initialize also sets up its request queue.
        sContext = context;
    }
}
