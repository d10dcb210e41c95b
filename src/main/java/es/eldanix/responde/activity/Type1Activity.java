/*
 * Shows a list of menu items that hang under the main-menu entry held in the breads map, which
 * arrives from the previous screen as the "bread" extra. onCreate applies the saved language,
 * reads that map and wires an empty adapter with a click listener. onStart then fills the adapter
 * and may scroll to a remembered entry. Tapping an item stores it in the map under TYPE1 and opens
 * WebviewActivity with the map when connected. A quick back press returns to
 * MenuPrincipalActivity, and a long press asks before closing. The connectivity receiver is
 * registered only between onResume and onPause.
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

public class Type1Activity extends AppCompatActivity {

    /**
     * Set on the first key-down of back and cleared by a long press, so the key-up goes back only
     * when no long press happened in between.
     */
    private boolean shortPress = false;
    /**
     * Keyed by string resources (TYPE1, TYPESUBTITLE, TYPEMENUPRINCIPAL); the intent must carry
     * it, since onStart uses it without a null check.
     */
    private HashMap<String, PostItem> breads;

    /**
     * Built in onCreate and asked by haveConnection before the web view is opened.
     */
    private NetworkReceiver mReceiver = null;
    private final IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_type1);

        // The language is read from "langApp" ("es" when nothing is stored) and applied before the
        // text lookups below and in loadDataLocal.
        SharedPreferences sharedPref = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String currentLanguage = sharedPref.getString("langApp", "es");
        LanguageHelper.changeLocale(getResources(), currentLanguage);

        final Functions functions = new Functions(this);

        // If any step here throws, the remaining steps of this block are skipped, so mReceiver or
        // breads can stay unset.
        try {
            TextView backTextView = findViewById(R.id.backTextView);
            backTextView.setText(R.string.lang_volver);

            mReceiver = new NetworkReceiver(this);

            // Unchecked cast of the serialized map passed by the previous activity.
            breads =  (HashMap<String, PostItem>) getIntent().getSerializableExtra("bread");

            //Load logo
            functions.loadImageResource(findViewById(R.id.logoImageView), R.drawable.logo_gva_justicia, false, null);
        } catch (Exception e) {
            // Errors are logged only when the DEVELOPER_MODE resource is true; otherwise they are
            // swallowed.
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(getString(R.string.TAG)+" (onCreate): ", ""+e.getMessage());
        }

        try {
            // The adapter starts empty; loadDataLocal fills it from onStart.
            final ItemsListViewAdapter adapter = new ItemsListViewAdapter(getApplicationContext());

            ListView listView = findViewById(R.id.itemsListView);
            if (listView!=null) listView.setAdapter(adapter);

            // A missing list view throws here and is caught below, leaving no click handling.
            Objects.requireNonNull(listView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Object selectedItem = adapter.getItem(position);

                    // Only PostItem entries react to a tap.
                    if (selectedItem instanceof PostItem) loadDataWebView((PostItem)selectedItem);

                }

            });
        } catch (Exception e) {
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(getString(R.string.TAG)+" (onCreate): ", ""+e.getMessage());
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Drops a selection stored earlier so the map handed on holds only the item chosen during
        // this visit.
        breads.remove(getString(R.string.TYPE1));
        loadDataLocal();

        // A TYPESUBTITLE entry marks the item to scroll to; it is removed afterwards so the scroll
        // happens once.
        if (breads.containsKey(getString(R.string.TYPESUBTITLE))) {
            ListView listView = findViewById(R.id.itemsListView);
            ItemsListViewAdapter adapter = (ItemsListViewAdapter) listView.getAdapter();
            // onStart runs on the UI thread, so the runOnUiThread in loadDataLocal runs at once
            // and the adapter is already filled here; -1 means the item is not listed.
            int posItem = adapter.getPosOfItem(breads.get(getString(R.string.TYPESUBTITLE)));
            if (posItem!=-1) listView.smoothScrollToPosition(posItem);
            breads.remove(getString(R.string.TYPESUBTITLE));
        }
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
            // Without startTracking Android never calls onKeyLongPress for this key.
            event.startTracking();
            // Repeats while the key is held have a count above 0, so they cannot set the flag
            // again after a long press cleared it.
            if (event.getRepeatCount() == 0) shortPress = true;
            return true;
        } else return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: press and release quickly and the flag is still true, so goBack runs; hold
            // until the long press and the flag was cleared, so only the exit dialog shows.
            if (shortPress) goBack(null);
            shortPress = false;
            return true;
        } else return super.onKeyUp(keyCode, event);
    }

    /**
     * Gets the id of the TYPEMENUPRINCIPAL item, loads all post meta once keyed by post id, then
     * keeps the TYPEMENUITEM posts under that parent whose "_menu_item_id" meta matches lang_menu
     * ignoring case.
     */
    private void loadDataLocal() {

        final ArrayList<PostItem> arrItems = new ArrayList<>();

        final Functions functions = new Functions(this);

        try {
            int idMenuPrincipal = -1;
            if (breads.containsKey(getString(R.string.TYPEMENUPRINCIPAL))) idMenuPrincipal = Objects.requireNonNull(breads.get(getString(R.string.TYPEMENUPRINCIPAL))).getId();
            // With no TYPEMENUPRINCIPAL entry the id stays -1 and the list is shown empty.
            if (idMenuPrincipal!=-1) {
                //Posts meta
                SparseArray<HashMap<String, PostMetaItem>> allMetaItems = functions.getAllPostMetaOfPots();
                //Subitems del menú
                for (PostItem item : functions.getAllPotsAppOfParentFromType(new ArrayList<>(Collections.singletonList(getString(R.string.TYPEMENUITEM))), idMenuPrincipal)) {
                    // SparseArray.get returns null for posts without meta, so those posts are left
                    // out.
                    HashMap<String, PostMetaItem> metaItems = allMetaItems.get(item.getId());
                    if (metaItems!=null) {
                        item.setMetaItems(metaItems);
                        PostMetaItem itemLang = metaItems.get("_menu_item_id");
                        if (itemLang!=null && !itemLang.getMetaValue().isEmpty() && itemLang.getMetaValue().equalsIgnoreCase(getString(R.string.lang_menu))) { //Filtrar los subTítulos
                            arrItems.add(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(getString(R.string.TAG) + "(loadDataLocal)", "" + e.getMessage());
            // A failure part way through shows an empty list rather than a partial one.
            arrItems.clear();
        } finally {
            // Runs in every case, so the adapter always gets a list, possibly empty.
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
                        Type1Activity.this.finish();
                    }
                });
        builderPregunta.show();
    }

    /**
     * Starts the main menu without any extras, so the breads map is not handed back.
     */
    public void goBack(View view) {
        breads.remove(getString(R.string.TYPE1));
        Intent intent = new Intent(getBaseContext(), MenuPrincipalActivity.class);
        startActivity(intent);
        finish();
    }

    private void loadDataWebView(PostItem postItem) {
        // The item is stored before the connection check, so offline it stays in the map until
        // onStart or goBack removes it.
        breads.put(getString(R.string.TYPE1), postItem);
        if (mReceiver.haveConnection()) {
            Intent intent = new Intent(getBaseContext(), WebviewActivity.class);
            // The whole map goes on, so the next screen sees every entry chosen so far, including
            // the main-menu one.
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
}
