/*
 * Shows the menu-item posts that sit under the post last chosen in the breadcrumb map, and sends a
 * tapped item to a web view or steps back to the parent screen. The "bread" HashMap arrives as an
 * intent extra. In onStart it supplies the parent id and, when present, the item to scroll back
 * to. It is updated and passed on in every intent this screen starts. A network receiver is
 * registered in onResume and unregistered in onPause, so loadDataWebView can check the connection
 * before leaving. A short back press goes to the parent screen and a long press asks whether to
 * exit.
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
import android.widget.ImageView;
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

public class SubTitularGuieActivity extends AppCompatActivity {
    /**
     * Set on the first back key-down and cleared by a long press, so onKeyUp only navigates back
     * after a short press.
     */
    private boolean shortPress = false;
    /**
     * Maps level keys (the TYPE1, TYPE2, TYPETITLE and TYPESUBTITLE strings) to the post chosen at
     * that level; this screen reads it, changes it and hands it to the next screen.
     */
    private HashMap<String, PostItem> breads;
    private NetworkReceiver mReceiver = null;
    /**
     * Matches connectivity-change broadcasts; used when mReceiver is registered in onResume.
     */
    private IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_subtitular_guie);

        SharedPreferences sharedPref = this.getSharedPreferences(this.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Applies the language saved under "langApp", or "es" when none is saved, to the resources
        // before the labels below are set from them.
        LanguageHelper.changeLocale(this.getResources(), sharedPref.getString("langApp","es"));

        Functions functions = new Functions(this);
        try {
            TextView textBack = findViewById(R.id.backTextView);
            textBack.setText(R.string.lang_volver);

            mReceiver = new NetworkReceiver(this);

            // The incoming map is kept and changed in place by onStart, goBack and
            // loadDataWebView.
            breads = (HashMap <String,PostItem>) getIntent().getSerializableExtra("bread");

            ImageView footerImageView = findViewById(R.id.logoImageView);
            functions.loadImageResource(footerImageView, R.drawable.logo_gva_justicia,false,null);
        } catch (Exception e) {
            if(getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(this.getString(R.string.TAG) + " (onCreate): ", e.getMessage() + "");
            }
        }

        try {
            // The adapter starts empty and is filled by loadDataLocal from onStart.
            final ItemsListViewAdapter adapter = new ItemsListViewAdapter(this.getApplicationContext());
            ListView listView = findViewById(R.id.itemsListView);
            if (listView!=null){
                listView.setAdapter(adapter);
            }
            // A missing list view throws here and lands in the catch below, so no click listener
            // is set.
            Objects.requireNonNull(listView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    Object obj = adapter.getItem(position);
                    // Only PostItem entries open the web view; any other adapter object is
                    // ignored.
                    if (obj instanceof PostItem) {
                        loadDataWebView( (PostItem) obj);
                    }
                }
            });
        } catch (Exception e) {
            if(getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(this.getString(R.string.TAG) + " (onCreate): ", e.getMessage() + "");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list is loaded before the lookup below, so getPosOfItem searches the current items.
        this.loadDataLocal();
        // loadDataWebView stores the opened item under TYPESUBTITLE; when an incoming map still
        // carries it, the list scrolls to that item and the key is dropped so it is not applied
        // again.
        if (breads.containsKey(this.getString(R.string.TYPESUBTITLE))) {
            ListView listView = findViewById(R.id.itemsListView);
            int position= ((ItemsListViewAdapter)listView.getAdapter()).getPosOfItem(breads.get(this.getString(R.string.TYPESUBTITLE)));
            // -1 means the item is not in the list, and then no scroll happens.
            if (position !=-1){
                listView.smoothScrollToPosition(position);
            }
            breads.remove(this.getString(R.string.TYPESUBTITLE));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here is paired with unregisterReceiver in onPause, so the receiver is only
        // active while the screen is in front.
        registerReceiver(mReceiver,mIntentFilter);
        mReceiver.updateConnectionType("onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mReceiver!=null){
            unregisterReceiver(mReceiver);
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode==KeyEvent.KEYCODE_BACK){
            shortPress = false;
            this.checkExit();
            return true;
        } else {
            return super.onKeyLongPress(keyCode, event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode==KeyEvent.KEYCODE_BACK){
            // startTracking is what lets the system later call onKeyLongPress for a held back key;
            // only the first down event (repeat count 0) marks a short press.
            event.startTracking();
            if (event.getRepeatCount()==0){
                shortPress = true;
            }
            // Consuming the back key stops the default handling from finishing the activity.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // After a long press shortPress is already false, so releasing the key behind the exit
            // dialog does not also navigate back.
            if (shortPress){
                goBack(null);
            }
            shortPress = false;
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * The parent id comes from the first key present in the order TYPETITLE, TYPE1, TYPE2. For
     * example, with a title post of id 40 and a TYPE1 post of id 7 in the map, parent is 40. Only
     * TYPEMENUITEM posts under that parent whose "_menu_item_id" meta equals lang_menu, ignoring
     * case, are kept.
     */
    private void loadDataLocal(){
        final ArrayList<PostItem> subTitleItems = new ArrayList<>();
        Functions functions = new Functions(this);
        try {
            // When none of the three keys is present, parent stays -1 and the list ends up empty.
            int parent = -1;
            if (breads.containsKey(getString(R.string.TYPETITLE))) {
                parent = Objects.requireNonNull(breads.get(getString(R.string.TYPETITLE))).getId();
            } else if (breads.containsKey(getString(R.string.TYPE1))) {
                parent = Objects.requireNonNull(breads.get(getString(R.string.TYPE1))).getId();
            } else if (breads.containsKey(getString(R.string.TYPE2))) {
                parent = Objects.requireNonNull(breads.get(getString(R.string.TYPE2))).getId();
            }
            if (parent != -1) {
                // All metas are fetched once and looked up by post id inside the loop.
                SparseArray<HashMap<String, PostMetaItem>> arrayMetas = functions.getAllPostMetaOfPots();
                ArrayList<PostItem> posts = functions.getAllPotsAppOfParentFromType(new ArrayList<>(Collections.singletonList(this.getString(R.string.TYPEMENUITEM))), parent);
                for (PostItem p : posts) {
                    HashMap<String, PostMetaItem> postMetaItemHashMap = arrayMetas.get(p.getId());
                    // Posts without metas are skipped. Kept posts get their metas attached so they
                    // travel with the item.
                    if (postMetaItemHashMap!=null) {
                        p.setMetaItems(postMetaItemHashMap);
                        PostMetaItem itemLang = postMetaItemHashMap.get("_menu_item_id");
                        if (itemLang != null && !itemLang.getMetaValue().isEmpty()) {
                            if (itemLang.getMetaValue().equalsIgnoreCase(this.getString(R.string.lang_menu))) {
                                subTitleItems.add(p);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            if(getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(this.getString(R.string.TAG)+ "(loadDataLocal)", "" + e.getMessage());
            }
            // Any error empties the list, so a partial result is never shown.
            subTitleItems.clear();
        } finally {
            // Running in finally means the adapter always receives the list, even when it is
            // empty. Called from onStart on the UI thread, runOnUiThread runs it at once.
            SubTitularGuieActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    ItemsListViewAdapter adapterList = ((ItemsListViewAdapter) ((ListView) SubTitularGuieActivity.this.findViewById(R.id.itemsListView)).getAdapter());
                    adapterList.setArrayObject(subTitleItems);
                }
            });
        }
    }

    /**
     * "No" only closes the dialog; "Yes" finishes this activity.
     */
    private void checkExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(this.getString(R.string.lang_dialog_title_exit));
        builder.setIcon(R.drawable.ic_exit);
        builder.setMessage(this.getString(R.string.lang_dialog_text_exit));
        builder.setNegativeButton(this.getString(R.string.lang_no), null);
        builder.setPositiveButton(this.getString(R.string.lang_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SubTitularGuieActivity.this.finish();
            }
        });

        builder.show();
    }

    /**
     * Drops this level's key, then goes to the parent screen. TYPE1 takes precedence over TYPE2,
     * and the title is checked last and overrides both, as the list is built from it first.
     */
    public void goBack(View view) {
        // The subtitle key is removed first, so the parent screen gets only the levels above this
        // one.
        breads.remove(this.getString(R.string.TYPESUBTITLE));
        Intent myIntent = new Intent(this.getBaseContext(), Type2Activity.class);
        if (breads.containsKey(this.getString(R.string.TYPE1))) {
            myIntent = new Intent(this.getBaseContext(), Type1Activity.class);
        }

        if (breads.containsKey(this.getString(R.string.TYPETITLE))) {
            myIntent = new Intent(this.getBaseContext(), TitularGuieActivity.class);
        }
        // The whole map is passed on so the parent screen can rebuild its list from the keys that
        // remain.
        myIntent.putExtra("bread", breads);
        startActivity(myIntent);
        // Each screen finishes after starting the next, so going back always goes through goBack
        // and a new intent.
        finish();
    }

    /**
     * Without a connection this shows a dismissable error and stays on this screen. With one, it
     * records the tapped item under TYPESUBTITLE and opens the web view with the map.
     */
    private void loadDataWebView(PostItem pt){
        if (mReceiver.haveConnection()){
            Intent myIntent = new Intent(this.getBaseContext(), WebviewActivity.class);
            breads.put(getString(R.string.TYPESUBTITLE), pt);
            myIntent.putExtra("bread", breads);
            this.startActivity(myIntent);
            this.finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setMessage(R.string.lang_error_conection);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.lang_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
