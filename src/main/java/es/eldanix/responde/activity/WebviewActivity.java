/*
 * Shows the web page for an entry passed in the "bread" intent extra, taking the "_menu_item_url"
 * of the first typed entry in a fixed order that has one, and returns to a list screen chosen from
 * the same keys. While a page loads, a spinner is shown. Each page start also launches a 20-second
 * watchdog that goes back unless onPageFinished, onPause or the permission result clears the
 * shared timeout flag first. Link taps are routed: tel, mailto and off-domain URLs go to Functions
 * helpers and the current page reloads, while same-domain URLs load in place. A short back press
 * goes back and a long press asks whether to exit.
 */
package es.eldanix.responde.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import es.eldanix.responde.R;
import es.eldanix.responde.clases.LanguageHelper;
import es.eldanix.responde.clases.PostItem;
import es.eldanix.responde.components.Functions;
import es.eldanix.responde.components.NetworkReceiver;

import java.util.HashMap;
import java.util.Objects;

public class WebviewActivity extends AppCompatActivity {

    /**
     * Maps a type key string to its PostItem. It is the source of the page URL and is handed back
     * unchanged by goBack.
     */
    private HashMap<String, PostItem> breads;
    private ProgressDialog pDialog;
    /**
     * Set on the first down event of the back key and cleared by a long press, so onKeyUp goes
     * back only after a short press.
     */
    private boolean shortPress = false;
    private NetworkReceiver mReceiver = null;
    /**
     * Matches connectivity broadcasts for mReceiver, which is registered in onResume and
     * unregistered in onPause.
     */
    private IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    /**
     * Read and written on the UI thread only: cleared by page finish, pause and the permission
     * result, and set again by each page start, whose number pageStarts counts.
     */
    private boolean timeout = true;
    /**
     * Each watchdog captures this count when its page starts, and only the latest may act.
     * Example: page A starts (1) and redirects to B (2); A's thread wakes, sees 1 != 2 and does
     * nothing.
     */
    private int pageStarts = 0;
    /**
     * Holds the full tel: URL of the last tapped call link, so the permission result can dial it
     * again. Until a tel: link is tapped it keeps its initial value.
     */
    private String lastNumberCall = "012";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        // The saved "langApp" value, or "es" when unset, goes to LanguageHelper before any view
        // gets its text.
        SharedPreferences sp = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        LanguageHelper.changeLocale(getResources(), sp.getString("langApp", "es"));
        // Any exception below ends setup without further action and is logged only when
        // DEVELOPER_MODE is true.
        try
        {
            // If the extra is absent, breads is null and the first containsKey call throws into
            // the catch.
            breads = (HashMap)getIntent().getSerializableExtra("bread");

            TextView backTextView = findViewById(R.id.backTextView);
            backTextView.setText(R.string.lang_volver);

            mReceiver = new NetworkReceiver(this);
            pDialog = new ProgressDialog(this);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage(getString(R.string.lang_loading));
            pDialog.setCancelable(false);

            final WebView mywebView = findViewById(R.id.contentWebView);
            mywebView.getSettings().setLoadWithOverviewMode(true);
            mywebView.getSettings().setUseWideViewPort(true);
            mywebView.getSettings().setBuiltInZoomControls(true);
            mywebView.getSettings().setDomStorageEnabled(true);
            mywebView.getSettings().setJavaScriptEnabled(true);
            mywebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            mywebView.getSettings().setBuiltInZoomControls(true);
            mywebView.getSettings().setDisplayZoomControls(false);
            mywebView.getSettings().setAppCacheEnabled(true);
            mywebView.getSettings().setAppCachePath(getCacheDir().getPath());
            // Online pages bypass the cache. Offline the mode becomes cache-else-network, which
            // onReceivedError checks before retrying.
            mywebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            if (!mReceiver.haveConnection()) mywebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

            mywebView.setWebViewClient(new myWebClient());

            if(mReceiver.haveConnection())
            {
                String url = null;
                // Lookup order is TYPESUBTITLE, TYPESEARCH, TYPE1, TYPE2, taking the first entry
                // whose meta items hold "_menu_item_url". Example: if TYPE1 and TYPE2 both have
                // one, TYPE1's URL is loaded. onReceivedError repeats this order so its URL
                // matches the one loaded here.
                if (breads.containsKey(getString(R.string.TYPESUBTITLE))&&Objects.requireNonNull(breads.get(getString(R.string.TYPESUBTITLE))).getMetaItems().containsKey("_menu_item_url")) url = Objects.requireNonNull(Objects.requireNonNull(breads.get(getString(R.string.TYPESUBTITLE))).getMetaItems().get("_menu_item_url")).getMetaValue();
                else if (breads.containsKey(getString(R.string.TYPESEARCH))&&Objects.requireNonNull(breads.get(getString(R.string.TYPESEARCH))).getMetaItems().containsKey("_menu_item_url")) url = Objects.requireNonNull(Objects.requireNonNull(breads.get(getString(R.string.TYPESEARCH))).getMetaItems().get("_menu_item_url")).getMetaValue();
                else if (breads.containsKey(getString(R.string.TYPE1))&&Objects.requireNonNull(breads.get(getString(R.string.TYPE1))).getMetaItems().containsKey("_menu_item_url")) url = Objects.requireNonNull(Objects.requireNonNull(breads.get(getString(R.string.TYPE1))).getMetaItems().get("_menu_item_url")).getMetaValue();
                else if (breads.containsKey(getString(R.string.TYPE2))&&Objects.requireNonNull(breads.get(getString(R.string.TYPE2))).getMetaItems().containsKey("_menu_item_url")) url = Objects.requireNonNull(Objects.requireNonNull(breads.get(getString(R.string.TYPE2))).getMetaItems().get("_menu_item_url")).getMetaValue();

                if (url != null)
                {
                    // The spinner stays up until onPageFinished, onPause or the permission result
                    // dismisses it.
                    if (pDialog != null && !pDialog.isShowing()) {
                        pDialog.show();
                    }
                    mywebView.loadUrl(url);
                }
                else
                {
                    // With no URL there is nothing to show, so control returns to the list screen
                    // at once.
                    goBack(null);
                }
            } else {
                // The OK button dismisses and goes back. The dialog is cancelable, so cancelling
                // it instead closes only the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                builder.setMessage(R.string.lang_error_conection);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.lang_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        goBack(null);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        } catch (Exception e)
        {
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(getString(R.string.TAG) + " (onCreate): ", "" + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on every resume, paired with the unregister in onPause.
        registerReceiver(mReceiver, mIntentFilter);
        mReceiver.updateConnectionType("onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A watchdog that wakes after this sees false and does nothing, unless a new page start
        // sets the flag again.
        timeout = false;

        if (mReceiver != null) unregisterReceiver(mReceiver);
        if (pDialog != null) pDialog.dismiss();
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Consuming the long press and clearing shortPress keeps the following key up from also
        // calling goBack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            shortPress = false;
            checkExit();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // startTracking is what lets onKeyLongPress be delivered. Repeat events (count > 0)
            // leave shortPress as it is.
            event.startTracking();
            if (event.getRepeatCount() == 0) {
                shortPress = true;
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (shortPress) {
                goBack(null);
            }
            shortPress = false;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Clears the watchdog flag and the spinner. Only request code 123 is handled: if the first
        // permission was granted, lastNumberCall is dialed again.
        timeout = false;
        if (pDialog != null && pDialog.isShowing()) pDialog.dismiss();
        switch (requestCode) {
            case 123:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Functions functions = new Functions(this);
                    functions.callPhone(lastNumberCall);
                }
                break;
        }
    }

    /**
     * "No" only closes the dialog. "Yes" finishes this activity without starting another one,
     * unlike goBack.
     */
    private void checkExit() {
        // confirm dialog
        AlertDialog.Builder dialogExit = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        dialogExit.setTitle(getString(R.string.lang_dialog_title_exit));
        dialogExit.setIcon(R.drawable.ic_exit);
        dialogExit.setMessage(getString(R.string.lang_dialog_text_exit));
        dialogExit.setNegativeButton(getString(R.string.lang_no), null);
        dialogExit.setPositiveButton(getString(R.string.lang_yes), new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int id) { finish(); }});
        dialogExit.show();
    }

    public void goBack(View view) {
        // Type2Activity is the default target; the later checks override it, so TYPESEARCH wins
        // over TYPESUBTITLE, and both win over TYPE1, whose URL the lookup also takes last.
        Intent i = new Intent(getBaseContext(), Type2Activity.class);
        if (breads.containsKey(getString(R.string.TYPE1))) i = new Intent(getBaseContext(), Type1Activity.class);
        if (breads.containsKey(getString(R.string.TYPESUBTITLE))) i = new Intent(getBaseContext(), SubTitularGuieActivity.class);
        if (breads.containsKey(getString(R.string.TYPESEARCH))) i = new Intent(getBaseContext(), SearchActivity.class);
        // The same map is passed back so the target screen keeps its context. finish then removes
        // this activity from the back stack.
        i.putExtra("bread", breads);
        startActivity(i);
        finish();
    }

    /**
     * As an inner class it shares timeout, pageStarts, pDialog and breads with the activity, and
     * all its callbacks run on the UI thread.
     */
    public class myWebClient extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // go back if this page, the last started, hasn't finished loading after 20 seconds
            timeout = true;
            final int pageStart = ++pageStarts;
            // The sleep runs off the UI thread, and the check is posted back to the UI thread,
            // where both fields are written. An interrupt only prints the trace, and the check
            // runs early.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(20000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (timeout && pageStart == pageStarts) goBack(null);
                        }
                    });
                }
            }).start();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Functions functions = new Functions(WebviewActivity.this);

            if (url.startsWith("tel:")) {
                lastNumberCall = url;
                functions.callPhone(url);

                view.reload();
                return true;
            } else if (url.startsWith("mailto:")) {
                // MailTo.parse takes the recipient from the mailto URL, and an empty string is
                // passed as the first argument.
                functions.sendEmail("", MailTo.parse(url).getTo());

                view.reload();
                return true;
            } else if (!url.contains(getString(R.string.DOMINIO))) {
                functions.openURL(url);

                view.reload();
                return true;
            } else {
                view.loadUrl(url);

                return true;
            }
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing the flag makes the pending watchdog for this page do nothing.
            timeout = false;
            if (pDialog != null && pDialog.isShowing()) pDialog.dismiss();
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The same lookup order as onCreate, so url equals the page first loaded.
            String url = null;
            if (breads.containsKey(getString(R.string.TYPESUBTITLE))&&Objects.requireNonNull(breads.get(getString(R.string.TYPESUBTITLE))).getMetaItems().containsKey("_menu_item_url")) url = Objects.requireNonNull(Objects.requireNonNull(breads.get(getString(R.string.TYPESUBTITLE))).getMetaItems().get("_menu_item_url")).getMetaValue();
            else if (breads.containsKey(getString(R.string.TYPESEARCH))&&Objects.requireNonNull(breads.get(getString(R.string.TYPESEARCH))).getMetaItems().containsKey("_menu_item_url")) url = Objects.requireNonNull(Objects.requireNonNull(breads.get(getString(R.string.TYPESEARCH))).getMetaItems().get("_menu_item_url")).getMetaValue();
            else if (breads.containsKey(getString(R.string.TYPE1))&&Objects.requireNonNull(breads.get(getString(R.string.TYPE1))).getMetaItems().containsKey("_menu_item_url")) url = Objects.requireNonNull(Objects.requireNonNull(breads.get(getString(R.string.TYPE1))).getMetaItems().get("_menu_item_url")).getMetaValue();
            else if (breads.containsKey(getString(R.string.TYPE2))&&Objects.requireNonNull(breads.get(getString(R.string.TYPE2))).getMetaItems().containsKey("_menu_item_url")) url = Objects.requireNonNull(Objects.requireNonNull(breads.get(getString(R.string.TYPE2))).getMetaItems().get("_menu_item_url")).getMetaValue();

            // A retry happens only in cache-else-network mode, for the start URL, and when the
            // error is not a cache miss. Switching to cache-only makes a second failure skip this
            // branch. Example: first error → cache-only reload; second error → mode no longer
            // matches → goBack.
            if (url != null && view.getSettings().getCacheMode() == WebSettings.LOAD_CACHE_ELSE_NETWORK && url.equals(failingUrl) && !description.equalsIgnoreCase("net::ERR_CACHE_MISS")) {
                view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
                view.loadUrl(url);
            } else {
                if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(getString(R.string.TAG) + " (onReceivedError): ", errorCode+" - "+description);

                // goBack starts the list screen and finishes this activity. The superclass handler
                // still runs afterwards.
                goBack(view);

                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }
    }
}
