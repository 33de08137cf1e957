/*
 * Hosts a web page in a WebView and exposes this activity to its script as AppAndroid, letting the
 * page set a PIN-derived base URL, list paired Bluetooth devices and drive a receipt printer.
 * onCreate loads a fixed start URL, or shows an error panel when offline. conectarImpressora
 * connects on a worker thread and calls initPrinter, which builds mPrinter before statusImpressao
 * turns true; coupon and text prints then run through runTask and close the socket when done.
 * printTicket and printCode open their own socket per job. The page learns outcomes only by
 * polling status fields through getters.
 */
package renrizo.the.android.mania;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.datecs.api.card.FinancialCard;
import com.datecs.api.emsr.EMSR;
import com.datecs.api.printer.Printer;
import com.datecs.api.printer.PrinterInformation;
import com.datecs.api.printer.ProtocolAdapter;
import com.datecs.api.rfid.ContactlessCard;
import com.datecs.api.rfid.RC663;
import com.datecs.api.universalreader.UniversalReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Set;
import java.util.UUID;

import renrizo.the.android.mania.depen.PrinterCommands;
import renrizo.the.android.mania.network.PrinterServer;
import renrizo.the.android.mania.network.PrinterServerListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoActionBarActivity extends AppCompatActivity{
    /**
     * Name of the preferences file that getToken reads fcm_token from and that callback watches;
     * base_url lives in a separate file named WebView (see pref).
     */
    private static final String PREF_NAME  = "NoActionBarActivityPreferences";
    private String fcm_token;
    // The WebView
    private WebView webView;
    private Activity mContext;
    private PrefManager prefManager;
    private ProgressDialog progressDialog;

    /**
     * Bonded-device list built by obterListaDispositivos as nome=<name>,mac=<address>| for each
     * device, every entry ending in the bar; it is left as it was when Bluetooth is off, so
     * getDispositivos can return an earlier list.
     */
    private String dispositivos = "";
    /**
     * True only after conectarImpressora has connected and initPrinter has returned, which means
     * mPrinter was assigned; ImprimirCupom, ImprimirCupomNovo and imprimirTexto do nothing while
     * it is false. It is cleared on a connect or init failure and whenever
     * closeBluetoothConnection closes a socket.
     */
    private Boolean statusImpressao = false;
    private String base = "";
    /**
     * Field initialisers run once at construction while base is still empty, so url is "app" and
     * url_qr is "cadastro"; later assignments to base in validUrl do not change them.
     */
    private String url = base + "app";
    private String url_qr = base + "cadastro";
    /**
     * Starting URL passed to startWebView; isAppHost compares link hosts against it, and it is not
     * updated as the page navigates.
     */
    private String currentUrl = "";
    /**
     * Outcome of the last coupon or text print, written on the worker thread and read by the page
     * through imprimiu(); a skipped print (statusImpressao false) leaves the previous value in
     * place.
     */
    private Boolean imprimiu = false;
    /**
     * Progress and error strings for connect, init and print, set on worker threads and polled by
     * the page through their getters; each stays "Nada" until the first attempt writes it.
     */
    private String connectError = "Nada";
    private String initError = "Nada";
    private String printError = "Nada";
    private String chamadaBolas = "Nada";
    private String erroBola = "Nada";
    /**
     * Returned by getVersionApp; versaoApp returns its own fixed string and does not read this
     * field.
     */
    public String versionApp = "6.0.0";

    /**
     * Preferences file named WebView that holds base_url; it is assigned in onCreate and is
     * static, so every instance of the activity shares it.
     */
    public static SharedPreferences pref;

    /**
     * Created in onCreate, so it posts to the main thread; conectarImpressora uses it to schedule
     * its three-second reconnect from the worker thread.
     */
    private Handler handler;
    /**
     * Single progress dialog that the page opens with MostrarDialogo and closes with
     * OcultarDialogo; runTask creates its own dialog for each task instead.
     */
    private ProgressDialog dialog;

    // LogCat tag
    public static final String TAG = "NoActionBarActivity";
    /**
     * Socket accepted by the PrinterServer listener in waitForConnection; closeNetworkConnection
     * takes it and clears it.
     */
    private Socket mNetSocket;
    /**
     * Magnetic stripe and contactless readers opened by initPrinter in protocol mode; each is set
     * back to null when its channel setup throws.
     */
    private EMSR mEMSR;
    private RC663 mRC663;
    private ProtocolAdapter.Channel mUniversalChannel;

    /**
     * Request code sent with the Bluetooth enable request in obterListaDispositivos.
     */
    private static final int    REQUEST_BT_EN = 1;

    public SharedPreferences.Editor editor;
    private View llError;

    /**
     * Uppercase hex digits, indexed by a nibble value in bytesToHex.
     */
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    public String SelectedBDAddress;
    /**
     * Replaced on every initPrinter call; runTask hands the current mPrinter to each task, so
     * coupon prints use the printer from the most recent initPrinter.
     */
    private ProtocolAdapter mProtocolAdapter;
    private ProtocolAdapter.Channel mPrinterChannel;
    private Printer mPrinter;
    /**
     * Default adapter fetched once in onCreate and used by obterListaDispositivos; the connect and
     * print methods fetch their own copy.
     */
    BluetoothAdapter btAdapter;
    private BluetoothSocket mBtSocket;
    public static BluetoothAdapter myBluetoothAdapter;

    /**
     * Single ASCII control bytes; INIT below pairs ESC with 64, the character code of '@'.
     */
    public final byte HT    = 0x9;
    public final byte LF    = 0x0a;
    public final byte CR    = 0xd;
    public final byte ESC   = 0x1b;
    public final byte DLE   = 0x10;
    public final byte GS    = 0x1d;
    public final byte FS    = 0x1c;
    public final byte STX   = 0x02;
    public final byte US    = 0x1f;
    public final byte CAN   = 0x18;
    public final byte CLR   = 0x0c;
    public final byte EOT   = 0x04;

    public final byte[] INIT = {ESC, 64};
    public byte[] FEED_LINE = {LF};


    public byte[] SELECT_FONT_A = new byte[]{};
    public byte[] SET_BAR_CODE_HEIGHT = new byte[] {};
    public byte[] PRINT_BAR_CODE_1 = new byte[] {};
    public byte[] SEND_NULL_BYTE = {0x00};
    public byte[] SELECT_PRINT_SHEET = new byte[] {};
    public byte[] FEED_PAPER_AND_CUT = new byte[] {};
    public byte[] SELECT_CYRILLIC_CHARACTER_CODE_TABLE = new byte[] {};
    public byte[] SELECT_BIT_IMAGE_MODE = new byte[] {};
    public byte[] SET_LINE_SPACING_24 = new byte[] {};
    public byte[] SET_LINE_SPACING_30 = new byte[] {};
    public byte[] TRANSMIT_DLE_PRINTER_STATUS = new byte[] {};
    public byte[] TRANSMIT_DLE_OFFLINE_PRINTER_STATUS = new byte[] {};
    public byte[] TRANSMIT_DLE_ERROR_STATUS = new byte[] {};
    public byte[] TRANSMIT_DLE_ROLL_PAPER_SENSOR_STATUS= new byte[] {};

    public final byte[] ESC_FONT_COLOR_DEFAULT = new byte[]{};
    public final byte[] FS_FONT_ALIGN = new byte[]{};
    public final byte[] ESC_ALIGN_LEFT = new byte[]{};
    public final byte[] ESC_ALIGN_RIGHT = new byte[]{};
    public final byte[] ESC_ALIGN_CENTER = new byte[]{};
    public final byte[] ESC_CANCEL_BOLD = new byte[]{};
    public final byte[] CHAR_SIZE_00 = new byte[]{};
    public final byte[] CHAR_SIZE_01 = new byte[]{};
    public final byte[] CHAR_SIZE_08 = new byte[]{};
    public final byte[] CHAR_SIZE_10 = new byte[]{};
    public final byte[] CHAR_SIZE_11 = new byte[]{};
    public final byte[] CHAR_SIZE_20 = new byte[]{};
    public final byte[] CHAR_SIZE_30 = new byte[]{};
    public final byte[] CHAR_SIZE_31 = new byte[]{};
    public final byte[] CHAR_SIZE_51 = new byte[]{};
    public final byte[] CHAR_SIZE_61 = new byte[]{};
    public final byte[] ESC_HORIZONTAL_CENTERS = new byte[]{};
    public final byte[] ESC_CANCLE_HORIZONTAL_CENTERS = new byte[]{};
    public final byte[] ESC_ENTER = new byte[]{};
    public final byte[] PRINTE_TEST = new byte[]{};

    /**
     * Logs the key of each change to the PREF_NAME file; it is registered in onCreate and
     * unregistered in both onStop and onDestroy.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener callback = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            Log.i("Script", key + " Updated");
        }
    };

    // Step reached while printing, reported in error messages
    private int line = 0;

    /**
     * Built once in onCreate and reused by every askBaseUrl call; each call gives it a new
     * EditText and new button listeners before showing it.
     */
    private AlertDialog.Builder pinDialogBuilder;

    /**
     * Sets up views, preferences and the Bluetooth adapter, then loads the fixed start URL; the
     * stored base_url is not used for this first load.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // permitAll turns off StrictMode thread checks, which lets validUrl make its blocking HTTP
        // request from the PIN dialog's click handler on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.activity_no_action_bar);

        mContext = this;

        pinDialogBuilder = new AlertDialog.Builder(mContext);

        llError = findViewById(R.id.llError);

        // Must be set before any bridge call, because getBaseUrl, saveData and the cancel branch
        // of askBaseUrl all read pref.
        pref = mContext.getSharedPreferences("WebView", MODE_PRIVATE);
        prefManager = new PrefManager(mContext);
        webView = findViewById(R.id.webView);

        dialog = new ProgressDialog(this);

        handler = new Handler();

        getSharedPreferences(PREF_NAME, MODE_PRIVATE).registerOnSharedPreferenceChangeListener(callback);

        AndroidNetworking.initialize(getApplicationContext());

        btAdapter = BluetoothAdapter.getDefaultAdapter();

        InicializarApp("https://webapp.example");
    }

    /**
     * Loads the given URL when a network is active and otherwise hides the WebView behind the
     * error panel; validUrl also calls it with the server-supplied base URL after a PIN is
     * accepted.
     */
    @SuppressLint("JavascriptInterface")
    private void InicializarApp(String thisUrl){

        // The trim removes the trailing newline that validUrl keeps on the stored reply, so a
        // clean URL is loaded.
        String theUrl = thisUrl.trim();
        Log.w("BASEURL1","------------" + theUrl);

        if (isOnline()) {
            llError.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            startWebView(theUrl);
        } else {
            llError.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }

    }

    private String getBaseUrl(){
        // Returns base_url exactly as saveData stored it, trailing newline included; callers trim
        // it before building URLs from it.
        return pref.getString("base_url", "");
    }

    /**
     * Sends the PIN as a query parameter to the PIN service. If the reply, once trimmed, is
     * neither empty nor "erro", it stores the reply as the base URL and reloads the WebView with
     * it. The request runs synchronously on the calling thread. Returns false for those two
     * replies and for any IOException raised while connecting or reading.
     */
    private Boolean validUrl(String PIN){
        try {
            URL url = new URL("https://pin-service.example/?pin="+PIN);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setDoOutput(true);
            conn.connect();

            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            // Each line is appended again with a newline, so a one-line reply such as a host URL
            // comes back with a trailing newline; the checks below trim it, but the stored value
            // keeps it.
            while ((line = br.readLine()) != null) {
                sb.append(line+"\n");
            }
            br.close();
            Log.w("BASEURL1","------------");
            Log.w("BASEURL",sb.toString());

            if( !sb.toString().trim().equals("erro") && !sb.toString().trim().isEmpty()){
                // Assigning base here does not update url or url_qr, which were fixed at
                // construction.
                base = sb.toString();
                saveData(sb.toString());
                Log.w("BASEURLSALVOOOOOO",sb.toString());
                // Reloads the WebView with the new base before returning true, so the OK handler
                // only has to close the dialog.
                InicializarApp(sb.toString());
                return true;
            } else {
                return false;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;

        }
    }

    /**
     * commit writes synchronously, so base_url is stored before validUrl reloads the page; the
     * apply that follows writes the same value again asynchronously.
     */
    private void saveData(String url){
        editor = pref.edit();
        editor.putString("base_url", url);
        editor.commit();
        editor.apply();
    }

    /**
     * Prompts for a numeric PIN in a dialog that cannot be cancelled, and keeps prompting until a
     * PIN is accepted or, when Cancel is pressed, until a base URL is already stored. Called from
     * page script.
     */
    @JavascriptInterface
    public void askBaseUrl(){

        pinDialogBuilder.setTitle("Informe o PIN da banca");
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinDialogBuilder.setView(input);
        pinDialogBuilder.setCancelable(false);

        pinDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A rejected PIN closes this dialog and opens a new one, so the loop ends only
                // with an accepted PIN.
                if(validUrl(input.getText().toString())){
                    dialog.cancel();
                }else{
                    dialog.cancel();
                    askBaseUrl();
                }
            }
        });
        pinDialogBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // This compares references; it holds when no base_url is stored, because getString
                // then returns the very default literal passed in, and in that case the prompt
                // reopens. Otherwise Cancel just closes the dialog.
                if(getBaseUrl() == ""){
                    dialog.cancel();
                    askBaseUrl();
                }else{
                    dialog.cancel();
                }
            }
        });
        pinDialogBuilder.show();
    }

    /**
     * On back pressed - Go back the previous page
     */
    public void onBackPressed() {
        // History navigation happens only while online. Offline, Back shows the error panel and
        // leaves the page where it is. Only an empty history lets Back close the activity.
        if (webView.canGoBack()) {
            if (isOnline()) {
                llError.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                webView.goBack();
            } else {
                llError.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_share) {
            // The share text joins the title, app name and current URL with no separator between
            // the last two: a title of Home and an app name of App give "Home - App" followed
            // directly by the URL.
            String shareBody = webView.getTitle() + " - " + getResources().getString(R.string.app_name) + webView.getUrl();
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sharingIntent, "Share using"));
            return true;
        }

        // Opens the store page for this package; unlike share, this branch falls through to the
        // superclass result instead of returning true.
        if (id == R.id.action_rate) {
            try {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + mContext.getPackageName()));
                startActivity(myIntent);

            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Nenhum aplicativo encontrado. Porfavor Instale um WebBrowser", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * starts the WebView for the given URL
     *
     * @param thisUrl is the URL to be loaded*/

    private void startWebView(String thisUrl) {

        // This first chrome client is replaced by the identical one set after the WebViewClient,
        // so only the later registration is in effect.
        webView.setWebChromeClient(new WebChromeClient() {

            public void onReceivedTitle(WebView view, String title) {
                NoActionBarActivity.this.getWindow().setTitle(title);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // Decides per link. The scheme tested first goes to an external app. An http or https
            // link on the same host as currentUrl stays in this WebView. Any other link is handed
            // to an external app, and a missing handler is only logged. Returning true stops the
            // WebView from loading the link itself; a null URL returns false.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean override = false;
                if (url != null && url.startsWith("whatsapp://")) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    override = true;
                }
                else if (url != null && isAppHost(url))
                    view.loadUrl(url);
                else if (url != null) {
                    try {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Set even when no app handled the link, so the WebView never falls back to
                    // loading it.
                    override = true;
                }
                return override;
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (isOnline()) {
                    llError.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                } else {
                    llError.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);

                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            public void onReceivedTitle(WebView view, String title) {
                NoActionBarActivity.this.getWindow().setTitle(title);
            }
        });

        // Exposes this activity as the script object AppAndroid: every @JavascriptInterface method
        // in this class becomes callable from the page. Those calls arrive on a WebView background
        // thread rather than the main thread.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "AppAndroid");

        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);

        // The later false call wins, so media may play without a user gesture.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // Recorded before loading, so isAppHost has a host to compare against from the first link
        // click.
        currentUrl = thisUrl;
        webView.loadUrl(thisUrl);
    }

    /**
     * True only when currentUrl has a host, the target scheme is http or https in any letter case,
     * and both hosts match ignoring case. A subdomain of the start host does not match, so its
     * links open externally.
     */
    private boolean isAppHost(String target) {
        Uri base = Uri.parse(currentUrl.trim());
        Uri uri = Uri.parse(target);
        String scheme = uri.getScheme();
        return base.getHost() != null
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && base.getHost().equalsIgnoreCase(uri.getHost());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's back/forward history into the activity state so it survives
        // recreation; onRestoreInstanceState restores it.
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A network that is still connecting counts as online; no active network means offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getSharedPreferences(PREF_NAME, MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(callback);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters here as well as in onDestroy; only onCreate registers the listener.
        getSharedPreferences(PREF_NAME, MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(callback);
    }

    //Solicita as informacoes padrao do aplicativo
    @JavascriptInterface
    public String getToken(){

        // Builds the JSON by string concatenation: a stored token t gives {"status": true,
        // "token":"t"}, and a missing one gives status false with an empty token. The check
        // against "" compares references, which matches the default that getString returns for a
        // missing key.
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        fcm_token = sharedPreferences.getString("fcm_token", "");

        if(fcm_token != ""){
            return "{\"status\": true, \"token\":\""+fcm_token+"\"}";
        }else{
            return "{\"status\": false, \"token\":\"\"}";
        }
    }

    //Solicita a versao atual do aplicativo
    @JavascriptInterface
    public String getVersionApp() {return versionApp; }

    /**
     * Expects a blob whose second comma-separated part is Base64 image data; for example,
     * prefix,AAAA decodes AAAA. The bytes overwrite share.jpg in the app's external files
     * directory, which is shared through a FileProvider URI with read permission granted to the
     * receiving app. A blob with no comma throws ArrayIndexOutOfBoundsException before anything is
     * written.
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void androidShare(String blob) throws IOException {
        String sImage=blob.split(",")[1];
        String path = getExternalFilesDir(null).getAbsolutePath();
        byte[] decodedBytes = Base64.decode(sImage, Base64.DEFAULT);

        OutputStream fOut = new FileOutputStream(path+"/share.jpg");
        fOut.write(decodedBytes);
        fOut.flush();
        fOut.close();
        File imgFile = new  File(path+"/share.jpg");
        // The authority string must match a provider declared for this package, or getUriForFile
        // throws IllegalArgumentException.
        Uri imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imgFile);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "");
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.setType("image/jpg");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(shareIntent);
        }catch (ActivityNotFoundException e){
            // The toast is posted to the main thread because this bridge method runs on a
            // background thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(NoActionBarActivity.this, "Whatsapp não está instalado.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @JavascriptInterface
    public String getDispositivos(){
        // Refreshes synchronously; if Bluetooth is off, the refresh only asks to enable it, so the
        // previous list, possibly empty, is returned.
        obterListaDispositivos();
        Log.d("DISP", dispositivos);
        return dispositivos;
    };

    /**
     * Funcao para informar se e um aplicativo Mobile
     *
     * @return      Boolean
     */
    @JavascriptInterface
    public boolean isApp() {return true; }

    /**
     * Print methods return at once while the job runs on a thread, so the page polls this and
     * getPrintError to learn the outcome.
     */
    @JavascriptInterface
    public boolean imprimiu() {return imprimiu; }

    /**
     * Poll these after conectarImpressora: connectError ends as "Conectado" or a FAILED message,
     * and initError ends as "Inicializado" or a FAILED message.
     */
    @JavascriptInterface
    public String getConnectError() {return connectError; }

    @JavascriptInterface
    public String getInitError() {return initError; }

    @JavascriptInterface
    public String getPrintError() {return printError; }

    /**
     * Funcao para informar se o bluetooth da impressora esta conectado
     *
     * @return      Boolean
     */
    @JavascriptInterface
    public boolean impressoraStatus() {return statusImpressao; }

    /**
     * Funcao para solicitar a versao do aplicativo
     *
     * @return      String
     */
    @JavascriptInterface
    public String versaoApp() {return "1.1.5"; }

    @JavascriptInterface
    public void fecharAplicativo() {
        // Finishes this activity and any activities below it in the task that share its affinity.
        finishAffinity();
    }

    @JavascriptInterface
    public void obterListaDispositivos() {

        // When Bluetooth is off, this only launches the system enable request and returns; the
        // list is built on a later call, once Bluetooth is on.
        if (!btAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_BT_EN);
        }else{
            Set<BluetoothDevice> devices = btAdapter.getBondedDevices();
            // Reset before the loop, so devices that are no longer paired drop out and an adapter
            // with no bonded devices leaves an empty string. Two devices A and B give
            // nome=A,mac=<a>|nome=B,mac=<b>|.
            dispositivos = "";

            for(BluetoothDevice device: devices){
                dispositivos += "nome="+device.getName() + ",mac=" + device.getAddress() + "|";
            }
        }
    }

    @JavascriptInterface
    public void MostrarDialogo(String titulo, String mensagem) {
        // Reuses the single dialog field, so a second call retitles the dialog already open; the
        // user cannot dismiss it, only OcultarDialogo can.
        dialog.setTitle(titulo);
        dialog.setMessage(mensagem);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }

    @JavascriptInterface
    public void OcultarDialogo() { dialog.dismiss(); }

    /**
     * Connects to the Bluetooth device at address on a new thread and initialises the printer,
     * reporting progress only through connectError, initError and statusImpressao. synchronized
     * covers only the start of the thread. A failed connect is retried every three seconds with no
     * limit, and each retry first closes all connections; a failed init is not retried.
     */
    @JavascriptInterface
    public synchronized void conectarImpressora(final String address) {
        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Discovery is cancelled first because an ongoing scan slows down an RFCOMM
                // connect.
                btAdapter.cancelDiscovery();

                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                BluetoothDevice btDevice = btAdapter.getRemoteDevice(address);
                InputStream in = null;
                OutputStream out = null;
                try {
                    BluetoothSocket btSocket = btDevice.createRfcommSocketToServiceRecord(uuid);
                    // Stored before connect, so a closeActiveConnection from another thread can
                    // reach a socket that is still connecting.
                    mBtSocket = btSocket;
                    btSocket.connect();
                    connectError = "Conectando...";
                    in = mBtSocket.getInputStream();
                    out = mBtSocket.getOutputStream();
                    connectError = "Conectado";
                    Log.w("IMPRIMA CARALHO", "CONECTADO");
                } catch (IOException e) {
                    connectError = "FAILED to connect: " + e.getMessage();
                    statusImpressao = false;

                    // The retry runs on the main thread after 3000 ms. It tears down every
                    // connection, including any PrinterServer and network socket, then starts a
                    // new connect thread, so failures repeat about every three seconds until a
                    // connect succeeds.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeActiveConnection();
                            conectarImpressora(address);
                        }
                    }, 3000);
                    return;
                }
                try {
                    initError = "Inicializando...";
                    // initPrinter replaces mProtocolAdapter and mPrinter; statusImpressao becomes
                    // true only after it returns, so print methods never see a half-built printer.
                    initPrinter(in, out);
                    initError = "Inicializado";
                    Log.w("IMPRIMA CARALHO", "INICIOU");
                    statusImpressao = true;
                } catch (IOException e) {
                    statusImpressao = false;
                    initError = "FAILED to init: " + e.getMessage();
                }
            }
        });
        t.start();
    }

    /**
     * NFD splits each accented letter into a base letter plus a combining mark, and the regex
     * drops only the marks, so "ação" becomes "acao"; characters without such a decomposition,
     * including non-Latin letters, are kept.
     */
    public static String stripAccents(String str){
        return Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
    }

    /**
     * 32 spaces as bytes; imprimirTexto writes two of these after the text.
     */
    public byte[] printLineBytes() {
        String str = "                                ";
        return str.getBytes();
    }

    public String printWithOutBreak(String text) {
        return text;
    }

    /**
     * Encodes with the platform default charset, which is UTF-8 on Android, so accented characters
     * become several bytes each unless retira_acentos has removed them first.
     */
    public void printLine(String text, OutputStream bf) throws IOException {
        bf.write(text.getBytes());
        bf.write("\n".getBytes());
    }

    public void printLineBold(String text, OutputStream bf) throws IOException {
        bf.write(CHAR_SIZE_08);
        bf.write(text.getBytes());
        bf.write(CHAR_SIZE_00);
        bf.write("\n".getBytes());
    }

    public void printCenter(String text, OutputStream bf) throws IOException {
        bf.write(ESC_ALIGN_CENTER);
        bf.write(text.getBytes());
        bf.write("\n".getBytes());
        bf.write(ESC_ALIGN_LEFT);
    }

    /**
     * Writes a separator of 48 dashes when paper is exactly "80" and 32 dashes for any other
     * value, null included.
     */
    public void printLines(String paper, OutputStream bf) throws IOException {
        int size = 32;
        if("80".equals(paper)) size = 48;
        String lines = "";
        for(int i = 0; i < size; i++){
            lines += "-";
        }
        bf.write(lines.getBytes());
        bf.write("\n".getBytes());
    }

    /**
     * Pads the space between the left and right text to fill the paper width: 48 columns for "80"
     * and 32 otherwise, since the initial 80 is always overwritten. On other paper, "Status:" (7
     * characters) and "Ganhou" (6) get 19 spaces, making a 32-character line. When the two texts
     * already reach the width, the loop adds nothing and the line runs past it.
     */
    public void printJustify(String paper, String textLeft, String textRight, OutputStream bf) throws IOException {
        Integer size = 80;
        if("80".equals(paper)) size = 48;
        else
            size = 32;
        Integer res = size - textLeft.length() - textRight.length();
        String lines = "";
        for(int i = 0; i < res; i++){
            lines += " ";
        }
        bf.write(ESC_ALIGN_LEFT);
        bf.write(CHAR_SIZE_00);
        bf.write((textLeft + lines + textRight).getBytes());
        bf.write("\n".getBytes());
    }

    public void printQRCode(String str, OutputStream bf) {
    }

    public void showToast(String toast){
    }

    /**
     * Text longer than the paper width is wrapped into 32-character pieces whatever the width, and
     * at most 96 characters are written; on "80" paper only text over 48 characters is split. A
     * 70-character text on narrow paper prints characters 0–31, 32–63 and 64–69 on three lines,
     * followed by the closing newline.
     */
    public void printLineBreak(String paper, String textLeft, OutputStream bf) throws IOException {
        Integer size = 80;
        if("80".equals(paper)) size = 48;
        else
            size = 32;
        if(textLeft.length() > size) {
            bf.write(ESC_ALIGN_LEFT);
            bf.write(CHAR_SIZE_00);
            bf.write(textLeft.substring(0, 32).getBytes());
            bf.write("\n".getBytes());
            if (textLeft.length() >= 33) {
                bf.write(textLeft.substring(32, Math.min(64, textLeft.length())).getBytes());
                bf.write("\n".getBytes());
            }
            if (textLeft.length() >= 64)
                bf.write(textLeft.substring(64, Math.min(96, textLeft.length())).getBytes());
        }else{
            bf.write(ESC_ALIGN_LEFT);
            bf.write(CHAR_SIZE_00);
            bf.write(textLeft.getBytes());
        }
        bf.write("\n".getBytes());
    }

    /**
     * Brackets a single line: it writes the centre and size arrays before the text and the left
     * and size-00 arrays after it, so only this line gets the title settings.
     */
    public void printTitle(String text, OutputStream bf) throws IOException {
        bf.write(ESC_ALIGN_CENTER);
        bf.write(CHAR_SIZE_20);
        bf.write(text.getBytes());
        bf.write("\n".getBytes());
        bf.write(ESC_ALIGN_LEFT);
        bf.write(CHAR_SIZE_00);
    }

    /**
     * Same bracketing as printTitle, with CHAR_SIZE_30 in place of CHAR_SIZE_20.
     */
    public void printSuperTitle(String text, OutputStream bf) throws IOException {
        bf.write(ESC_ALIGN_CENTER);
        bf.write(CHAR_SIZE_30);
        bf.write(text.getBytes());
        bf.write("\n".getBytes());
        bf.write(ESC_ALIGN_LEFT);
        bf.write(CHAR_SIZE_00);
    }

    /**
     * Drops every non-ASCII character after NFD, not just combining marks: "São" becomes "Sao",
     * and a symbol such as € disappears entirely, where stripAccents would keep it.
     */
    public String retira_acentos(String str) {
        return Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]","");
    }
    /**
     * Prints a bet ticket from the JSON in bilhete inside runTask, over its own Bluetooth
     * connection to mac. The printer argument is not used: the task connects, calls initPrinter
     * and writes formatted bytes straight to the socket stream. The new socket replaces mBtSocket,
     * so closing it at the end also clears statusImpressao. Errors are shown as toasts.
     */
    @JavascriptInterface
    public synchronized void printTicket(final String mac, final String paper, final String bilhete, final String model, final boolean novia, final boolean qrcode, final String baseurl, final String name){

        runTask(new PrinterRunnable() {
            @Override
            public void run(ProgressDialog dialog, Printer printer) throws IOException {
                final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                btAdapter.cancelDiscovery();

                try {
                    // An empty mac becomes an IOException, so its message reaches the user as a
                    // toast through the catch below.
                    if(mac.isEmpty()) throw new IOException("Informe uma impressora antes de imprimir.");

                    UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                    BluetoothSocket btSocket = btAdapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(uuid);
                    btSocket.connect();
                    // Stored only after connect, so a failed connect leaves the previous mBtSocket
                    // in place for the cleanup below to close.
                    mBtSocket = btSocket;
                    InputStream in = mBtSocket.getInputStream();
                    OutputStream out = mBtSocket.getOutputStream();
                    // Rebuilds mProtocolAdapter and mPrinter on this socket, although the output
                    // below goes directly to out.
                    initPrinter(in, out);
                    Log.d("JSOOOOOON", bilhete);
                    JSONObject ticket = new JSONObject(bilhete);
                    JSONArray matches = ticket.getJSONArray("matches");
                    printTitle(name, out);
                    printLines(paper, out);
                    printCenter("BILHETE", out);
                    printSuperTitle(ticket.getString(""), out);
                    // When novia is false, the copy notice is printed; when true, the ticket
                    // prints without it.
                    if(novia == false){
                        printLines(paper, out);
                        printCenter("SEGUNDA VIA", out);
                        printCenter("SEM VALIDADE PARA PAGAMENTO", out);
                    }
                    printLines(paper, out);
                    printLine("DATA: " + ticket.getString("date"), out);
                    printLine("COLABORADOR: " + ticket.getString("operator"), out);
                    // A missing or null customer prints the label with nothing after it.
                    if(!ticket.isNull("customer")){
                        printLine("CLIENTE: " + ticket.getString("customer"), out);
                    }else{
                        printLine("CLIENTE: ", out);
                    }
                    printLine("TIPO: " + ticket.getString("type"), out);
                    // The match is exact and case-sensitive, accent included. This type prints the
                    // prize of the first match, hides the per-match odds and leaves out the odds
                    // and payout totals below. An empty matches array of this type throws
                    // JSONException and ends the print with a toast.
                    if("Acumuladão".equals(ticket.getString("type"))) {
                        printLine("PREMIO: " + matches.getJSONObject(0).getString("premium"), out);
                    }
                    printLines(paper, out);
                    for(int i = 0; i < matches.length();i++){
                        JSONObject match = matches.getJSONObject(i);
                        printLine(match.getString("sport") + " " + match.getString("date") , out);
                        printLineBold(retira_acentos(match.getString("championship")), out);
                        printLine(retira_acentos(match.getString("home") + "" + match.getString("away")), out);
                        printLine(retira_acentos(match.getString("odd_market")), out);
                        if("Acumuladão".equals(ticket.getString("type")))
                            printJustify(paper, retira_acentos(match.getString("")), "", out);
                        else
                            printJustify(paper, retira_acentos(match.getString("")), match.getString("odd_value"), out);
                        printJustify(paper, "Status:", match.getString("status"), out);
                        printLines(paper, out);
                        // Flushed after each match, so a long ticket is sent in pieces rather than
                        // in one write at the end.
                        out.flush();
                    }
                    printJustify(paper, "Quantidade de Jogos:", ticket.getString("total_matches"), out);
                    if(!"Acumuladão".equals(ticket.getString("type"))) printJustify(paper, "Cotacao:", ticket.getString(""), out);
                    printJustify(paper, "Total Apostado:", ticket.getString("value"), out);

                    // With operator_pay_enabled, two payout lines show what the site pays and what
                    // the operator pays; otherwise a single possible-return line is printed. A
                    // missing key throws JSONException.
                    if(ticket.getBoolean("operator_pay_enabled") == true){
                        if(!"Acumuladão".equals(ticket.getString("type"))) printJustify(paper, "Site paga:", ticket.getString("premium"), out);
                        if(!"Acumuladão".equals(ticket.getString("type"))) printJustify(paper, "Cambista paga:", ticket.getString("operator_pay"), out);
                    } else {
                        if(!"Acumuladão".equals(ticket.getString("type"))) printJustify(paper, "Possivel Retorno:", ticket.getString("premium"), out);
                    }
                    printLines(paper, out);
                    out.write("\n".getBytes());
                    printLine(ticket.getString("rodape"), out);
                    // Three newlines feed blank paper after the footer before the connection is
                    // closed.
                    out.write("\n\n\n".getBytes());
                    out.flush();
                } catch (IOException e) {
                    // The connection is closed here and again in finally; on the second call the
                    // Bluetooth part finds mBtSocket already null.
                    closeActiveConnection();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // e is effectively final, so the runnable can capture it to show the
                            // toast on the main thread.
                            Toast.makeText(NoActionBarActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (JSONException e) {
                    closeActiveConnection();
                    Log.d("", e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NoActionBarActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    closeActiveConnection();
                    // runTask's own finally dismisses this same dialog again afterwards.
                    dialog.dismiss();
                }
            }
        }, R.string.msg_printing_text);
    }

    /**
     * Prints a prepaid card code from the JSON in code over its own Bluetooth connection to mac,
     * following the same connect, initPrinter and write-to-socket pattern as printTicket. The PIN
     * is printed as first_pin, two asterisks and last_pin, so 1234 and 5678 give 1234**5678. Any
     * missing key ends the print with a toast.
     */
    @JavascriptInterface
    public synchronized void printCode(final String mac, final String model, final String paper, final String code, final String name){

        runTask(new PrinterRunnable() {
            @Override
            public void run(ProgressDialog dialog, Printer printer) throws IOException {
                final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                btAdapter.cancelDiscovery();

                try {
                    if (mac.isEmpty()) throw new IOException("Informe uma impressora antes de imprimir.");

                    UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                    BluetoothSocket btSocket = btAdapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(uuid);
                    btSocket.connect();
                    mBtSocket = btSocket;
                    InputStream in = mBtSocket.getInputStream();
                    OutputStream out = mBtSocket.getOutputStream();
                    initPrinter(in, out);
                    JSONObject thecode = new JSONObject(code);

                    printTitle(name, out);
                    printLines(paper, out);
                    printLine("DATA: " + thecode.getString("date"), out);
                    printLine("COLABORADOR: " + retira_acentos(thecode.getString("operator")), out);
                    printLine("VALOR: " + retira_acentos(thecode.getString("value")), out);
                    printLines(paper, out);
                    printCenter("PIN", out);
                    printSuperTitle(thecode.getString("first_pin") + "**" + thecode.getString("last_pin"), out);
                    printLines(paper, out);
                    printCenter("CODIGO", out);
                    printSuperTitle(thecode.getString(""), out);
                    printLines(paper, out);
                    String texto = "HASH: " + thecode.getString("hash");
                    printLine(texto, out);
                    out.write("\n\n".getBytes());
                    texto = "Para ativar o cartao pre pago entre em nosso site, preencha seus dados informe o PIN, ative o cartao e divirta-se, qualquer duvida contate nosso suporte.";
                    printLine(retira_acentos(texto), out);
                    out.write("\n\n\n".getBytes());
                    out.flush();
                } catch (IOException e) {
                    closeActiveConnection();
                    Log.d("Error IO", e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NoActionBarActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (JSONException e) {
                    closeActiveConnection();
                    Log.d("", e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NoActionBarActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    // Unlike printTicket, this task leaves dismissing the dialog to runTask's
                    // finally.
                    closeActiveConnection();
                }
            }
        }, R.string.msg_printing_text);
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first. The & 0xFF mask stops
     * negative bytes from sign-extending, so {0x0A, (byte) 0xF3} gives "0AF3", and an empty array
     * gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    private String lineBreak() {
        return "\n";
    }

    /**
     * writeLine("\n") yields two newlines, which is one blank line in the output.
     */
    private String writeLine(String text) {
        return text + lineBreak();
    }

    private String minorLine() {
        return "--------------------------------";
    }

    private String majorLine() {
        return "--------------------------------------------";
    }

    /**
     * Only a value of exactly 58 selects the 32-dash line; every other tamanho, such as 80, gets
     * the 44-dash line.
     */
    private String checkLine(int t) {
        return t == 58 ? minorLine() : majorLine();
    }

    /**
     * Sends the QR blocks through the Printer in this order: centre alignment, a store block that
     * carries the accent-stripped text, a block ending in errCorrect, a block ending in
     * moduleSize, a final block, then left alignment and a flush. Each block starts with GS
     * followed by pd.
     */
    public void printQR(Printer printer, String str, int errCorrect, int moduleSize) throws IOException {
        byte[] pd = stripAccents("").getBytes(StandardCharsets.UTF_8);
        byte[] tstr = stripAccents(str).getBytes(StandardCharsets.UTF_8);
        printer.write(PrinterCommands.ESC_ALIGN_CENTER);
        printer.write(GS);
        printer.write(pd);
        // The length counts the three bytes written before the text plus the characters of str, so
        // "abc" gives 6.
        printer.write(str.length() + 3); // store len
        printer.write(0x00);
        printer.write(0x31);
        printer.write(0x50);
        printer.write(0x30);
        printer.write(tstr);
        printer.write(GS);
        printer.write(pd);
        printer.write(0x03);
        printer.write(0x00);
        printer.write(0x31);
        printer.write(0x45);
        printer.write(errCorrect);
        printer.write(GS);
        printer.write(pd);
        printer.write(0x03);
        printer.write(0x00);
        printer.write(0x31);
        printer.write(0x43);
        printer.write(moduleSize);
        printer.write(GS);
        printer.write(pd);
        printer.write(0x03);
        printer.write(0x00);
        printer.write(0x31);
        printer.write(0x51);
        printer.write(0x30);
        printer.write(PrinterCommands.ESC_ALIGN_LEFT);
        printer.flush();
    }

    /**
     * Prints donation coupons from json on the printer connected by conectarImpressora. The order
     * is: header, one block per card with its numbers five to a row, an optional second-copy
     * notice, an optional QR code with caption, then the footer. Does nothing while
     * statusImpressao is false. The outcome lands in imprimiu and printError, and the finally
     * closes the socket, which clears statusImpressao, so each print needs a new connect.
     */
    @JavascriptInterface
    public void ImprimirCupomNovo(final boolean logo, final boolean qrcode,final String cabecalho, final String rodape, final int tamanho, final String json, final boolean segundaVia) {
        if(statusImpressao == true) {
            PrinterRunnable r = new PrinterRunnable() {
                @Override
                public void run(ProgressDialog dialog, Printer printer) throws IOException {
                    try {
                        StringBuffer textBuffer = new StringBuffer();
                        try {
                            if(logo){
                            }
                            textBuffer.append(cabecalho);
                            byte[] a = stripAccents(textBuffer.toString()).getBytes(StandardCharsets.UTF_8);
                            // The header is flushed on its own before the JSON is parsed, so
                            // invalid json still leaves the header on paper.
                            printer.write(a);
                            printer.flush();
                            textBuffer.setLength(0);

                            Log.d("JSOOOOOON", json);

                            JSONArray cartelas = new JSONArray(json);
                            // line marks progress for printError: 1 after parsing, 2 after a
                            // card's heading, and 3 once its numeros array is read, so "=> 3"
                            // points at a number entry.
                            line = 1;
                            String impressao = "";
                            for (int i1 = 0; i1 < cartelas.length(); i1++) {
                                JSONObject cartela = cartelas.getJSONObject(i1);

                                // Rows are written only at posicao 5, so every row must end with
                                // one; an unfinished row stays in impressao and is sent ahead of
                                // the next card's heading.
                                impressao += writeLine("\n");
                                impressao += writeLine("Sorteio:    " + cartela.getString("sorteio"));
                                impressao += writeLine("Sorteio em: " + cartela.getString("dt_sorteio"));
                                impressao += writeLine("Cupom:      " + cartela.getString("cupom"));
                                impressao += writeLine("Doado:      " + cartela.getString("valor"));
                                impressao += writeLine(checkLine(tamanho));

                                textBuffer.append(impressao);
                                byte[] b = stripAccents(textBuffer.toString()).getBytes(StandardCharsets.UTF_8);
                                printer.write(b);
                                printer.flush();
                                impressao = "";
                                textBuffer.setLength(0);
                                line = 2;
                                JSONArray numeros = cartela.getJSONArray("numeros");

                                line = 3;
                                for (int x = 0; x < numeros.length(); x++) {
                                    JSONObject numero = numeros.getJSONObject(x);
                                    int n = numero.getInt("numero");
                                    int p = numero.getInt("posicao");
                                    // linha must be present, because getInt throws JSONException
                                    // without it and the print ends.
                                    int l = numero.getInt("linha");

                                    String nString = "";
                                    // Numbers below 10 get a leading zero, so 7 becomes "07";
                                    // values of 100 or more keep three digits and widen the row.
                                    if (n < 10) {
                                        nString = "0" + n;
                                    } else {
                                        nString = String.valueOf(n);
                                    }

                                    // posicao picks the cell: 1 opens the row with a bar, 2 to 4
                                    // append, and 5 closes the row and sends it with a separator;
                                    // other values are skipped. Numbers 7, 12, 33, 41 and 58 at
                                    // positions 1 to 5 print "| 07 |  12 |  33 |  41 |  58 |",
                                    // which is 30 characters and fits a 32-column line.
                                    if (p == 1) {
                                        impressao += "| " + nString + " |  ";
                                    }
                                    if (p >= 2 && p <= 4) {
                                        impressao += nString + " |  ";
                                    }
                                    if (p == 5) {
                                        impressao += nString + " |" + lineBreak();
                                        printer.write(new byte[]{});
                                        textBuffer.append(impressao);
                                        byte[] c = stripAccents(textBuffer.toString()).getBytes(StandardCharsets.UTF_8);
                                        printer.write(c);
                                        printer.flush();
                                        impressao = "";
                                        textBuffer.setLength(0);
                                        printer.write(new byte[]{});
                                        textBuffer.append(writeLine(checkLine(tamanho)));
                                        byte[] d = stripAccents(textBuffer.toString()).getBytes(StandardCharsets.UTF_8);
                                        printer.write(d);
                                        printer.flush();
                                        textBuffer.setLength(0);
                                    }
                                }
                            }

                            if (segundaVia) {
                                textBuffer.append(writeLine("Segunda via"));
                                byte[] g = stripAccents(textBuffer.toString()).getBytes(StandardCharsets.UTF_8);
                                printer.write(g);
                                printer.flush();
                                textBuffer.setLength(0);
                            }

                            // 1 = center
                            printer.setAlign(1);
                            if (qrcode) {
                                printer.feedPaper(80);
                                // Builds the link from the stored base URL, trimmed of the
                                // trailing newline that validUrl keeps, followed by "cadastro".
                                printQR(printer, getBaseUrl().trim() + "cadastro", 51, 41);

                                textBuffer.append("Para se cadastrar no sistema entre no link acima");
                                byte[] f = stripAccents(textBuffer.toString()).getBytes(StandardCharsets.UTF_8);
                                printer.write(f);
                                printer.flush();
                                textBuffer.setLength(0);

                                printer.feedPaper(80);
                                printer.flush();
                            }

                            // 0 = left
                            printer.setAlign(0);
                            textBuffer.append(rodape);
                            byte[] f = stripAccents(textBuffer.toString()).getBytes(StandardCharsets.UTF_8);
                            printer.write(f);
                            printer.flush();
                            textBuffer.setLength(0);


                            // Feeds, flushes and resets before the status is logged; imprimiu
                            // becomes true only when every write above has succeeded.
                            printer.feedPaper(150);
                            printer.flush();
                            printer.reset();

                            Log.w("Impressora", String.valueOf(printer.getStatus()));
                            imprimiu = true;
                        } catch (IOException e) {
                            Log.w("DEU MERDA", e.getMessage());
                            imprimiu = false;
                            printError = e.getMessage();
                        }
                        Log.w("IMPRIMA CARALHO", "IMPRIMIU");
                    } catch (Exception ex) {
                        printError = "Failed to print: " + ex.getMessage() + "   =>  " + line;
                        Log.w("IMPRIMA CARALHO", ex.getMessage());
                        imprimiu = false;
                    } finally {
                        // Closes the socket from conectarImpressora after every attempt, which
                        // clears statusImpressao when the close succeeds.
                        closeBluetoothConnection();
                    }
                }
            };
            runTask(r, R.string.msg_printing_text);
        }

    }

    /**
     * Older coupon layout without QR code or alignment changes. Card and number handling match
     * ImprimirCupomNovo, but the header is written unflushed, printer.reset follows most flushes,
     * and the final paper feed is 110 instead of 150. It has the same statusImpressao gate and the
     * same socket close afterwards.
     */
    @JavascriptInterface
    public void ImprimirCupom(final String cabecalho, final String rodape, final int tamanho, final String json, final boolean segundaVia) {
        if(statusImpressao == true) {
            PrinterRunnable r = new PrinterRunnable() {
                @Override
                public void run(ProgressDialog dialog, Printer printer) throws IOException {
                    try {
                        StringBuffer textBuffer = new StringBuffer();
                        try {
                            textBuffer.append(cabecalho);
                            byte[] a = stripAccents(textBuffer.toString()).getBytes(StandardCharsets.UTF_8);
                            // Not flushed here; the header goes out with the first card's flush,
                            // or with the footer when json is an empty array.
                            printer.write(a);
                            textBuffer.setLength(0);

                            Log.d("JSOOOOOON", json);

                            JSONArray cartelas = new JSONArray(json);
                            line = 1;
                            String impressao = "";
                            for (int i1 = 0; i1 < cartelas.length(); i1++) {
                                JSONObject cartela = cartelas.getJSONObject(i1);

                                impressao += writeLine("\n");
                                impressao += writeLine("Sorteio:    " + cartela.getString("sorteio"));
                                impressao += writeLine("Sorteio em: " + cartela.getString("dt_sorteio"));
                                impressao += writeLine("Cupom:      " + cartela.getString("cupom"));
                                impressao += writeLine("Doado:      " + cartela.getString("valor"));
                                impressao += writeLine(checkLine(tamanho));

                                textBuffer.append(impressao);
                                byte[] b = stripAccents(textBuffer.toString()).getBytes(StandardCharsets.UTF_8);
                                printer.write(b);
                                printer.flush();
                                // Reset after each flush here, whereas ImprimirCupomNovo resets
                                // only once, at the end.
                                printer.reset();
                                impressao = "";
                                textBuffer.setLength(0);
                                line = 2;
                                JSONArray numeros = cartela.getJSONArray("numeros");

                                line = 3;
                                for (int x = 0; x < numeros.length(); x++) {
                                    JSONObject numero = numeros.getJSONObject(x);
                                    int n = numero.getInt("numero");
                                    int p = numero.getInt("posicao");
                                    int l = numero.getInt("linha");

                                    String nString = "";
                                    if (n < 10) {
                                        nString = "0" + n;
                                    } else {
                                        nString = String.valueOf(n);
                                    }

                                    if (p == 1) {
                                        impressao += "| " + nString + " |  ";
                                    }
                                    if (p >= 2 && p <= 4) {
                                        impressao += nString + " |  ";
                                    }
                                    if (p == 5) {
                                        impressao += nString + " |" + lineBreak();
                                        printer.write(new byte[]{});
                                        textBuffer.append(impressao);
                                        // Unlike the newer variant, the row gets no flush of its
                                        // own and is sent with the separator's flush.
                                        byte[] c = stripAccents(textBuffer.toString()).getBytes(StandardCharsets.UTF_8);
                                        printer.write(c);
                                        impressao = "";
                                        textBuffer.setLength(0);
                                        printer.write(new byte[]{});
                                        textBuffer.append(writeLine(checkLine(tamanho)));
                                        byte[] d = stripAccents(textBuffer.toString()).getBytes(StandardCharsets.UTF_8);
                                        printer.write(d);
                                        printer.flush();
                                        printer.reset();
                                        textBuffer.setLength(0);
                                    }
                                }
                            }

                            if (segundaVia) {
                                textBuffer.append(writeLine("Segunda via"));
                                byte[] g = stripAccents(textBuffer.toString()).getBytes(StandardCharsets.UTF_8);
                                printer.write(g);
                                printer.flush();
                                printer.reset();
                                textBuffer.setLength(0);
                            }

                            textBuffer.append(rodape);
                            byte[] f = stripAccents(textBuffer.toString()).getBytes(StandardCharsets.UTF_8);
                            printer.write(f);
                            printer.flush();
                            printer.reset();
                            textBuffer.setLength(0);
                            // The feed is the last write and is not followed by a flush before the
                            // socket is closed.
                            printer.feedPaper(110);

                            Log.w("Impressora", String.valueOf(printer.getStatus()));
                            imprimiu = true;
                        } catch (IOException e) {
                            Log.w("DEU MERDA", e.getMessage());
                            imprimiu = false;
                            printError = e.getMessage();
                        }
                        Log.w("IMPRIMA CARALHO", "IMPRIMIU");
                    } catch (Exception ex) {
                        printError = "Failed to print: " + ex.getMessage() + "   =>  " + line;
                        Log.w("IMPRIMA CARALHO", ex.getMessage());
                        imprimiu = false;
                    } finally {
                        closeBluetoothConnection();
                    }
                }
            };
            runTask(r, R.string.msg_printing_text);
        }

    }

    /**
     * Prints raw text with its accents stripped, followed by two runs of 32 spaces, on the printer
     * from conectarImpressora. It is gated by statusImpressao and closes the socket afterwards,
     * like the coupon methods.
     */
    @JavascriptInterface
    public void imprimirTexto(final String texto) {
        if(statusImpressao == true) {
            PrinterRunnable r = new PrinterRunnable() {
                @Override
                public void run(ProgressDialog dialog, Printer printer) throws IOException {
                    try {
                        try {
                            StringBuffer textBuffer = new StringBuffer();
                            textBuffer.append(texto);

                            byte[] b = stripAccents(textBuffer.toString()).getBytes(StandardCharsets.UTF_8);
                            printer.write(new byte[]{});
                            printer.write(b);
                            printer.write(new byte[]{});

                            printer.write(printLineBytes());
                            printer.write(printLineBytes());

                            printer.flush();
                            Log.w("Impressora", String.valueOf(printer.getStatus()));
                            imprimiu = true;
                        } catch (IOException e) {
                            Log.w("DEU MERDA", e.getMessage());
                            imprimiu = false;
                            printError = e.getMessage();
                        }
                        Log.w("IMPRIMA CARALHO", "IMPRIMIU");
                    } catch (Exception e) {
                        printError = "Failed to print: " + e.getMessage();
                        Log.w("IMPRIMA CARALHO", e.getMessage());
                        imprimiu = false;
                    } finally {
                        closeBluetoothConnection();
                    }
                }
            };
            runTask(r, R.string.msg_printing_text);
        }
    }

    /**
     * Work unit for runTask: run receives the task's progress dialog and the mPrinter that is
     * current when the worker thread starts, which is null if initPrinter never ran. Tasks that
     * open their own connection ignore it.
     */
    private interface PrinterRunnable {
        public abstract void run(ProgressDialog dialog, Printer printer) throws IOException;
    }

    /**
     * Shows an info dialog on the main thread, so card and barcode tasks can report from runTask's
     * worker thread.
     */
    private void dialog(final int iconResId, final String title, final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(NoActionBarActivity.this);
                builder.setIcon(iconResId);
                builder.setTitle(title);
                builder.setMessage(msg);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                final AlertDialog dlg = builder.create();
                dlg.show();
            }
        });
    }

    /**
     * Shows a progress dialog and runs the task on a background thread with the current printer
     */
    private void runTask(final PrinterRunnable r, int msgResId) {
        // The dialog is created and shown on the calling thread before the worker starts.
        final ProgressDialog dialog = new ProgressDialog(this);

        dialog.setTitle("Aguarde...");
        dialog.setMessage(getString(msgResId));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    // mPrinter is read here, on the worker, so any initPrinter that runs first
                    // decides which printer the task receives.
                    r.run(dialog, mPrinter);
                } catch (IOException e) {
                    e.printStackTrace();
                    printError = "I/O error occurs: " + e.getMessage();
                } catch (Exception e) {
                    e.printStackTrace();
                    printError = "Critical error occurs: " + e.getMessage();
                    finish();
                } finally {
                    // Dismissed whatever happened, so no task leaves the dialog showing.
                    dialog.dismiss();
                }
            }
        });

        t.start();
    }

    /**
     * Closes all connections, then creates a PrinterServer whose listener stores the accepted
     * socket as mNetSocket and initialises the printer on it. A failed init starts waiting again
     * with a new server.
     */
    private synchronized void waitForConnection(final String mac) {
        closeActiveConnection();
        try {
            PrinterServer mPrinterServer = new PrinterServer(new PrinterServerListener() {
                @Override
                public void onConnect(Socket socket) {
                    mNetSocket = socket;

                    try {
                        InputStream in = socket.getInputStream();
                        OutputStream out = socket.getOutputStream();

                        initPrinter(in, out);
                    } catch (IOException e) {
                        e.printStackTrace();
                        waitForConnection(mac);
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a ProtocolAdapter on the given streams. In protocol mode it opens the printer channel
     * and attaches the magnetic stripe, contactless and universal readers on their own channels;
     * otherwise the printer uses the raw streams. Either way mPrinter is assigned before it
     * returns, which conectarImpressora relies on before setting statusImpressao. Reader failures
     * are swallowed and leave that reader null, so the printer still initialises.
     */
    @SuppressWarnings("deprecation")
    protected void initPrinter(InputStream inputStream, OutputStream outputStream) throws IOException {
        Printer.setDebug(true);
        EMSR.setDebug(true);

        mProtocolAdapter = new ProtocolAdapter(inputStream, outputStream);

        if (mProtocolAdapter.isProtocolEnabled()) {
            Log.d(TAG, "Protocol mode is enabled");

            // Set protocol listener
            mProtocolAdapter.setPrinterListener(new ProtocolAdapter.PrinterListener() {
                @Override
                public void onThermalHeadStateChanged(boolean overheated) {
                    if (overheated) {
                        Log.d(TAG, "Thermal head is overheated");
                    }
                }

                @Override
                public void onPaperStateChanged(boolean hasPaper) {
                    if (hasPaper) {
                        Log.d(TAG, "Event: Paper out");
                    }
                }

                @Override
                public void onBatteryStateChanged(boolean lowBattery) {
                    if (lowBattery) {
                        Log.d(TAG, "Low battery");
                    }
                }
            });

            mProtocolAdapter.setBarcodeListener(new ProtocolAdapter.BarcodeListener() {
                @Override
                public void onReadBarcode() {
                    Log.d(TAG, "On read barcode");

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // readBarcode starts a runTask, so it is posted to the main thread,
                            // where the progress dialog can be shown.
                            readBarcode(0);
                        }
                    });

                }
            });

            mProtocolAdapter.setCardListener(new ProtocolAdapter.CardListener() {
                @Override
                public void onReadCard(boolean encrypted) {
                    Log.d(TAG, "On read card(entrypted=" + encrypted + ")");
                    if (encrypted) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                readCardEncrypted();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                readCard();
                            }
                        });
                    }
                }
            });

            // Open printer channel
            mPrinterChannel = mProtocolAdapter.getChannel(1);
            // Get printer
            mPrinter = new Printer(mPrinterChannel.getInputStream(), mPrinterChannel.getOutputStream());

            // Open magnetic stripe reader channel
            ProtocolAdapter.Channel emsrChannel = mProtocolAdapter.getChannel(15);
            try {
                // Closed first, with errors ignored, so the open below does not meet a channel
                // that is already open.
                emsrChannel.close();
            } catch (IOException e) {
                // Ignore
            }

            try {
                emsrChannel.open();

                // Get magnetic stripe reader
                mEMSR = new EMSR(emsrChannel.getInputStream(), emsrChannel.getOutputStream());

                // Check if encryption key iexists
                EMSR.EMSRKeyInformation keyInfo = mEMSR.getKeyInformation(1);
                if (keyInfo.tampered || keyInfo.version != 0) {
                    // Key exists and can be used for encryption
                } else {
                    // Load key and reader will encrypt card data with this key
                    Log.d(TAG, "Missing encryption key");
                    byte[] keyData = CryptographyHelper.createKeyExchangeBlock(255, 1, 1,
                            CryptographyHelper.AES_DATA_KEY_BYTES, null);
                    mEMSR.loadKey(keyData);
                }

                mEMSR.setEncryptionType(2);

                // Enable magnetic stripe reader
                mEMSR.enable();
                Log.d(TAG, "Encrypted magnetic stripe reader is available");
            } catch (IOException e) {
                // Closes whichever EMSR object is held, possibly one left by an earlier init if
                // this attempt failed before assigning it, and then clears the field.
                if (mEMSR != null) {
                    mEMSR.close();
                    mEMSR = null;
                }
            }

            // Open RC663 channel
            ProtocolAdapter.Channel rfidChannel = mProtocolAdapter.getChannel(13);
            try {
                rfidChannel.close();
            } catch (IOException e) {
                // Ignore
            }

            try {
                rfidChannel.open();
                // Get RC663
                mRC663 = new RC663(rfidChannel.getInputStream(), rfidChannel.getOutputStream());

                mRC663.setCardListener(new RC663.CardListener() {
                    @Override
                    public void onCardDetect(final ContactlessCard card) {

                    }
                });

                mRC663.enable();

                Log.d(TAG, "RC663 reader is available");
            } catch (IOException e) {
                if (mRC663 != null) {
                    mRC663.close();
                    mRC663 = null;
                }
            }

            // Open universal card reader channel
            mUniversalChannel = mProtocolAdapter.getChannel(16);
            new UniversalReader(mUniversalChannel.getInputStream(), mUniversalChannel.getOutputStream());
        } else {
            Log.d(TAG, "Protocol mode is disabled");
            // Without protocol mode no readers are set up, and mEMSR and mRC663 keep whatever an
            // earlier init left in them.
            mPrinter = new Printer(mProtocolAdapter.getRawInputStream(), mProtocolAdapter.getRawOutputStream());
        }

        mPrinter.setConnectionListener(new Printer.ConnectionListener() {
            @Override
            public void onDisconnect() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                        }
                    }
                });
            }
        });
    }

    /**
     * Tears down the printer objects first, then the Bluetooth socket, the network socket and the
     * server; it is used before reconnect retries and after ticket and code prints.
     */
    private synchronized void closeActiveConnection() {
        closePrinterConnection();
        closeBluetoothConnection();
        closeNetworkConnection();
        closePrinterServer();
    }

    private synchronized void closeBluetoothConnection() {
        // The field is read and set to null before close, so a second caller finds null and does
        // nothing.
        BluetoothSocket s = mBtSocket;
        mBtSocket = null;
        if (s != null) {
            try {
                s.close();
                // statusImpressao is cleared only when a socket existed and closed without error.
                statusImpressao = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void closeNetworkConnection() {
        Socket s = mNetSocket;
        mNetSocket = null;

        if (s != null) {
            try {
                // Input and output are shut down before close; an exception from either one skips
                // the close that follows.
                s.shutdownInput();
                s.shutdownOutput();
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void closePrinterServer() {
        // Any accepted network socket is closed first.
        closeNetworkConnection();

        PrinterServer mPrinterServer = null;
        PrinterServer ps = mPrinterServer;
        if (ps != null) {
            try {
                ps.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The readers are disabled or closed before the Printer and before the ProtocolAdapter whose
     * channels they use.
     */
    private synchronized void closePrinterConnection() {
        if (mRC663 != null) {
            try {
                // Errors from disable are ignored, so close still runs.
                mRC663.disable();
            } catch (IOException e) {
                // Ignore
            }
            mRC663.close();
        }

        if (mEMSR != null) {
            mEMSR.close();
        }

        if (mPrinter != null) {
            mPrinter.close();
        }

        if (mProtocolAdapter != null) {
            mProtocolAdapter.close();
        }
    }

    /**
     * Reads a barcode through the printer on a runTask worker with the given timeout and shows the
     * text in an info dialog.
     */
    private void readBarcode(final int timeout) {
        runTask(new PrinterRunnable() {
            public void run(ProgressDialog dialog, Printer printer) throws IOException {
                String text = printer.readBarcode(timeout);
                dialog(android.R.drawable.ic_dialog_info, getString(R.string.barcode), text);
            }
        }, R.string.msg_reading_barcode);
    }

    /**
     * Reads an encrypted card block from mEMSR and decodes it by the type held in the top bits of
     * the first byte. Types 0 and 5 go to decryptTrackDataRSA, 2 to decryptAESBlock and 3 to
     * decryptIDTECHBlock; any other type is shown as hex. Decryption errors are ignored, leaving
     * only the text appended before the failure.
     */
    private void readCardEncrypted() {
        runTask(new PrinterRunnable() {
            public void run(ProgressDialog dialog, Printer printer) throws IOException {
                byte[] buffer = mEMSR.readCardData(135);

                StringBuffer textBuffer = new StringBuffer();

                // buffer[0] is sign-extended before the shift: 0x10 gives 2 and 0x2B gives 5, but
                // any byte of 0x80 or above gives a large positive value and falls through to the
                // hex dump.
                int encryptionType = (buffer[0] >>> 3);
                byte[] encryptedData = new byte[buffer.length - 1];
                System.arraycopy(buffer, 1, encryptedData, 0, encryptedData.length);

                if (encryptionType == 0 || encryptionType == 5) {
                    try {
                        String[] result = CryptographyHelper.decryptTrackDataRSA(encryptedData);
                        textBuffer.append("Track2: " + result[0]);
                        textBuffer.append("\n");
                    } catch (Exception e) {
                        // Ignore
                    }
                } else if (encryptionType == 2) {
                    try {
                        String[] result = CryptographyHelper.decryptAESBlock(encryptedData);
                        textBuffer.append("Random data: " + result[0]);
                        textBuffer.append("\n");
                        textBuffer.append("Serial number: " + result[1]);
                        textBuffer.append("\n");
                        if (result[2] != null) {
                            textBuffer.append("Track1: " + result[2]);
                            textBuffer.append("\n");
                        }
                        if (result[3] != null) {
                            textBuffer.append("Track2: " + result[3]);
                            textBuffer.append("\n");
                        }
                        if (result[4] != null) {
                            textBuffer.append("Track3: " + result[4]);
                            textBuffer.append("\n");
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                } else if (encryptionType == 3) {
                    try {
                        String[] result = CryptographyHelper.decryptIDTECHBlock(encryptedData);
                        textBuffer.append("Card type: " + result[0]);
                        textBuffer.append("\n");
                        if (result[1] != null) {
                            textBuffer.append("Track1: " + result[1]);
                            textBuffer.append("\n");
                        }
                        if (result[2] != null) {
                            textBuffer.append("Track2: " + result[2]);
                            textBuffer.append("\n");
                        }
                        if (result[3] != null) {
                            textBuffer.append("Track3: " + result[3]);
                            textBuffer.append("\n");
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                } else {
                    // The dump covers the whole buffer, the type byte included.
                    textBuffer.append("Encrypted block: " + bytesToHex(buffer));
                    textBuffer.append("\n");
                }
                dialog(android.R.drawable.ic_dialog_info, getString(R.string.card_data), textBuffer.toString());
            }
        }, R.string.msg_reading_magstripe);
    }

    /**
     * Reads magnetic tracks through the printer with the limit 15000 and shows the card details
     * and raw tracks; nothing is shown when the read returns null.
     */
    private void readCard() {
        runTask(new PrinterRunnable() {
            public void run(ProgressDialog dialog, Printer printer) throws IOException {
                PrinterInformation pi = printer.getInformation();

                FinancialCard card = null;
                Printer.setDebug(true);
                String[] tracks;
                if(pi.getName().startsWith("")) {
                    tracks = printer.readCard(true, true, false, 15000);
                }else{
                    tracks = printer.readCard(true, true, true, 15000);
                }
                if (tracks != null) {
                    StringBuffer textBuffer = new StringBuffer();
                    // When all three tracks are null, the no-card message is shown instead of
                    // details.
                    if (tracks[0] == null && tracks[1] == null && tracks[2] == null) {
                        textBuffer.append(getString(R.string.no_card_read));
                    } else {
                        // Card details come from the first track when it is present, otherwise
                        // from the second; the third track appears only in the raw listing below.
                        if (tracks[0] != null) {
                            card = new FinancialCard(tracks[0]);
                        } else if (tracks[1] != null) {
                            card = new FinancialCard(tracks[1]);
                        }

                        if (card != null) {
                            textBuffer.append(getString(R.string.card_no) + ": " + card.getNumber());
                            textBuffer.append("\n");
                            textBuffer.append(getString(R.string.holder) + ": " + card.getName());
                            textBuffer.append("\n");
                            textBuffer.append(getString(R.string.exp_date) + ": " + String.format("", card.getExpiryMonth(), card.getExpiryYear()));
                            textBuffer.append("\n");
                        }

                        if (tracks[0] != null) {
                            textBuffer.append("\n");
                            textBuffer.append(tracks[0]);
                        }

                        if (tracks[1] != null) {
                            textBuffer.append("\n");
                            textBuffer.append(tracks[1]);
                        }

                        if (tracks[2] != null) {
                            textBuffer.append("\n");
                            textBuffer.append(tracks[2]);
                        }
                    }
                    dialog(android.R.drawable.ic_dialog_info, getString(R.string.card_data), textBuffer.toString());
                }
            }
        }, R.string.msg_reading_magstripe);
    }

}
