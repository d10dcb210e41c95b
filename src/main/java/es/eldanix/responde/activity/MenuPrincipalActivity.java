/*
 * Shows the main menu as a tappable list and sends the user on to the screen each entry names.
 * onCreate switches the locale from the stored "langApp" preference, sets the labels and logo, and
 * attaches an ItemsListViewImgAdapter with a click handler. onStart then calls loadDataLocal,
 * which fetches the menu-item posts, attaches each post's meta map, keeps those whose
 * "_menu_item_id" matches the lang_menu string, and hands them to that adapter on the UI thread.
 * The back key is split by the shortPress flag: a short press returns to LanguajeActivity and a
 * long press asks whether to close. Every navigation starts the next activity and then finishes
 * this one.
 */
package es.eldanix.responde.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import es.eldanix.responde.adapter.ItemsListViewImgAdapter;
import es.eldanix.responde.clases.LanguageHelper;
import es.eldanix.responde.clases.PostItem;
import es.eldanix.responde.clases.PostMetaItem;
import es.eldanix.responde.components.Functions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MenuPrincipalActivity extends AppCompatActivity {

    /**
     * Set on the first BACK key-down and cleared by a long press, so onKeyUp can tell a short tap
     * (go back) from a long press (exit dialog).
     */
    private boolean shortPress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_principal);

        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Called before any text below is set; "es" is used when no "langApp" preference has been
        // stored yet.
        LanguageHelper.changeLocale(getResources(),sharedPref.getString("langApp", "es"));

        final Functions functions = new Functions(MenuPrincipalActivity.this);
        final ItemsListViewImgAdapter adapter;
        try {

            TextView backTextView = findViewById(R.id.backTextView);
            backTextView.setText(R.string.lang_volver);

            TextView textViewGuia = findViewById(R.id.interesTextView);
            textViewGuia.setText(R.string.guia_preguntas_frequentes);

            functions.loadImageResource(findViewById(R.id.logoImageView), R.drawable.logo_gva_justicia, false, null);

            // No items are passed here; loadDataLocal, run from onStart, supplies them later
            // through setArrayObject on this same adapter.
            adapter = new ItemsListViewImgAdapter(MenuPrincipalActivity.this);
            final ListView listView = findViewById(R.id.menuPrincipalListView);
            if (listView != null) {
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int i, long l) {

                        Object o = adapter.getItem(i);
                        if (o instanceof PostItem) {
                            PostItem postItem = (PostItem) o;
                            // The "_menu_item_xfn" meta picks the target screen, compared ignoring
                            // case. Any value other than "Type1" or "Type2", a missing entry, or a
                            // row that is not a PostItem makes the tap do nothing.
                            PostMetaItem postMetaItem = postItem.getMetaItems().get("_menu_item_xfn");
                            if (postMetaItem != null) {
                                if (postMetaItem.getMetaValue().equalsIgnoreCase("Type1")) {
                                    goToType1(postItem);
                                } else if (postMetaItem.getMetaValue().equalsIgnoreCase("Type2")) {
                                    goToType2(postItem);
                                }
                            }
                        }
                    }
                });
            }

        } catch (Exception e) {
            // Setup errors are only logged, and only in developer mode; the screen then stays
            // open, possibly without the click listener.
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(getString(R.string.TAG) + " (onCreate): ", "" + e.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        loadDataLocal();
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        // This only fires because onKeyDown called startTracking; clearing shortPress here keeps
        // the later key-up from also going back.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            shortPress = false;
            checkExit(); // Checking is user want to close App.
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_BACK){
            // startTracking lets the framework deliver onKeyLongPress. A repeat count of 0 marks
            // the first down event. Returning true consumes BACK so the default back handling
            // never runs.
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
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if (shortPress){
                goBack(null); // Back to previous Activity.
            }
            // Reset after every BACK release so the next press starts fresh.
            shortPress = false;

            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void loadDataLocal(){
        final ArrayList<PostItem> arrayListItemsType1App = new ArrayList<>();
        Functions functions = new Functions(MenuPrincipalActivity.this);
        try {
            // Meta for all posts is fetched once and then looked up by post id inside the loop.
            SparseArray<HashMap<String, PostMetaItem>> allPostMetaItem = functions.getAllPostMetaOfPots();
            ArrayList<String> arrayActualFilter = new ArrayList<>(Collections.singletonList(getString(R.string.TYPEMENUITEM)));
            ArrayList<PostItem> arrayPost = functions.getAllPotsAppOfParentFromType(arrayActualFilter, 0);
            HashMap<String, PostMetaItem> mapMetaPost;
            PostMetaItem typeMenuItem;
            for (PostItem postItem : arrayPost){
                mapMetaPost = allPostMetaItem.get(postItem.getId());
                if (mapMetaPost != null) {
                    postItem.setMetaItems(mapMetaPost);
                    typeMenuItem = mapMetaPost.get("_menu_item_id");
                    // A post is kept only when its "_menu_item_id" meta equals the lang_menu
                    // string, ignoring case. Posts with no meta map are skipped and also get no
                    // meta items set.
                    if (typeMenuItem != null && !typeMenuItem.getMetaValue().isEmpty() &&
                            typeMenuItem.getMetaValue().equalsIgnoreCase(getString(R.string.lang_menu))) {
                        arrayListItemsType1App.add(postItem);
                    }
                }
            }
        } catch (Exception e) {
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(getString(R.string.TAG) + "(loadDataLocal)", "" + e.getMessage());
            // On any failure the list is emptied, so the adapter receives no items rather than a
            // partial set.
            arrayListItemsType1App.clear();
        }
        finally {
            // Running this in finally means the adapter is updated whether loading worked or not.
            // Since onStart already runs on the UI thread, runOnUiThread executes the runnable at
            // once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Relies on onCreate having found the list view and set the adapter on it;
                    // this code never creates a new one.
                    ItemsListViewImgAdapter adapter = (ItemsListViewImgAdapter) ((ListView) findViewById(R.id.menuPrincipalListView)).getAdapter();

                    adapter.setArrayObject(arrayListItemsType1App);

                }
            });
        }
    }
    /**
     * Only the Yes button finishes the activity; No has no listener and just closes the dialog.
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

    /**
     * The View argument is not used; the key handler passes null.
     */
    public void goBack(View view) {
        Intent actividadSiguiente = new Intent(getBaseContext(), LanguajeActivity.class);
        startActivity(actividadSiguiente);
        finish();
    }

    /**
     * Passes the tapped item in a new map under the TYPEMENUPRINCIPAL key as the "bread" extra,
     * then finishes this screen.
     */
    private void goToType1(PostItem postItem) {
        Intent actividadSiguiente = new Intent(getBaseContext(), Type1Activity.class);
        HashMap<String, PostItem> breads = new HashMap<>();
        breads.put(getString(R.string.TYPEMENUPRINCIPAL), postItem);
        actividadSiguiente.putExtra("bread", breads);
        startActivity(actividadSiguiente);
        finish();
    }

    /**
     * Same as goToType1, but opens Type2Activity.
     */
    private void goToType2(PostItem postItem) {
        Intent actividadSiguiente = new Intent(getBaseContext(), Type2Activity.class);
        HashMap<String, PostItem> breads = new HashMap<>();
        breads.put(getString(R.string.TYPEMENUPRINCIPAL), postItem);
        actividadSiguiente.putExtra("bread", breads);
        startActivity(actividadSiguiente);
        finish();
    }
}
