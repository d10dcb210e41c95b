/*
 * Runs searches against the site in a WebView and decides where clicked links go. The "bread" map
 * from the previous screen carries a TYPESEARCH item. Its title holds the last query and its
 * "_menu_item_url" meta holds a URL. onCreate seeds that item with the empty-search URL, onStart
 * reloads from it, and the query listener and link handler update it. Result lists and
 * "?noloading" pages stay in this WebView; tel: and mailto: links go to Functions; any other link
 * is stored and opened in WebviewActivity. A 20-second watchdog, connectivity checks and error
 * handling fall back to goBack. goBack drops TYPESEARCH and opens Type1Activity or Type2Activity.
 */
package es.eldanix.responde.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import es.eldanix.responde.R;
import es.eldanix.responde.clases.LanguageHelper;
import es.eldanix.responde.clases.PostItem;
import es.eldanix.responde.clases.PostMetaItem;
import es.eldanix.responde.components.Functions;
import es.eldanix.responde.components.NetworkReceiver;

import java.util.HashMap;
import java.util.Objects;

public class SearchActivity extends AppCompatActivity {

    /**
     * Read from the "bread" extra and passed on to whichever screen opens next; its TYPESEARCH
     * entry holds this screen's query and URL.
     */
    private HashMap<String, PostItem> breads;
    /**
     * Spinner shown while a search loads and not cancelable by the user. onPageFinished and
     * onPause dismiss it.
     */
    private ProgressDialog pDialog;
    private boolean shortPress = false;
    /**
     * Registered in onResume and unregistered in onPause. Its haveConnection is also checked
     * directly before each load or hand-off.
     */
    private NetworkReceiver mReceiver = null;
    private IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    /**
     * Cleared by onPageFinished and onPause; the watchdog thread started in onPageStarted goes
     * back, on the UI thread, only if it is still true after 20 seconds and no later page has
     * started since (pageStarts counts them).
     */
    private boolean timeout = true;
    /**
     * Both flags are touched only on the UI thread, in onPageStarted, onPause, onPageFinished and
     * the posted check, so no locking is used.
     */
    private int pageStarts = 0;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        LanguageHelper.changeLocale(getResources(),sharedPref.getString("langApp", "es"));

        final Functions functions = new Functions(SearchActivity.this);
        try {
            TextView backTextView = findViewById(R.id.backTextView);
            backTextView.setText(R.string.lang_volver);

            mReceiver = new NetworkReceiver(SearchActivity.this);

            // A TYPESEARCH item is created only when a bread map arrived without one. It points at
            // url_empty_search, so onStart has a URL to load; an existing entry is left as it is.
            if ((breads = (HashMap<String, PostItem>) getIntent().getSerializableExtra("bread")) != null &&
                    !breads.containsKey(getString(R.string.TYPESEARCH))) {
                PostItem postItem = new PostItem(-1);
                postItem.setMetaItem("_menu_item_url", new PostMetaItem(-1, "_menu_item_url", getString(R.string.url_empty_search)));
                breads.put(getString(R.string.TYPESEARCH), postItem);
            }

            pDialog = new ProgressDialog(SearchActivity.this);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage(getString(R.string.lang_loading));
            pDialog.setCancelable(false);

            functions.loadImageResource(findViewById(R.id.logoImageView), R.drawable.logo_gva_justicia, false, null);

            final WebView webView = findViewById(R.id.contentWebView);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);

            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setAppCachePath(getCacheDir().getPath());
            // Loads skip the cache by default. Without a connection at creation, cached content is
            // used when present, and onReceivedError may narrow this further to cache only.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            if (!mReceiver.haveConnection()) {
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
            webView.setWebViewClient(new myWebClient());

            final SearchView searchView = findViewById(R.id.searchSearchView);
            searchView.setQueryHint(getString(R.string.write_here));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {

                    // When offline nothing is loaded; the dialog's OK button leaves the screen
                    // through goBack.
                    if (mReceiver.haveConnection()) {
                        PostItem postItem = new PostItem(-1);
                        // Reusing the stored item keeps its URL meta next to the new title;
                        // onStart later reruns the search from that title.
                        if (breads != null && breads.containsKey(getString(R.string.TYPESEARCH)))
                            postItem = breads.get(getString(R.string.TYPESEARCH));
                        Objects.requireNonNull(postItem).setTitle(query);
                        breads.put(getString(R.string.TYPESEARCH), postItem);
                        forceSearch(query, false);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this, R.style.AlertDialogTheme);
                        builder.setMessage(R.string.lang_error_conection).setCancelable(true).setPositiveButton
                                (R.string.lang_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        goBack(null);
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    // Returning false lets the SearchView also run its default submit handling
                    // after this listener.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });

        } catch (Exception e) {
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(getString(R.string.TAG) + " (onCreate): ", "" + e.getMessage());

        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A stored title takes priority and reruns the search, also filling the search box.
        // Failing that, the stored URL is loaded directly.
        if (breads.containsKey(getString(R.string.TYPESEARCH))) {
            if (mReceiver.haveConnection()) {
                if (Objects.requireNonNull(breads.get(getString(R.string.TYPESEARCH))).getTitle() != null) {
                    forceSearch(Objects.requireNonNull(breads.get(getString(R.string.TYPESEARCH))).getTitle(), true);
                } else if (Objects.requireNonNull(breads.get(getString(R.string.TYPESEARCH))).getMetaItems().containsKey("_menu_item_url")) {
                    ((WebView) findViewById(R.id.contentWebView)).loadUrl(Objects.requireNonNull(
                            Objects.requireNonNull(breads.get(getString(R.string.TYPESEARCH))).getMetaItems().get("_menu_item_url")).getMetaValue());
                }
            } else {
                // When offline the entry is dropped before the dialog, so the loaded screen does
                // not try to reload it.
                breads.remove(getString(R.string.TYPESEARCH));
                AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this, R.style.AlertDialogTheme);
                builder.setMessage(R.string.lang_error_conection).setCancelable(true).setPositiveButton
                        (R.string.lang_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                goBack(null);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connectivity broadcasts are received only between this call and the unregister in
        // onPause.
        registerReceiver(mReceiver, mIntentFilter);
        mReceiver.updateConnectionType("onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag stops a pending watchdog from going back after the user has left; the
        // next onPageStarted sets it again.
        timeout = false;
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }

        if (pDialog != null)
            pDialog.dismiss();
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        // Same short/long BACK split as onKeyDown and onKeyUp below: a long press clears
        // shortPress and asks whether to exit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            shortPress = false;
            checkExit(); // Checking is user want to close App.
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Tracking lets onKeyLongPress fire; only the first, non-repeated down event marks a
            // short press.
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
                goBack(null); // Back to previous Activity.
            }
            shortPress = false;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public class myWebClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each page start re-arms the flag. The wait runs on a background thread, and the
            // check and goBack run back on the UI thread when the timer fires.
            timeout = true;
            // Each start gets its own number. Example: page A starts, then page B 5 s later. A's
            // check finds 1 ≠ 2 and does nothing. Only B's check, 20 s after B started, can go
            // back, and only if B has not finished.
            final int pageStart = ++pageStarts;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An interrupt is only printed, and the check below then runs early.
                        Thread.sleep(20000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (timeout && pageStart == pageStarts) {
                                goBack(null);
                            }
                        }
                    });
                }
            }).start();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Functions functions = new Functions(SearchActivity.this);

            // Phone and mail links are handed to Functions and the current page is reloaded. The
            // WebView never opens the scheme URL itself, because the method returns true.
            if (url.startsWith("tel:")) {
                functions.callPhone(url);
                view.reload();
            } else if (url.startsWith("mailto:")) {
                MailTo mt = MailTo.parse(url);
                // Only the recipient parsed from the mailto link reaches sendEmail.
                functions.sendEmail("", mt.getTo());
                view.reload();
            }
            // La url contiene ?s= y &lang= que significa que es un listado de resultados de una búsqueda
            // También se carga internamente si contiene ?noloading que significa que debe cargar dentro porque son contenidos de interés
            else if (url.contains("?s=") && url.contains("&lang=") || url.contains("?noloading")) {
                // && binds tighter than ||, so URLs with both "?s=" and "&lang=" stay here, as
                // does any URL containing "?noloading". For example "/?s=abc&lang=es" loads here,
                // while "/page" goes to WebviewActivity.
                view.loadUrl(url);
            } else {
                // Any other link becomes the TYPESEARCH URL, so the trail handed to
                // WebviewActivity carries it.
                PostItem postItem = new PostItem(-1);
                if (breads != null && breads.containsKey(getString(R.string.TYPESEARCH)))
                    postItem = breads.get(getString(R.string.TYPESEARCH));

                postItem.setMetaItem("_menu_item_url", new PostMetaItem(-1, "_menu_item_url", url));
                breads.put(getString(R.string.TYPESEARCH), postItem);
                loadDataWebView();
            }
            // True in every branch: the WebView never follows a clicked link on its own, and pages
            // load only through the explicit loadUrl calls.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Marks the page as done so the pending watchdog will not go back.
            timeout = false;
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            String url = null;
            if (breads.containsKey(getString(R.string.TYPESEARCH)) &&
                    Objects.requireNonNull(breads.get(getString(R.string.TYPESEARCH))).getMetaItems().containsKey("_menu_item_url"))
                url = Objects.requireNonNull(
                        Objects.requireNonNull(breads.get(getString(R.string.TYPESEARCH))).getMetaItems().get("_menu_item_url")).getMetaValue();

            // The page is retried from cache only when loading offline in cache-else-network mode,
            // the failing URL is the stored one, and the error is not a cache miss. Switching to
            // cache-only means a second failure fails this test and falls to the else branch
            // instead of looping.
            if (url != null && view.getSettings().getCacheMode() == WebSettings.LOAD_CACHE_ELSE_NETWORK && url.equals(failingUrl) &&
                    !description.equalsIgnoreCase("net::ERR_CACHE_MISS")) {
                view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
                view.loadUrl(url);
            } else {
                if (getResources().getBoolean(R.bool.DEVELOPER_MODE))
                    Log.e(getString(R.string.TAG) + " (onReceivedError): ", errorCode + " - " + description);

                // Any other error leaves the screen.
                goBack(view);

                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }
    }

    private void loadDataWebView() {
        // With a connection, the whole trail, including the new TYPESEARCH URL, goes to
        // WebviewActivity and this screen finishes. Offline, a dialog is shown and the screen
        // stays.
        if (mReceiver.haveConnection()) {
            Intent actividadSiguiente = new Intent(getBaseContext(), WebviewActivity.class);
            actividadSiguiente.putExtra("bread", breads);
            startActivity(actividadSiguiente);
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this, R.style.AlertDialogTheme);
            builder.setMessage(R.string.lang_error_conection).setCancelable(true).setPositiveButton
                    (R.string.lang_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Only the Yes button finishes the activity; No just closes the dialog.
     */
    private void checkExit() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        alert.setTitle(getString(R.string.lang_dialog_title_exit));
        alert.setIcon(R.drawable.ic_exit);
        alert.setMessage(getString(R.string.lang_dialog_text_exit));

        alert.setNegativeButton(getString(R.string.lang_no), null);
        alert.setPositiveButton(getString(R.string.lang_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alert.show();
    }

    private void forceSearch(String query, boolean setQuery) {
        final WebView webView = findViewById(R.id.contentWebView);
        String urlSearch = getString(R.string.url_empty_search);
        // Used when restoring in onStart: copies the query into the box without submitting it
        // again.
        if (setQuery) {
            final SearchView searchView = findViewById(R.id.searchSearchView);
            searchView.setQuery(query, false);
        }
        // An empty query loads url_empty_search with no spinner. Otherwise the URL is DOMINIO with
        // s and lang parameters, e.g. query "abc" gives DOMINIO?s=abc&lang=<lang_languaje>, and
        // appendQueryParameter encodes the value.
        if (query.length() > 0) {
            if (pDialog != null && !pDialog.isShowing()) {
                pDialog.show();
            }

            Uri.Builder urlBuilder = Uri.parse(getResources().getString(R.string.DOMINIO)).buildUpon();
            urlBuilder.appendQueryParameter("s", query);
            urlBuilder.appendQueryParameter("lang", getString(R.string.lang_languaje));

            urlSearch = urlBuilder.build().toString();
        }
        webView.loadUrl(urlSearch);
    }

    public void goBack(View view) {
        // TYPESEARCH is removed first so the next screen gets no search state. A TYPE1 entry in
        // the trail selects Type1Activity; otherwise Type2Activity opens.
        breads.remove(getString(R.string.TYPESEARCH));
        Intent actividadSiguiente = new Intent(getBaseContext(), Type2Activity.class);
        if (breads.containsKey(getString(R.string.TYPE1)))
            actividadSiguiente = new Intent(getBaseContext(), Type1Activity.class);
        actividadSiguiente.putExtra("bread", breads);
        startActivity(actividadSiguiente);
        finish();
    }
}
