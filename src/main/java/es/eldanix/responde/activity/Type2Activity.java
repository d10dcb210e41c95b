/*
 * Top-level menu screen: lists the menu items passed parent id 0 whose "_menu_item_id" meta
 * matches lang_menu. Each tap is routed by the item's "_menu_item_xfn" meta value to a subtitle,
 * title or search screen, or else to a web view. Unlike Type1Activity, it starts its own empty
 * breads map instead of reading one from the intent. It adds the chosen item under TYPE2 and
 * passes the map on as "bread". A quick back press opens LanguajeActivity and a long press asks
 * before closing. The connectivity receiver is registered only between onResume and onPause.
 */
package es.eldanix.responde.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import es.eldanix.responde.R;
import es.eldanix.responde.adapter.ItemsListViewAdapter;
import es.eldanix.responde.clases.LanguageHelper;
import es.eldanix.responde.clases.PostItem;
import es.eldanix.responde.clases.PostMetaItem;
import es.eldanix.responde.components.Functions;
import es.eldanix.responde.components.NetworkReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

public class Type2Activity extends AppCompatActivity {

    private boolean shortPress = false;
    /**
     * Created empty for each instance and filled only by this screen's navigation methods.
     */
    HashMap<String, PostItem> breads = new HashMap<>();

    private NetworkReceiver mReceiver = null;
    private final IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_type2);

        SharedPreferences sharedPref = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String currentLanguage = sharedPref.getString("langApp", "es");
        LanguageHelper.changeLocale(getResources(), currentLanguage);

        final Functions functions = new Functions(this);

        try {
            TextView backTextView = findViewById(R.id.backTextView);
            backTextView.setText(R.string.lang_volver);

            //Load logo
            functions.loadImageResource(findViewById(R.id.logoImageView), R.drawable.logo_gva_justicia, false, null);

            // Created last in this block, so an exception in an earlier step leaves it null.
            mReceiver = new NetworkReceiver(this);
        } catch (Exception e) {
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(getString(R.string.TAG)+" (onCreate): ", ""+e.getMessage());
        }

        try {
            final ItemsListViewAdapter adapter = new ItemsListViewAdapter(getApplicationContext());

            ListView listView = findViewById(R.id.itemsListView);
            if (listView!=null) listView.setAdapter(adapter);

            Objects.requireNonNull(listView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Object selectedItem = adapter.getItem(position);

                    if (selectedItem instanceof PostItem) {
                        PostItem item = (PostItem)selectedItem;

                        // Every listed item had setMetaItems called in loadDataLocal, because
                        // items without meta are never added; an item lacking "_menu_item_xfn"
                        // does nothing when tapped.
                        PostMetaItem itemMeta = item.getMetaItems().get("_menu_item_xfn");
                        if (itemMeta != null) {
                            // Matching ignores case; any other value, including an empty one,
                            // falls through to the web view.
                            if (itemMeta.getMetaValue().equalsIgnoreCase("SubTitularView")) {
                                goToSubtitularView(item);
                            } else if (itemMeta.getMetaValue().equalsIgnoreCase("TitularView")) {
                                goToTitularView(item);
                            } else if (itemMeta.getMetaValue().equalsIgnoreCase("SearchView")) {
                                goToSearchView(item);
                            } else loadDataWebView(item);
                        }
                    }
                }
            });
        } catch (Exception e) {
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(getString(R.string.TAG)+" (onCreate): ", ""+e.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears a selection kept from an earlier visit, for example after returning from the
        // background, so at most the newly chosen entry is passed on.
        breads.remove(getString(R.string.TYPE2));
        loadDataLocal();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so broadcasts arrive only while the screen is in
        // front.
        registerReceiver(mReceiver, mIntentFilter);
        mReceiver.updateConnectionType("onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mReceiver!=null) this.unregisterReceiver(this.mReceiver);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            shortPress = false;
            checkExit();
            return true;
        } else return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Needed for Android to report a long press of back to onKeyLongPress.
            event.startTracking();
            // Only the first key-down sets the flag; repeats while the key is held cannot set it
            // again once a long press has cleared it.
            if (event.getRepeatCount() == 0) shortPress = true;
            return true;
        } else return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // A short press opens the language screen; after a long press the flag is false and
            // nothing happens on release.
            if (shortPress) goBack(null);
            shortPress = false;
            return true;
        } else return super.onKeyUp(keyCode, event);
    }

    /**
     * Loads all post meta once keyed by post id and fetches the TYPEMENUITEM posts with parent 0.
     * Only posts that have meta and whose "_menu_item_id" equals lang_menu ignoring case are kept.
     */
    private void loadDataLocal() {

        final ArrayList<PostItem> arrItems = new ArrayList<>();

        final Functions functions = new Functions(this);

        try {
            //Posts meta
            SparseArray<HashMap<String, PostMetaItem>> allMetaItems = functions.getAllPostMetaOfPots();
            //Subitems del menú
            for (PostItem item : functions.getAllPotsAppOfParentFromType(new ArrayList<>(Collections.singletonList(getString(R.string.TYPEMENUITEM))), 0)) {
                // SparseArray.get returns null for posts without meta, so those posts are skipped.
                HashMap<String, PostMetaItem> metaItems = allMetaItems.get(item.getId());
                if (metaItems!=null) {
                    item.setMetaItems(metaItems);
                    PostMetaItem itemLang = metaItems.get("_menu_item_id");
                    if (itemLang!=null && !itemLang.getMetaValue().isEmpty() && itemLang.getMetaValue().equalsIgnoreCase(getString(R.string.lang_menu))) { //Filtrar los subTítulos
                        arrItems.add(item);
                    }
                }
            }
        } catch (Exception e) {
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(getString(R.string.TAG) + "(loadDataLocal)", "" + e.getMessage());
            // Any failure shows an empty list rather than a partial one.
            arrItems.clear();
        } finally {
            // In the finally block, so the adapter is always given a list, possibly empty.
            runOnUiThread(new Runnable() {
                public void run() {
                    ListView listView = findViewById(R.id.itemsListView);
                    ItemsListViewAdapter adapter = (ItemsListViewAdapter) listView.getAdapter();
                    adapter.setArrayObject(arrItems);
                }
            });
        }

    }

    /**
     * "Yes" finishes this activity without starting another; "No" only closes the dialog.
     */
    private void checkExit() {
        //Construir pregunta
        AlertDialog.Builder builderPregunta = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builderPregunta.setTitle(getString(R.string.lang_dialog_title_exit));
        builderPregunta.setIcon(R.drawable.ic_exit);
        builderPregunta.setMessage(getString(R.string.lang_dialog_text_exit));
        builderPregunta.setNegativeButton(getString(R.string.lang_no), null);
        builderPregunta.setPositiveButton(getString(R.string.lang_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Type2Activity.this.finish();
                    }
                });
        builderPregunta.show();
    }

    /**
     * The language screen is started without extras, so the map is not carried back.
     */
    public void goBack(View view) {
        breads.remove(getString(R.string.TYPE2));
        Intent intent = new Intent(getBaseContext(), LanguajeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Opens without a connection check, unlike search and the web view.
     */
    private void goToTitularView(PostItem postItem) {
        Intent intent = new Intent(getBaseContext(), TitularGuieActivity.class);
        breads.put(getString(R.string.TYPE2), postItem);
        intent.putExtra("bread", breads);
        startActivity(intent);
        finish();
    }

    /**
     * Like goToTitularView, it stores the item under TYPE2, passes the map and closes this screen,
     * with no connection check.
     */
    private void goToSubtitularView(PostItem postItem) {
        Intent intent = new Intent(getBaseContext(), SubTitularGuieActivity.class);
        breads.put(getString(R.string.TYPE2), postItem);
        intent.putExtra("bread", breads);
        startActivity(intent);
        finish();
    }

    /**
     * Needs a connection; here the item is put in the map only when connected, while
     * loadDataWebView stores it before the check.
     */
    private void goToSearchView(PostItem postItem) {
        if (mReceiver.haveConnection()) {
            Intent intent = new Intent(getBaseContext(), SearchActivity.class);
            breads.put(getString(R.string.TYPE2), postItem);
            intent.putExtra("bread", breads);
            startActivity(intent);
            finish();
        } else {
            AlertDialog.Builder alertBox = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            alertBox.setMessage(R.string.lang_error_conection);
            alertBox.setCancelable(true);
            alertBox.setPositiveButton(R.string.lang_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertBox.create().show();
        }
    }

    private void loadDataWebView(PostItem postItem) {
        // Stored before the check, so offline the entry stays until the next onStart or goBack
        // removes it.
        breads.put(getString(R.string.TYPE2), postItem);
        if (mReceiver.haveConnection()) {
            Intent intent = new Intent(getBaseContext(), WebviewActivity.class);
            intent.putExtra("bread", breads);
            startActivity(intent);
            finish();
        } else {
            // Offline, the user stays on this screen with a dismissable message.
            AlertDialog.Builder alertBox = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            alertBox.setMessage(R.string.lang_error_conection);
            alertBox.setCancelable(true);
            alertBox.setPositiveButton(R.string.lang_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertBox.create().show();
        }
    }
}
