/*
 * Builds catalog entries as JSON text and loads a fixed set of them through
 * Functions.updateCatalog. It also offers small probes for the tests: a loopback HTTP server on
 * the port that SITE names, a switch that removes the active network, and readers for the titles
 * in a list and for an Intent's "bread" map.
 */
package es.eldanix.responde;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.AdapterView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import es.eldanix.responde.clases.PostItem;
import es.eldanix.responde.components.Functions;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/** Test helper: catalog entries in the server's wire format, and what a screen shows or hands on. */
final class Catalog {
  static final String SITE = "http://localhost:8765";

  /**
   * Strings are concatenated without escaping, so titles and other values must hold no quotes or
   * backslashes. The entry is keyed by its id as a JSON string, and the id doubles as menu_order.
   * Example: id 11 gives url SITE/p11 and image SITE/p11.png.
   */
  static String post(int id, String title, long modified, int parent, String xfn, String target, String menu) {
    return "\"" + id + "\":{\"ID\":" + id + ",\"title\":\"" + title + "\",\"post_type\":\"nav_menu_item\","
        + "\"post_modified\":" + modified + ",\"menu_order\":" + id + ",\"menu_item_parent\":" + parent
        + ",\"url\":\"" + SITE + "/p" + id + "\",\"image\":[\"" + SITE + "/p" + id + ".png\"],"
        + "\"target\":\"" + target + "\",\"xfn\":\"" + xfn + "\",\"idMenu\":\"" + menu + "\"}";
  }

  /**
   * Shorthand with modified 1000, an empty target and menu "2".
   */
  static String post(int id, String title, int parent, String xfn) {
    return post(id, title, 1000, parent, xfn, "", "2");
  }

  /** A Spanish catalog with one top entry of each kind, their children, and one Catalan entry. */
  static void fill(Context context) throws Exception {
    // Fourteen entries in all: every one is in menu "2" except 9, which is in menu "3". Entry 11
    // alone carries target "_blank". Parents 1, 2, 5 and 12 give the children that the grid, list
    // and submenu screens show.
    new Functions(context).updateCatalog(new JSONObject("{\"update\":{"
        + String.join(",", post(1, "Titulares", 0, "TitularView"), post(2, "Subtitulares", 0, "SubTitularView"),
            post(3, "Buscar", 0, "SearchView"), post(4, "Pagina", 0, ""), post(5, "Menu uno", 0, "Type1"),
            post(6, "Menu dos", 0, "Type2"), post(9, "Catala", 1000, 0, "", "", "3"),
            post(11, "Externo", 1000, 1, "", "_blank", "2"), post(12, "Encabezado", 1, ""),
            post(21, "Sub A", 12, ""), post(22, "Sub B", 12, ""), post(23, "Sub C", 12, ""),
            post(31, "Hijo de sub", 2, ""), post(51, "Hijo", 5, ""))
        + "}}"));
  }

  /** Starts a server on loopback at DOMINIO's port, answering PATH with HANDLER. */
  static HttpServer serve(String path, HttpHandler handler) throws IOException {
    // Binding throws IOException if the port is already taken, so each server must be stopped
    // before another test starts one.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
    server.createContext(path, handler);
    server.start();
    return server;
  }

  /** No active network, as the app sees it. */
  static void offline(Context context) {
    // Robolectric's shadow returns null from getActiveNetworkInfo after this, for the rest of the
    // test.
    shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
  }

  static List<String> titles(AdapterView<?> list) {
    List<String> titles = new ArrayList<>();
    // Reads from the adapter rather than from visible rows, so entries scrolled out of view count
    // too. Each item must be a PostItem, or the cast fails.
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      titles.add(((PostItem) list.getAdapter().getItem(i)).getTitle());
    }
    return titles;
  }

  @SuppressWarnings("unchecked")
  static HashMap<String, PostItem> bread(Intent intent) {
    // Unchecked cast: the extra must have been put as a HashMap of PostItem keyed by level name.
    // Returns null when the Intent has no "bread" extra.
    return (HashMap<String, PostItem>) intent.getSerializableExtra("bread");
  }

  private Catalog() {
  }
}
