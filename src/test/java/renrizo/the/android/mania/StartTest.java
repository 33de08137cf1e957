/*
 * Checks the activity's start-up paths under Robolectric. With a network it loads the web app URL
 * into the WebView, turns JavaScript on and registers itself as the "AppAndroid" interface. With
 * no active network it shows llError and hides the WebView. A saved instance state carries the
 * WebView's history into a new activity. Each test builds a fresh activity with setup(), which
 * runs create, start, post-create and resume; with a Bundle it also restores from that bundle.
 */
package renrizo.the.android.mania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void onlineLoadsTheWebAppWithItsBridge() {
        NoActionBarActivity activity = Robolectric.buildActivity(NoActionBarActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);

        assertEquals("https://webapp.example", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertSame(activity, shadowOf(webView).getJavascriptInterface("AppAndroid"));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llError).getVisibility());
    }

    @Test
    public void offlineShowsTheErrorView() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the manager report no connection. It is set before setup()
        // because the visibility asserted below is already decided by the end of setup().
        // Robolectric resets the shadow between tests, so the other tests keep their network.
        shadowOf(cm).setActiveNetworkInfo(null);
        NoActionBarActivity activity = Robolectric.buildActivity(NoActionBarActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.llError).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webView).getVisibility());
    }

    @Test
    public void savedStateRestoresTheWebViewHistory() {
        ActivityController<NoActionBarActivity> first = Robolectric.buildActivity(NoActionBarActivity.class).setup();
        WebView firstWebView = first.get().findViewById(R.id.webView);
        // Two entries are pushed so that the restored view has a page to go back to. With a single
        // entry, canGoBack would be false and the last assertion would fail.
        shadowOf(firstWebView).pushEntryToHistory("https://webapp.example");
        shadowOf(firstWebView).pushEntryToHistory("https://webapp.example/app");
        Bundle state = new Bundle();
        // Runs the activity's onSaveInstanceState into the bundle. The second activity is set up
        // from that bundle, so the test passes only if the activity saves and restores the
        // WebView's state through it.
        first.saveInstanceState(state);

        NoActionBarActivity second = Robolectric.buildActivity(NoActionBarActivity.class).setup(state).get();
        WebView webView = second.findViewById(R.id.webView);

        // After restore the current URL must be the last pushed entry, not the start URL.
        assertEquals("https://webapp.example/app", webView.getUrl());
        assertTrue(webView.canGoBack());
    }
}
