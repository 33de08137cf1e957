/*
 * Helpers shared by the printing and reader tests. startPage returns the bridge of a started
 * activity, pairPrinter wires a PrinterStandIn to a Bluetooth socket of the fixed device, and
 * await polls until background work shows up on the main thread.
 */
package renrizo.the.android.mania;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;

import java.util.UUID;
import java.util.concurrent.Callable;

import standin.PrinterStandIn;

/** Pairs the printer stand-in at the far end of Robolectric's Bluetooth socket, and waits on the app's threads. */
class PrinterSetup {
    static final String MAC = "00:11:22:33:44:55";

    /** Starts the activity with Bluetooth on and returns the bridge object that its WebView holds as AppAndroid. */
    static NoActionBarActivity startPage() {
        NoActionBarActivity activity = Robolectric.buildActivity(NoActionBarActivity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return (NoActionBarActivity) shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("AppAndroid");
    }

    static PrinterStandIn pairPrinter(String name, boolean protocol) throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName(name);
        // The socket's output sink receives what the app writes, and its input feeder supplies
        // what the app reads; the tests reset ShadowBluetoothDevice before pairing again.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        return new PrinterStandIn(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), name, protocol);
    }

    /**
     * Polls for up to 10 s, idling the main looper between checks so work posted from background
     * threads runs. The final idle runs work posted just as the condition became true.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
