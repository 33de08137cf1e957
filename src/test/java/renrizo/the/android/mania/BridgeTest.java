/*
 * Exercises the activity's navigation, menu and bridge methods under Robolectric by calling the
 * AppAndroid object directly. Each test then reads back shadow state: WebView history and loads,
 * started intents, dialogs, toasts, logs and stored preferences. start() builds a new activity
 * before every test. The PIN test changes JVM-wide HTTPS settings and puts them back in a finally
 * block, so later tests see the defaults.
 */
package renrizo.the.android.mania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import standin.PinService;

/** Back, menu, links and the bridge calls other than printing, through the activity as Robolectric starts it and the bridge as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private NoActionBarActivity activity;
    private WebView webView;
    /**
     * The object registered as the page's AppAndroid interface, cast so the tests can call the
     * bridge methods as plain Java.
     */
    private NoActionBarActivity page;

    @Before
    public void start() {
        // setup() takes the activity through create, start, resume and visible, so the WebView and
        // its interface exist before any test runs.
        activity = Robolectric.buildActivity(NoActionBarActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        page = (NoActionBarActivity) shadowOf(webView).getJavascriptInterface("AppAndroid");
    }

    private void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, a connectivity check through getActiveNetworkInfo sees the
        // device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void backGoesBackInHistoryElseLeaves() {
        // Two history entries make one step back possible; the second back press has no history
        // left and must finish the activity.
        shadowOf(webView).pushEntryToHistory("https://webapp.example");
        shadowOf(webView).pushEntryToHistory("https://webapp.example/app");
        activity.onBackPressed();
        assertEquals("https://webapp.example", webView.getUrl());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOfflineShowsTheErrorView() {
        shadowOf(webView).pushEntryToHistory("https://webapp.example");
        shadowOf(webView).pushEntryToHistory("https://webapp.example/app");
        // While offline, back must not navigate: the URL stays on the second entry and the error
        // layout takes the WebView's place.
        goOffline();
        activity.onBackPressed();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.llError).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals("https://webapp.example/app", webView.getUrl());
    }

    @Test
    public void menuSharesThePageAndRatesTheApp() {
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share action wraps its send intent in a chooser, so the real intent is read from
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Mania", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The page URL is appended straight after the title text, with no separator.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" - Maniahttps://webapp.example"));

        shadowOf(activity).clickMenuItem(R.id.action_rate);
        // Rate opens the store details page for this package id.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=renrizo.the.android.mania"),
                shadowOf(activity).getNextStartedActivity().getData());

        // checkActivities(true) makes startActivity throw when nothing resolves the intent, so
        // this click reaches the fallback toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals("Nenhum aplicativo encontrado. Porfavor Instale um WebBrowser", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownHostStaysOtherLinksGoOut() {
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // For the app's own host, the client returns false, and the expected last loaded URL shows
        // that it also loads the page itself; no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://webapp.example/jogos"));
        assertEquals("https://webapp.example/jogos", shadowOf(webView).getLastLoadedUrl());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Other schemes and other hosts return true and leave the WebView through an intent that
        // carries the URL as its data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "whatsapp://send?text=oi"));
        assertEquals("whatsapp://send?text=oi", shadowOf(activity).getNextStartedActivity().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/"));
        assertEquals("https://other.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Types the PIN into the dialog's EditText and clicks the given button once it is visible.
     * Returns the dialog it answered, so the caller can check that a new one has replaced it.
     */
    private AlertDialog answerPin(String pin, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(pin);
        assertEquals(View.VISIBLE, dialog.getButton(button).getVisibility());
        dialog.getButton(button).performClick();
        // A click posts work to the main looper, such as showing the next dialog; idling runs that
        // work before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void pinIsAskedUntilTheServiceAnswersAUrl() throws Exception {
        // Each properties line maps a PIN to the URL given for it; the .p12 path is passed to both
        // PinService.start and PinService.keyStore.
        File pins = File.createTempFile("pins", ".properties");
        Files.write(pins.toPath(), "1234=https://webapp.example/banca/\n".getBytes());
        File store = new File(pins.getPath() + ".p12");
        // Port 0 lets the OS pick a free port, which is read back below through getLocalPort.
        ServerSocket service = PinService.start(0, pins.getPath(), store.getPath());
        // The app's side trusts the service's own certificate and reaches it through the HTTPS proxy settings
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(PinService.keyStore(store.getPath()));
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        // The default factory is JVM-wide, so it is saved here and restored in finally; otherwise
        // later tests would inherit this trust setup.
        SSLSocketFactory system = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(service.getLocalPort()));
        try {
            page.askBaseUrl();
            // A wrong PIN must bring up a new dialog that is still showing, so the PIN is asked
            // for again.
            AlertDialog wrong = answerPin("9999", DialogInterface.BUTTON_POSITIVE);
            assertNotSame(wrong, ShadowAlertDialog.getLatestAlertDialog());
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

            answerPin("1234", DialogInterface.BUTTON_POSITIVE);
            // The stored value keeps a trailing newline, while the URL loaded into the WebView has
            // none.
            assertEquals("https://webapp.example/banca/\n", NoActionBarActivity.pref.getString("base_url", ""));
            assertEquals("https://webapp.example/banca/", shadowOf(webView).getLastLoadedUrl());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            HttpsURLConnection.setDefaultSSLSocketFactory(system);
            service.close();
        }
    }

    @Test
    public void cancelWithNoBaseUrlAsksAgain() {
        page.askBaseUrl();
        // Cancelling while no base URL is stored shows a new PIN dialog instead of closing the
        // prompt.
        AlertDialog cancelled = answerPin("", DialogInterface.BUTTON_NEGATIVE);
        assertNotSame(cancelled, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void tokenIsTheStoredPushToken() {
        // The bridge builds this JSON as text, so these comparisons fix the exact spacing as well
        // as the values.
        assertEquals("{\"status\": false, \"token\":\"\"}", page.getToken());
        // commit() writes synchronously, so the next getToken call already sees the token.
        activity.getSharedPreferences("NoActionBarActivityPreferences", Context.MODE_PRIVATE)
                .edit().putString("fcm_token", "abc123").commit();
        assertEquals("{\"status\": true, \"token\":\"abc123\"}", page.getToken());
        // Reading a stored token is expected to log this message under the Script tag.
        assertTrue(ShadowLog.getLogsForTag("Script").stream().anyMatch(log -> log.msg.equals("fcm_token Updated")));
    }

    @Test
    public void answers() {
        // These are the values a new activity answers before any printer is connected or anything
        // is printed.
        assertEquals("6.0.0", page.getVersionApp());
        assertEquals("1.1.5", page.versaoApp());
        assertTrue(page.isApp());
        assertFalse(page.imprimiu());
        assertEquals("Nada", page.getConnectError());
        assertEquals("Nada", page.getInitError());
        assertEquals("Nada", page.getPrintError());
        assertFalse(page.impressoraStatus());
    }

    @Test
    public void imageIsWrittenAndShared() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real JPEG from a 2x2 bitmap, so the written file can be compared byte for byte.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] image = jpeg.toByteArray();
        // NO_WRAP keeps the base64 text on one line, as the data URL needs.
        page.androidShare("data:image/jpeg;base64," + Base64.encodeToString(image, Base64.NO_WRAP));

        File shared = new File(activity.getExternalFilesDir(null), "share.jpg");
        // The decoded bytes must be written unchanged to share.jpg in the app's external files
        // directory.
        assertArrayEquals(image, Files.readAllBytes(shared.toPath()));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through a content URI whose provider reports both the display name
        // and the size in bytes.
        assertEquals("content", stream.getScheme());
        try (Cursor file = activity.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("share.jpg", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(image.length, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }

        // With resolution checked, the send intent finds no handler; the toast that replaces it is
        // posted to the main looper, hence the idle before reading it.
        shadowOf(activity.getApplication()).checkActivities(true);
        page.androidShare("data:image/jpeg;base64," + Base64.encodeToString(image, Base64.NO_WRAP));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Whatsapp não está instalado.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pairedPrintersAreListedOnce() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice first = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice second = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(first).setName("DPP-250");
        shadowOf(second).setName("DPP-350");
        shadowOf(adapter).setEnabled(true);
        // A LinkedHashSet fixes the iteration order, so the expected string can list the devices
        // in that order.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(first, second)));

        // Each device is written as nome=...,mac=... and ended by a pipe, the last one included.
        String expected = "nome=DPP-250,mac=00:11:22:33:44:55|nome=DPP-350,mac=66:77:88:99:AA:BB|";
        assertEquals(expected, page.getDispositivos());
        // A second call must return the same text, not the list appended twice.
        assertEquals(expected, page.getDispositivos());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        page.getDispositivos();
        // With the adapter off, listing devices asks the user to turn Bluetooth on instead.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void progressDialogIsShownAndHidden() throws Exception {
        // The WebView hands the page only the methods marked as its interface
        assertTrue(NoActionBarActivity.class.getMethod("OcultarDialogo").isAnnotationPresent(JavascriptInterface.class));
        // MostrarDialogo takes the title, then the message; OcultarDialogo dismisses that same
        // dialog.
        page.MostrarDialogo("Aguarde", "Carregando");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Aguarde", shadowOf(dialog).getTitle());

        page.OcultarDialogo();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closeLeavesTheApp() {
        // Closing through the bridge finishes the activity.
        page.fecharAplicativo();
        assertTrue(activity.isFinishing());
    }
}
