package es.eldanix.responde.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import es.eldanix.responde.R;
import es.eldanix.responde.components.Functions;

/**
 * Clase que gestiona la actividad LoadingActivity
 *
 * Corresponde con la pantalla de bienvenida de la aplicación
 *
 */

public class LoadingActivity extends AppCompatActivity {
    /**
     * Tracks presses only; on this screen BACK never navigates.
     */
    private boolean shortPress = false;

    /**
     * The welcome timer, and the thread that runs it now. Stopping the screen clears the thread, so a
     * timer left over from a rotation or from leaving the app never navigates; a restart runs it again.
     */
    private Runnable welcomeTimer;
    private volatile Thread welcomeThread;

    /**
     * Método oncreate de la actividad
     * Carga las imágenes y se define un timer de 3 segundos durante los cuales se muestra la pantalla de bienvenida
     * tras concluir el timer navega hasta la pantalla Languaje
     * @param savedInstanceState    -
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loading);

        try {

            Functions functions = new Functions(this);

            ImageView logoImageView = findViewById(R.id.logoImageView);
            functions.loadImageResource(logoImageView, R.drawable.logo_gva_justicia_carga, false, null);

            ImageView backgroundImageIV = findViewById(R.id.backgroundImageView);
            functions.loadImageResource(backgroundImageIV, R.drawable.fondo_imagen_carga_app, false, null);

            // Milliseconds: the welcome screen is shown for 3 seconds.
            final int WELCOME_TIMEOUT = 3000;

            // A plain thread is used so the sleep does not block the UI thread.
            welcomeTimer = new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(WELCOME_TIMEOUT);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        // In finally, so navigation still happens if the sleep is interrupted.
                        if (welcomeThread == Thread.currentThread()) goToNextActivity();
                    }
                }
            };
            welcomeThread = new Thread(welcomeTimer);
            welcomeThread.start();

        } catch (Exception e) {
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(getString(R.string.TAG) + " (onCreate): ", "" + e.getMessage());
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        welcomeThread = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        welcomeThread = new Thread(welcomeTimer);
        welcomeThread.start();
    }

    /**
     * Método que salta al mantener pulsado un botón
     * @param keyCode   -
     * @param event     -
     * @return boolean
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                shortPress = false;
                // Consumes a long BACK so the user cannot leave during the welcome delay.
                return true;
            default:
                return super.onKeyLongPress(keyCode, event);
        }
    }

    /**
     * se define el comportamiento a seguir cuando se pulsa un botón
     * @param keyCode   -
     * @param event     -
     * @return boolean
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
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
     * Se define el comportamiento al dejar de pulsar la una tecla
     * @param keyCode   -
     * @param event     -
     * @return boolean
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // BACK is consumed without action; only the timer leaves this screen.
                shortPress = false;
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Método que navega hasta la siguiente actividad, en este caso LanguajeActivity
     */
    private void goToNextActivity(){

        // Always goes on to the language screen, and finishing removes the welcome screen from the
        // back stack.
        Intent myIntent = new Intent(getBaseContext(), LanguajeActivity.class);
        startActivity(myIntent);
        finish();
    }
}
