/*
 * Checks the Catalan top menu across two offline starts. The first start yields 14 entries and
 * four menu titles. After an update adds entry 300 and deletes 200, the next start must show the
 * changed catalog rather than a fresh copy of the bundled one.
 */
package es.eldanix.responde;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.ListView;

import es.eldanix.responde.activity.LanguajeActivity;
import es.eldanix.responde.activity.Type2Activity;
import es.eldanix.responde.components.Functions;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3: a first start copies the bundled catalog; a later start keeps what a sync changed. */
@RunWith(RobolectricTestRunner.class)
public class DefaultCatalogTest {

  @Test
  public void firstStartCopiesBundledCatalogOnce() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Catalog.offline(context);

    Robolectric.buildActivity(LanguajeActivity.class).setup();
    Functions functions = new Functions(context);
    // 14 entries after the first start, counted through getAllPrimaryKeysOfPost.
    assertEquals(14, functions.getAllPrimaryKeysOfPost().size());
    // commit rather than apply, so the language is written before the menu screen reads it.
    context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        .edit().putString("langApp", "ca").commit();
    Type2Activity menu = Robolectric.buildActivity(Type2Activity.class).setup().get();
    assertEquals(List.of("Guia de drets", "Tràmits", "Cercar", "Contacte"),
        Catalog.titles(menu.findViewById(R.id.itemsListView)));

    // Adds entry 300 to menu "3" and deletes 200. The expected list then loses its first title and
    // ends with "Nou".
    functions.updateCatalog(new JSONObject("{\"update\":{" + Catalog.post(300, "Nou", 1900000000, 0, "", "", "3") + "},\"delete\":{\"200\":{\"ID\":200}}}"));
    // Starting the language screen a second time must not copy the bundled catalog over the synced
    // one.
    Robolectric.buildActivity(LanguajeActivity.class).setup();
    menu = Robolectric.buildActivity(Type2Activity.class).setup().get();
    assertEquals(List.of("Tràmits", "Cercar", "Contacte", "Nou"), Catalog.titles(menu.findViewById(R.id.itemsListView)));
  }
}
