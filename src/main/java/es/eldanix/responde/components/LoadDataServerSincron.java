/*
 * Runs a blocking catalog sync with the server behind a modal spinner. onPreExecute shows a
 * non-cancelable dialog and keeps the screen on. doInBackground sends each locally stored post ID
 * with its modification time in seconds, as Base64 JSON, by POST to the getUpdates REST route,
 * then hands a JSON object reply to Functions.updateCatalog. onPostExecute closes the dialog and
 * clears the keep-screen-on flag. Any exception in the background work, from no network to a
 * non-200 status, ends as StateUpdate(0, false).
 */
package es.eldanix.responde.components;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import es.eldanix.responde.R;
import es.eldanix.responde.clases.StateUpdate;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoadDataServerSincron extends AsyncTask<Void, Integer, StateUpdate> {

  private ProgressDialog pDialog;
  /**
   * Holds the Activity weakly for the window flag calls; context is the same Activity held
   * strongly for the dialog, strings and resources.
   */
  private WeakReference mWeakRef;
  private Context context;
  private NetworkReceiver mReceiver;

  public LoadDataServerSincron(Activity context, NetworkReceiver receiver) {
    this.context = context;
    mReceiver = receiver;
    mWeakRef = new WeakReference(context);
  }

  @Override
  protected void onPreExecute() {
    try {
      pDialog = new ProgressDialog(context);
      pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      pDialog.setMessage(context.getString(R.string.lang_updating_please_wait));
      pDialog.setCancelable(false);
      pDialog.show();
      ((Activity) mWeakRef.get()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } catch (Exception e1) {
      if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
        Log.e(context.getString(R.string.TAG) + " UdateSincronClients", e1.getMessage());
      }
      // On a setup failure the teardown runs directly; AsyncTask still goes on to run
      // doInBackground afterwards.
      this.onPostExecute(new StateUpdate(0, false));
    }
  }

  @Override
  protected StateUpdate doInBackground(Void... params) {
    // Functions supplies the local keys, the URL building, the form encoding and the catalog
    // update used below.
    Functions remoteDB = new Functions(context, mReceiver);
    StateUpdate resut = new StateUpdate(0, false);
    try {
      URL url;
      HttpURLConnection urlConnection = null;
      // Throws a message error if has not conection
      if (!mReceiver.haveConnection()) {
        throw new Exception(context.getString(R.string.lang_error_conection));
      }
      try {
        //OBTENEMOS LLAVES PRIMARIAS
        JSONArray jsonPK = new JSONArray();
        HashMap<Integer, Date> allPrimaryKeys = remoteDB.getAllPrimaryKeysOfPost();
        JSONObject iterationItem;
        // Each entry becomes an object with "ID" and "post_modified". Dividing getTime() by 1000
        // drops milliseconds, so 12345 ms becomes 12. An entry that fails is logged and skipped
        // rather than aborting the whole list.
        for (Map.Entry<Integer, Date> item : allPrimaryKeys.entrySet()) {
          iterationItem = new JSONObject();
          try {
            iterationItem.put("ID", item.getKey());
            iterationItem.put("post_modified", item.getValue().getTime() / 1000);
            jsonPK.put(iterationItem);
          } catch (JSONException e) {
            Log.e(context.getString(R.string.TAG), " (getMetaItemsJSON): " + e.getMessage());
          }
        }
        // Base64 without padding or line breaks keeps the whole key list as a single form value
        // named version; getBytes() uses the platform default charset.
        String jsonKeysBase64 = Base64.encodeToString(jsonPK.toString().getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("version", jsonKeysBase64);
        //POST BUNDLE WITH MAPPED METAKEY
        ArrayList<String> getParams = new ArrayList<>();
        // getParams is empty, so the URL carries no query arguments and the key list travels only
        // in the POST body.
        url = new URL(remoteDB.conectionREST("/wp-json/appgva/v2", "getUpdates", getParams));
        urlConnection = (HttpURLConnection) url.openConnection();
        // One resource value serves as both the read and the connect timeout, in milliseconds.
        urlConnection.setReadTimeout(context.getResources().getInteger(R.integer.timeOutUpdatingConection));
        urlConnection.setConnectTimeout(context.getResources().getInteger(R.integer.timeOutUpdatingConection));
        urlConnection.setRequestMethod("POST");
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);
        try {
          OutputStream os = urlConnection.getOutputStream();
          BufferedWriter writer = new BufferedWriter(
              new OutputStreamWriter(os, StandardCharsets.UTF_8));
          writer.write(remoteDB.getPostDataString(postDataParams));
          writer.flush();
          writer.close();
          os.close();
        } catch (IOException e) {
          //connection method is wrong or access not allowed
          urlConnection.disconnect();
          // A 401 gets its own message; any other write failure is rethrown with the I/O message.
          if (urlConnection.getResponseCode() == 401) {
            throw new Exception("The access to the requested resource was denied; the request may have been made without authorization credentials.");
          } else {
            throw new Exception(e.getMessage());
          }
        }
        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
          StringBuilder result = new StringBuilder();
          // Lines are joined without separators, and JSON accepts the dropped newlines between
          // tokens.
          BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
          String line;
          while ((line = reader.readLine()) != null) {
            result.append(line);
          }
          // nextValue tells an object from an array; the object branch then parses the text again
          // into a fresh JSONObject.
          Object json = new JSONTokener(result.toString()).nextValue();
          if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
            Log.e(context.getString(R.string.TAG), " (RESPONSE): " + json.toString());
          }
          SharedPreferences sharedPref = context.getSharedPreferences(
              context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = sharedPref.edit();
          // showAskUpdate is set to true for any 200 reply, before the shape of the body is
          // checked.
          editor.putBoolean("showAskUpdate", true);
          editor.apply();
          // A reply that is neither an object nor an array leaves resut at its initial
          // StateUpdate(0, false).
          if (json instanceof JSONObject) { //you have an object
            resut = remoteDB.updateCatalog(new JSONObject(result.toString()));
          } else if (json instanceof JSONArray) {
            //Solo se espera un JSONObject como respuesta
            throw new Exception("ERROR UPDATE");
          }
        } else {
          // Known statuses get readable messages; all of them end in the outer catch as a failed
          // StateUpdate.
          int responseCode = urlConnection.getResponseCode();
          if (responseCode == 404) {
            throw new Exception("Requested resource not found");
          } else if (responseCode == 413) {
            throw new Exception("Request Entity Too Large");
          } else if (responseCode == 500) {
            throw new Exception("Something went wrong at server end");
          } else {
            throw new Exception("Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote server is not up and running]: "
                + urlConnection.getResponseCode());
          }
        }
      } catch (Exception e) {
        // Rewrapping keeps only the message; the finally below disconnects on every path.
        throw new Exception(e.getMessage());
      } finally {
        if (urlConnection != null) {
          urlConnection.disconnect();
        }
      }
    } catch (Exception e) {
      if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
        Log.e(context.getString(R.string.TAG) + " (chk-inBack): ", e.getMessage());
      }
      // Overwrites any partial result, so callers see only a zero count and a false state after an
      // error.
      resut = new StateUpdate(0, false);
    }
    return resut;
  }

  @Override
  protected void onPostExecute(StateUpdate resut) {
    // The finally clears the keep-screen-on flag even if dismissing the dialog throws.
    try {
      // Only a dialog that is still showing is dismissed, so a second call after the onPreExecute
      // fallback skips this step.
      if (pDialog != null && pDialog.isShowing()) {
        pDialog.dismiss();
      }
      if (resut != null) {
        if (resut.getState()) {
        }
      }
    } catch (Exception e) {
      if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
        Log.e(context.getString(R.string.TAG) + " UdateSincronParcial: ", e.getMessage());
      }
    } finally {
      ((Activity) mWeakRef.get()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }
}
