package renrizo.the.android.mania;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PrinterStandIn;

/**
 * Starts the app in its host, Robolectric, plays the web page's part through the AppAndroid bridge
 * and prints what the app shows and answers. Run with the README's start command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        final PrinterStandIn printer = PrinterSetup.pairPrinter("DPP-250", false);
        NoActionBarActivity activity = Robolectric.buildActivity(NoActionBarActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("URL loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("webView visible: " + (webView.getVisibility() == View.VISIBLE)
                + ", llError visible: " + (activity.findViewById(R.id.llError).getVisibility() == View.VISIBLE));

        // The cast works only because the activity registers itself as this interface, which
        // StartTest checks with assertSame; any other registered object would make it throw
        // ClassCastException.
        final NoActionBarActivity page = (NoActionBarActivity) shadowOf(webView).getJavascriptInterface("AppAndroid");
        System.out.println("isApp: " + page.isApp() + ", getVersionApp: " + page.getVersionApp()
                + ", versaoApp: " + page.versaoApp() + ", getToken: " + page.getToken());

        page.conectarImpressora(PrinterSetup.MAC);
        PrinterSetup.await(() -> page.impressoraStatus());
        System.out.println("conectarImpressora: " + page.getConnectError() + ", " + page.getInitError());
        page.imprimirTexto("Olá, impressora!");
        PrinterSetup.await(() -> printer.printed().contains("impressora"));
        System.out.println("imprimirTexto printed: " + printer.printed());
    }
}
