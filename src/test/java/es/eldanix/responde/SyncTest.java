/*
 * Runs LoadDataServerSincron against a loopback server that records each request's decoded version
 * field and answers with a chosen body and status. Each sync runs the task, checks its dialog
 * shows while it runs, waits up to 20 s, then checks the dialog has closed. Snapshots of post and
 * meta keys compare the database before and after syncs that must change nothing.
 */
package es.eldanix.responde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import es.eldanix.responde.activity.LanguajeActivity;
import es.eldanix.responde.clases.PostMetaItem;
import es.eldanix.responde.components.Functions;
import es.eldanix.responde.components.LoadDataServerSincron;
import es.eldanix.responde.components.NetworkReceiver;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: the sync posts the local IDs and dates and applies the server's updates and deletes. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
  private HttpServer server;
  /**
   * Decoded version field of each request, in arrival order; the server thread adds to it.
   */
  private final List<String> versions = new ArrayList<>();
  /**
   * volatile because the test thread sets status and answer and the server thread reads them.
   */
  private volatile int status = 200;
  private volatile String answer;
  private Activity activity;

  @Before
  public void startServer() throws Exception {
    server = Catalog.serve("/wp-json/appgva/v2/getUpdates", exchange -> {
      String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      // Takes everything after "version=" to the end of the body, so version must be the last form
      // field. It is URL-decoded and then Base64-decoded back to the JSON the app sent.
      String version = URLDecoder.decode(form.substring(form.indexOf("version=") + 8), "UTF-8");
      versions.add(new String(Base64.decode(version, Base64.DEFAULT), StandardCharsets.UTF_8));
      // answer must be set before the first sync.
      byte[] body = answer.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    // The activity is taken without running its lifecycle; it serves as context and as the owner
    // of the dialog.
    activity = Robolectric.buildActivity(LanguajeActivity.class).get();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private void sync() throws Exception {
    LoadDataServerSincron task = new LoadDataServerSincron(activity, new NetworkReceiver(activity));
    task.execute();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    // Blocks until the background work ends, failing after 20 s. idle then runs onPostExecute on
    // the main looper, where the dialog is closed.
    task.get(20, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
  }

  private String snapshot() {
    Functions functions = new Functions(activity);
    return functions.getAllPrimaryKeysOfPost() + " " + functions.getAllPrimaryKeysOfPostmeta();
  }

  @Test
  public void syncSendsLocalIdsAndAppliesUpdatesAndDeletes() throws Exception {
    answer = "{\"update\":{" + Catalog.post(1, "Uno", 0, "TitularView") + "," + Catalog.post(2, "Dos", 1, "")
        + "},\"delete\":{}}";
    sync();
    // An empty database sends an empty JSON array.
    assertEquals("[]", versions.get(0));
    Functions functions = new Functions(activity);
    HashMap<String, PostMetaItem> metas = functions.getAllPostMetaOfPots().get(1);
    assertEquals("TitularView", metas.get("_menu_item_xfn").getMetaValue());
    // image[0] is stored as _thumbnail_url and idMenu as _menu_item_id.
    assertEquals("http://localhost:8765/p1.png", metas.get("_thumbnail_url").getMetaValue());
    assertEquals("2", metas.get("_menu_item_id").getMetaValue());
    // contains relies on PostMetaItem's equals and hashCode matching a newly built item.
    assertTrue(new HashSet<>(metas.values()).contains(new PostMetaItem(1, "_menu_item_xfn", "TitularView")));
    // Only entry 2 has parent 1.
    assertEquals(1, functions.getAllPotsAppOfParentFromType(
        new ArrayList<>(List.of("nav_menu_item")), 1).size());

    answer = "{\"update\":{" + Catalog.post(2, "Dos nuevo", 2000, 1, "SearchView", "", "2") + "},\"delete\":{\"1\":{\"ID\":1}}}";
    sync();
    JSONArray sent = new JSONArray(versions.get(1));
    // The second request lists both local entries, each with the post_modified of 1000 it was
    // stored with.
    assertEquals(2, sent.length());
    for (int i = 0; i < sent.length(); i++) {
      JSONObject item = sent.getJSONObject(i);
      assertEquals(1000, item.getLong("post_modified"));
      assertTrue(item.getInt("ID") == 1 || item.getInt("ID") == 2);
    }
    // Entry 1 is gone, and 2 now reads modified 2000 as seconds: Date(2000 * 1000 ms).
    assertEquals("{2=" + new java.util.Date(2000_000L) + "}", functions.getAllPrimaryKeysOfPost().toString());
    assertEquals("Dos nuevo", functions.getAllPotsAppOfParentFromType(
        new ArrayList<>(List.of("nav_menu_item")), 1).get(0).getTitle());
    assertEquals("SearchView", functions.getAllPostMetaOfPots().get(2).get("_menu_item_xfn").getMetaValue());
    // Deleting entry 1 also removed its meta rows.
    assertNull(functions.getAllPostMetaOfPots().get(1));
  }

  @Test
  public void offlineOrServerErrorLeavesTheDatabaseAsItWas() throws Exception {
    new Functions(activity).updateCatalog(new JSONObject(
        "{\"update\":{" + Catalog.post(1, "Uno", 0, "") + "}}"));
    String before = snapshot();
    answer = "{\"update\":{" + Catalog.post(5, "Cinco", 3000, 0, "", "", "2") + "},\"delete\":{\"1\":{\"ID\":1}}}";

    ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo online = connectivity.getActiveNetworkInfo();
    // With no active network, the task must not contact the server, so versions stays empty.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    sync();
    assertTrue(versions.isEmpty());
    assertEquals(before, snapshot());

    shadowOf(connectivity).setActiveNetworkInfo(online);
    // With status 500, the request is made, but the answer is not applied even though it holds an
    // update and a delete.
    status = 500;
    sync();
    assertEquals(1, versions.size());
    assertEquals(before, snapshot());
  }
}
