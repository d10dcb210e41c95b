package es.eldanix.responde.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import es.eldanix.responde.R;
import es.eldanix.responde.clases.LanguageHelper;
import es.eldanix.responde.components.Functions;
import es.eldanix.responde.components.GVASQLiteHelper;
import es.eldanix.responde.components.LoadDataServerSincron;
import es.eldanix.responde.components.NetworkReceiver;

import static android.net.ConnectivityManager.CONNECTIVITY_ACTION;

/**
 * Clase que gestiona la actividad LanguajeActivity
 *
 * Corresponde con la pantalla que permite la selección del idioma de usuario
 *
 */
public class LanguajeActivity extends AppCompatActivity {

    /**
     * Marks a short BACK press; a long press clears it before key-up.
     */
    private boolean shortPress = false;
    private IntentFilter mIntentFilter = new IntentFilter(CONNECTIVITY_ACTION);
    private NetworkReceiver mReceiver = null;

    /**
     * Método onCreate() de la actividad
     * Se cargan las imágenes, se definen las acciones clic sobre los botones y se inicia la carga asíncrona de datos desde el servidor
     *
     * @param savedInstanceState -
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_languaje);

        // Always starts in Spanish, whatever language was saved before; the saved choice is only
        // written by the buttons.
        LanguageHelper.changeLocale(getResources(), "es");

        final Functions functions = new Functions(this);

        try {

            mReceiver = new NetworkReceiver(this);

            ImageView logoImageView = findViewById(R.id.logoImageView);
            functions.loadImageResource(logoImageView, R.drawable.logo_gva_justicia,false,null);

            ImageView backgroundImageView = findViewById(R.id.backgroundImageView);
            functions.loadImageResource(backgroundImageView, R.drawable.fondo_imagen_carga_app, false,null);

            //Inicializar la bd por defecto, en caso de ser necesario
            GVASQLiteHelper db = new GVASQLiteHelper(this);
            // The default database is prepared and the helper closed before the buttons can lead
            // to another screen.
            db.loadDBDefault();
            db.close();

            //Definir el comportamiento del botón del idioma español
            Button btnES = findViewById(R.id.btnES);
            btnES.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The new locale is applied to the resources right away and also saved as
                    // "langApp", so later screens reload the same choice.
                    LanguageHelper.changeLocale(getResources(), "es");
                    SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("langApp", "es");
                    // apply() writes to disk in the background; the in-memory value is already set
                    // before the next activity reads it.
                    editor.apply();
                    goToNextActivity();
                }
            });

            //Definir el comportamiento del botón del idioma catalán
            Button btnCA = findViewById(R.id.btnCA);
            btnCA.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    LanguageHelper.changeLocale(getResources(), "ca");
                    SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("langApp", "ca");
                    editor.apply();
                    goToNextActivity();
                }
            });

            //Cargar los datos desde el servidor
            new LoadDataServerSincron(this, mReceiver).execute();

        } catch (Exception e) {
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(getString(R.string.TAG) + " (onCreate): ", "" + e.getMessage());
            }
        }
    }

    /**
     * Método onResume() de la actividad
     * se registra el broadcastReceiver para poder acceder al estado de la red
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Must stay paired with the unregister in onPause.
        registerReceiver(mReceiver, mIntentFilter);
        mReceiver.updateConnectionType("onResume");
    }

    protected void onPause() {
        super.onPause();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * Método definido para la pulsación prolongada de una tecla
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
     * Método que salta al pulsar una tecla
     *
     * @param keyCode   -
     * @param event     -
     * @return boolean  -
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Tracking lets a held BACK reach onKeyLongPress.
                event.startTracking();
                if (event.getRepeatCount() == 0) {
                    shortPress = true;
                }
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Método que se define cuando se deja de pulsar un botón
     *
     * @param keyCode   -
     * @param event     -
     * @return boolean  -
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (shortPress) {
                    // On this screen a short BACK also asks for confirmation, the same as a long
                    // press, instead of navigating.
                    checkExit();
                }
                shortPress = false;
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Método que navega a la siguiente actividad Type2Activity
     */
    private void goToNextActivity(){

        Intent myIntent = new Intent(getBaseContext(), Type2Activity.class);
        startActivity(myIntent);
        // Finishing here means BACK from the next screen does not return to this one.
        finish();
    }

    /**
     * Método que muestra una alerta para confirmar si se desea salir de la aplicación
     */
    private void checkExit(){
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        dialog.setTitle(getString(R.string.lang_dialog_title_exit));
        dialog.setIcon(R.drawable.ic_exit);
        dialog.setMessage(getString(R.string.lang_dialog_text_exit));

        dialog.setNegativeButton(this.getString(R.string.lang_no), null);

        dialog.setPositiveButton(this.getString(R.string.lang_yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this activity is finished.
                        finish();
                    }
                });
        dialog.show();
    }
}
