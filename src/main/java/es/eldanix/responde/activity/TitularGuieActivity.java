/*
 * Shows a grid of menu-item posts under the post chosen at the TYPE1 or TYPE2 level of the
 * breadcrumb map. A tap either opens an external link or moves to the subtitle list. The "bread"
 * map arrives as an intent extra and loses its TYPETITLE key in onStart. goSubtitularView stores
 * the tapped post under that key and passes the map on, and goBack sends it up to the Type1 or
 * Type2 screen. A short back press goes up a level and a long press asks whether to exit.
 */
package es.eldanix.responde.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import es.eldanix.responde.R;
import es.eldanix.responde.adapter.ItemsGridViewAdapter;
import es.eldanix.responde.clases.LanguageHelper;
import es.eldanix.responde.clases.PostItem;
import es.eldanix.responde.clases.PostMetaItem;
import es.eldanix.responde.components.Functions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

public class TitularGuieActivity extends AppCompatActivity {
    /**
     * True only between the first back key-down and its release without a long press.
     */
    private boolean shortPress= false;
    /**
     * Level key to chosen post; shared by the click listener, onStart, goBack and
     * goSubtitularView.
     */
    HashMap<String, PostItem> breads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_titular_guie);
        SharedPreferences sharedPref = this.getSharedPreferences(this.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Applies the language saved under "langApp" (default "es") before the labels below are
        // set from the resources.
        LanguageHelper.changeLocale(this.getResources(), sharedPref.getString("langApp","es"));

        Functions functions = new Functions(this);
        try {
            breads = (HashMap <String,PostItem>) getIntent().getSerializableExtra("bread");
            TextView textBack = findViewById(R.id.backTextView);
            textBack.setText(R.string.lang_volver);

            ImageView footerImageView = findViewById(R.id.logoImageView);
            functions.loadImageResource(footerImageView, R.drawable.logo_gva_justicia,false,null);
        } catch (Exception e) {
            if(getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(this.getString(R.string.TAG) + " (onCreate): ", e.getMessage() + "");
            }
        }

        try {
            // The adapter starts empty; loadDataLocal fills it in onStart.
            final ItemsGridViewAdapter adapter = new ItemsGridViewAdapter(this);
            GridView gridView = findViewById(R.id.guiaGridView);
            if (gridView!=null) {
                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        Object obj = adapter.getItem(position);
                        if (obj instanceof PostItem) {
                            PostItem post = (PostItem) obj;
                            // Items without "_menu_item_target" do nothing on tap. A "_blank"
                            // target, ignoring case, opens "_menu_item_url" with ACTION_VIEW and
                            // this screen stays open, or does nothing if there is no URL. Any
                            // other target opens the subtitle list.
                            if (post.getMetaItems().containsKey("_menu_item_target")) {
                                if (Objects.requireNonNull(post.getMetaItems().get("_menu_item_target")).getMetaValue().equalsIgnoreCase("_blank")) {
                                    if (post.getMetaItems().containsKey("_menu_item_url")){
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse( Objects.requireNonNull(post.getMetaItems().get("_menu_item_url")).getMetaValue()));
                                        TitularGuieActivity.this.startActivity(i);
                                    }
                                } else {
                                    goSubtitularView(post);
                                }
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            if(getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(this.getString(R.string.TAG) + " (onCreate): ", e.getMessage() + "");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A title key left in the map, for instance by the subtitle screen's goBack, is dropped so
        // the map again holds only the levels above this screen; goSubtitularView sets it anew.
        breads.remove(this.getString(R.string.TYPETITLE));
        this.loadDataLocal();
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
            event.startTracking();
            if (event.getRepeatCount()==0){
                shortPress = true;
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (shortPress){
                goBack(null);
            }
            shortPress = false;
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    private void loadDataLocal(){
        final ArrayList<PostItem> titularItems = new ArrayList<>();
        Functions functions = new Functions(this);
        try {
            int parent = -1;
            // TYPE1 wins over TYPE2. With TYPE1 id 7 and TYPE2 id 3 present, parent is 7; with
            // neither present, the grid stays empty.
            if (breads.containsKey(getString(R.string.TYPE1))) {
                parent = Objects.requireNonNull(breads.get(getString(R.string.TYPE1))).getId();
            } else if (breads.containsKey(getString(R.string.TYPE2))) {
                parent = Objects.requireNonNull(breads.get(getString(R.string.TYPE2))).getId();
            }
            if (parent != -1) {
                // Metas are fetched once for all posts; only TYPEMENUITEM children of parent that
                // have metas and whose "_menu_item_id" equals lang_menu, ignoring case, are kept.
                SparseArray<HashMap<String, PostMetaItem>> arrayMetas = functions.getAllPostMetaOfPots();
                ArrayList<PostItem> posts = functions.getAllPotsAppOfParentFromType(new ArrayList<>(Collections.singletonList(this.getString(R.string.TYPEMENUITEM))), parent);
                for (PostItem p : posts) {
                    HashMap<String, PostMetaItem> postMetaItemHashMap = arrayMetas.get(p.getId());
                    if (postMetaItemHashMap!=null) {
                        // The attached metas are what the click listener reads for
                        // "_menu_item_target" and "_menu_item_url".
                        p.setMetaItems(postMetaItemHashMap);
                        PostMetaItem itemLang = postMetaItemHashMap.get("_menu_item_id");
                        if (itemLang != null && !itemLang.getMetaValue().isEmpty()) {
                            if (itemLang.getMetaValue().equalsIgnoreCase(this.getString(R.string.lang_menu))) {
                                titularItems.add(p);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            if(getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(this.getString(R.string.TAG)+ "(loadDataLocal)", "" + e.getMessage());
            }
            // Any error empties the list, so the grid never shows a partial result.
            titularItems.clear();
        } finally {
            // Placed in finally so the grid is always reset, even when empty; old items are
            // cleared before the new list is set.
            this.runOnUiThread(new Runnable() {
                public void run() {
                    GridView grid = findViewById(R.id.guiaGridView);
                    ((ItemsGridViewAdapter) grid.getAdapter()).clearAllObjects();
                    ((ItemsGridViewAdapter) grid.getAdapter()).setArrayObject(titularItems);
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
                TitularGuieActivity.this.finish();
            }
        });

        builder.show();
    }

    public void goBack(View view) {
        breads.remove(this.getString(R.string.TYPETITLE));
        // Goes to Type2Activity unless a TYPE1 key is present, in which case it goes to
        // Type1Activity.
        Intent myIntent = new Intent(this.getBaseContext(), Type2Activity.class);
        if (breads.containsKey(this.getString(R.string.TYPE1))) {
            myIntent = new Intent(this.getBaseContext(), Type1Activity.class);
        }
        myIntent.putExtra("bread", breads);
        startActivity(myIntent);
        finish();
    }

    /**
     * Stores the tapped post under TYPETITLE. The subtitle screen checks that key before TYPE1 and
     * TYPE2, so this post's id becomes its parent.
     */
    public void goSubtitularView(PostItem pt){
        Intent myIntent = new Intent(this.getBaseContext(), SubTitularGuieActivity.class);
        breads.put(this.getString(R.string.TYPETITLE), pt);
        myIntent.putExtra("bread", breads);
        startActivity(myIntent);
        // This screen finishes, so coming back from the subtitle list recreates it through a new
        // intent and onStart.
        finish();
    }
}
