package renrizo.the.android.mania;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.util.UUID;
import java.util.concurrent.Callable;

import standin.PrinterStandIn;

/** Pairs the printer stand-in at the far end of Robolectric's Bluetooth socket, and waits on the app's threads. */
class PrinterSetup {
    static final String MAC = "00:11:22:33:44:55";

    static PrinterStandIn pairPrinter(String name, boolean protocol) throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName(name);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        return new PrinterStandIn(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), name, protocol);
    }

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
