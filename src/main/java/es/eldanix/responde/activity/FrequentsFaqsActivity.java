package es.eldanix.responde.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import es.eldanix.responde.adapter.ItemsListViewImgAdapter;
import es.eldanix.responde.clases.LanguageHelper;
import es.eldanix.responde.clases.PostItem;
import es.eldanix.responde.clases.PostMetaItem;
import es.eldanix.responde.components.Functions;
import es.eldanix.responde.components.LoadDataServerSincron;
import es.eldanix.responde.components.NetworkReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

import static android.net.ConnectivityManager.CONNECTIVITY_ACTION;

/**
 * Clase que gestiona la actividad FrequentsFaqsActivity
 *
 * Muestra las preguntas frecuentes
 *
 */
public class FrequentsFaqsActivity extends AppCompatActivity {

    /**
     * Set only by a first, non-repeated BACK key-down; a long press clears it, so the key-up then
     * knows whether to treat the press as short.
     */
    private boolean shortPress = false;

    private NetworkReceiver mReceiver = null;
    private IntentFilter mIntentFilter = new IntentFilter(CONNECTIVITY_ACTION);

    /**
     * Método onCreate() de la actividad
     * Se aplica el idioma guardado, se prepara la lista y se inicia la carga de datos desde el servidor
     * @param savedInstanceState -
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frequents_faqs);

        // The same preference file that LanguajeActivity writes "langApp" into; "es" is used when
        // nothing has been saved yet.
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // The locale is applied before any text is set below, so the string resources resolve in
        // the chosen language.
        LanguageHelper.changeLocale(getResources(), sharedPref.getString("langApp", "es"));
        final Functions functions = new Functions(this);

        try {
            ((TextView)findViewById(R.id.backTextView)).setText(R.string.lang_volver);
            ((TextView)findViewById(R.id.interesTextView)).setText(R.string.guia_preguntas_frequentes);

            // Built before the list listener and the server load, since goToSearchView and
            // LoadDataServerSincron both use it.
            mReceiver = new NetworkReceiver(this);

            //Cargo la imagen del logo de la guia centralizada
            ImageView logoImageView = findViewById(R.id.logoImageView);
            functions.loadImageResource(logoImageView, R.drawable.logo_gva_justicia,false,null);

            final ItemsListViewImgAdapter adapterListViewFreq = new ItemsListViewImgAdapter(this);

            ListView freqsListView = findViewById(R.id.freqsListView);
            if (freqsListView != null) {
                freqsListView.setAdapter(adapterListViewFreq);

                /* Creamos la escucha de la lista */
                freqsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                        /* Obtiene el item seleccionado como PostItem*/
                        Object object = adapterListViewFreq.getItem(position);

                        // Adapter items that are not PostItem are ignored on click.
                        if (object instanceof PostItem){
                            PostItem postItem = (PostItem) object;

                            // The menu type comes from the "_menu_item_xfn" meta entry that
                            // loadDataLocal attaches; an item without it, or with any other value,
                            // opens nothing.
                            PostMetaItem menuItem = postItem.getMetaItems().get("_menu_item_xfn");
                            if (menuItem != null) {
                                /* Si el típo de menu es una SubTitularView */
                                if (menuItem.getMetaValue().equalsIgnoreCase("SubTitularView")){
                                    goToSubtitularView(postItem);
                                }
                                else if (menuItem.getMetaValue().equalsIgnoreCase("TitularView")){
                                    goToTitularView(postItem);
                                }
                                else if (menuItem.getMetaValue().equalsIgnoreCase("SearchView")){
                                    goToSearchView(postItem);
                                }
                            }
                        }
                    }
                });
            }

            // The server load starts only while "showAskUpdate" is false or missing.
            boolean showFirstUpload = sharedPref.getBoolean("showAskUpdate", false);
            if (!showFirstUpload) {
                //Cargar los datos desde el servidor
                new LoadDataServerSincron(this, mReceiver).execute();
            }

        } catch (Exception e) {
            // Any failure during setup is swallowed and only logged in developer mode, so the
            // screen can stay partly set up.
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(getString(R.string.TAG) + " (onCreate): ", "" + e.getMessage());
            }
        }
    }

    /**
     * Método que se invoca en el evento onStart de la actividad.
     * Se comienzan a cargar las listas
     */
    @Override
    public void onStart() {
        super.onStart();

        // Rebuilds the list from local data every time the activity becomes visible, not only on
        // first creation.
        loadDataLocal();
    }

    /**
     * Método onresume de la actividad
     * Se registra el broadcastReceiver del estado de red
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the pair stays balanced on every resume
        // and pause.
        registerReceiver(mReceiver, mIntentFilter);
        // Refreshes the connection state at once, rather than waiting for the next connectivity
        // broadcast.
        mReceiver.updateConnectionType("onResume");
    }

    /**
     * Método onParause de la actividad
     * se desregistra el broadcast receiver
     */
    protected void onPause() {
        super.onPause();
        // The null check only guards unregistering; onResume registers without one.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * Método que salta cuando se pulsa una tecla de forma prolongada, sirve para redefinir el comportamiento de las mismas
     *
     * @param keyCode   -
     * @param event     -
     * @return boolean  -
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                shortPress = false;
                checkExit();
                return true;
            default:
                return super.onKeyLongPress(keyCode, event);
        }
    }

    /**
     * Método definido para cuando se pulsa una tecla
     *
     * @param keyCode   -
     * @param event     -
     * @return boolean  -
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // startTracking is needed for onKeyLongPress to be delivered for BACK.
                event.startTracking();
                // Auto-repeat events do not set the flag, so only the first key-down counts.
                if (event.getRepeatCount() == 0) {
                    shortPress = true;
                }
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Método definido para cuando se suelta une tecla
     *
     * @param keyCode   -
     * @param event     -
     * @return boolean  -
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // A short BACK goes back to the language screen; a long BACK only asks whether to
                // exit.
                if (shortPress) {
                    goBack(null);
                }
                shortPress = false;
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Método que carga el array contenedor con las entradas en las listas locales
     */
    private void loadDataLocal(){

        // Final so the UI-thread Runnable in the finally block can reach it.
        final ArrayList<PostItem> freqItems = new ArrayList<>();
        Functions functions = new Functions(this);
        ArrayList<String> typesFilter;

        try {
            typesFilter = new ArrayList<>(Collections.singletonList(getString(R.string.TYPEMENUITEM)));

            // Meta entries for all posts, keyed by post id; posts without an entry are skipped.
            SparseArray<HashMap<String, PostMetaItem>> parentMetaItemsMap = functions.getAllPostMetaOfPots();
            // Only top-level posts (parent 0) of the menu-item type are taken.
            for (PostItem postItem : functions.getAllPotsAppOfParentFromType(typesFilter, 0)) {
                HashMap<String, PostMetaItem> childrenMetaItems = parentMetaItemsMap.get(postItem.getId());
                if (childrenMetaItems != null) {
                    postItem.setMetaItems(childrenMetaItems);
                    PostMetaItem metaItem = childrenMetaItems.get("_menu_item_id");
                    // Posts with an empty "_menu_item_id" are dropped before the localized menu
                    // value is compared.
                    if (metaItem != null && !metaItem.getMetaValue().isEmpty()) {
                        /* Si el meta-valor es un menú */
                        if (metaItem.getMetaValue().equalsIgnoreCase(getString(R.string.lang_menu))) {
                            freqItems.add(postItem);
                        }
                    }
                }
            }

        } catch (Exception e) {
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(getString(R.string.TAG) + "(loadDataLocal)", "" + e.getMessage());
            }
            // On any error the list is emptied, so a partial result is never shown.
            freqItems.clear();

        } finally {
            // Runs on success and on error alike, so the adapter always gets a list, possibly
            // empty.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ListView freqsListView = findViewById(R.id.freqsListView);
                    ((ItemsListViewImgAdapter) Objects.requireNonNull(freqsListView).getAdapter()).setArrayObject(freqItems);

                }
            });
        }
    }

    /**
     * Método que muestra una alerta para confirmar la salida de la aplicación
     */
    private void checkExit() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        dialog.setTitle(getString(R.string.lang_dialog_title_exit));
        dialog.setIcon(R.drawable.ic_exit);
        dialog.setMessage(getString(R.string.lang_dialog_text_exit));

        // A null listener for the negative button just closes the dialog.
        dialog.setNegativeButton(this.getString(R.string.lang_no), null);

        dialog.setPositiveButton(this.getString(R.string.lang_yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        dialog.show();
    }

    /**
     * Método que navega atrás
     *
     * @param view  -
     */
    public void goBack(View view) {
        // Opens a new language screen and finishes this one, rather than popping the back stack.
        Intent myIntent = new Intent(getBaseContext(), LanguajeActivity.class);
        startActivity(myIntent);
        finish();
    }

    /**
     * Método que navega hasta la pantalla TitularGuieActivity
     * @param item -
     */
    private void goToTitularView(PostItem item){
        Intent myIntent = new Intent(getBaseContext(), TitularGuieActivity.class);
        HashMap<String, PostItem> bread = new HashMap<>();
        // Every target screen gets the same single-entry "bread" map, keyed by the TYPEFREQ
        // string.
        bread.put(getString(R.string.TYPEFREQ), item);
        myIntent.putExtra("bread", bread);
        startActivity(myIntent);
        // This screen is finished, so BACK from the target does not return here.
        finish();
    }

    /**
     * Método que navega a SubTitularGuieActivity
     * @param item -
     */
    private void goToSubtitularView(PostItem item){
        Intent myIntent = new Intent(getBaseContext(), SubTitularGuieActivity.class);
        HashMap<String, PostItem> bread = new HashMap<>();
        bread.put(getString(R.string.TYPEFREQ), item);
        myIntent.putExtra("bread", bread);
        startActivity(myIntent);
        finish();
    }

    /**
     * Método que navega hasta la pantalla SearchActivity
     * @param item -
     */
    private void goToSearchView(PostItem item){
        //Comprobar conexión para realizar la consulta
        if (mReceiver.haveConnection()) {
            // Search is opened only when a connection is reported; otherwise an error dialog is
            // shown and the user stays here.
            Intent myIntent = new Intent(getBaseContext(), SearchActivity.class);
            HashMap<String, PostItem> bread = new HashMap<>();
            bread.put(getString(R.string.TYPEFREQ), item);
            myIntent.putExtra("bread",bread);
            startActivity(myIntent);
            finish();

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setMessage(R.string.lang_error_conection);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.lang_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
