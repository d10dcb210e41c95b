/*
 * Drives each screen as a user would, inside Robolectric. The catalog is loaded before every test,
 * and each screen is built from the Intent the screen before it started. Taps, key events and
 * WebViewClient callbacks are fed in directly. Assertions read the started Intent, its "bread" map
 * of PostItem keyed by level name, the titles in lists and grids, and the last URL a WebView
 * loaded.
 */
package es.eldanix.responde;

import static es.eldanix.responde.Catalog.SITE;
import static es.eldanix.responde.Catalog.bread;
import static es.eldanix.responde.Catalog.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import es.eldanix.responde.activity.FrequentsFaqsActivity;
import es.eldanix.responde.activity.MenuPrincipalActivity;
import es.eldanix.responde.activity.SearchActivity;
import es.eldanix.responde.activity.SubTitularGuieActivity;
import es.eldanix.responde.activity.TitularGuieActivity;
import es.eldanix.responde.activity.Type1Activity;
import es.eldanix.responde.activity.Type2Activity;
import es.eldanix.responde.activity.WebviewActivity;
import es.eldanix.responde.clases.PostItem;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 to 13: each screen, started as the screen before it starts it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  /**
   * Application context, set again before each test.
   */
  private Context context;

  @Before
  public void fillCatalog() throws Exception {
    context = RuntimeEnvironment.getApplication();
    // Loads the fourteen entries of Catalog.fill before each test.
    Catalog.fill(context);
  }

  private static <T extends Activity> T start(Class<T> type, Intent intent) {
    // Fails if the tap led to a different screen than the one about to be built, so a wrong route
    // is caught here rather than later as a missing view.
    assertEquals(type.getName(), intent.getComponent().getClassName());
    // setup runs create, start, postCreate, resume and visible, so the screen has filled its lists
    // by the time it is returned.
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** Taps the row titled so and returns the screen started next. */
  private static Intent tap(Activity activity, int list, String title) {
    AdapterView<?> view = activity.findViewById(list);
    // The position is found by title, and if the title is absent indexOf gives -1. The view passed
    // is null and the id 0, so the click listener can rely only on the position.
    view.performItemClick(null, titles(view).indexOf(title), 0);
    // Takes the Intent off Robolectric's queue, so a second call returns the next one or null. It
    // is null when the tap started nothing.
    return shadowOf(activity).getNextStartedActivity();
  }

  private static String loaded(Activity activity) {
    // Robolectric's shadow records the URL of the last loadUrl call, or null if none was made.
    return shadowOf((WebView) activity.findViewById(R.id.contentWebView)).getLastLoadedUrl();
  }

  @Test
  public void topMenuListsLanguageEntriesAndRoutesEachKind() {
    Type2Activity menu = Robolectric.buildActivity(Type2Activity.class).setup().get();
    // Only the six entries with parent 0 in menu "2" appear, in order. Catala, in menu "3", is
    // left out.
    assertEquals(List.of("Titulares", "Subtitulares", "Buscar", "Pagina", "Menu uno", "Menu dos"),
        titles(menu.findViewById(R.id.itemsListView)));
    assertEquals(TitularGuieActivity.class.getName(), tap(menu, R.id.itemsListView, "Titulares").getComponent().getClassName());
    assertEquals(SubTitularGuieActivity.class.getName(), tap(menu, R.id.itemsListView, "Subtitulares").getComponent().getClassName());
    assertEquals(SearchActivity.class.getName(), tap(menu, R.id.itemsListView, "Buscar").getComponent().getClassName());
    Intent page = tap(menu, R.id.itemsListView, "Pagina");
    assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
    // The page's entry travels under the TYPE2 key, the level it was opened from.
    assertEquals(4, bread(page).get(context.getString(R.string.TYPE2)).getId());

    Catalog.offline(context);
    // Offline, a page row starts nothing and an alert with the connection error message appears
    // instead.
    assertNull(tap(menu, R.id.itemsListView, "Pagina"));
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    assertEquals(context.getString(R.string.lang_error_conection),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test
  public void gridOpensBlankOutsideAndHeadingsInListWhichScrollsBackToPageOpened() {
    Type2Activity menu = Robolectric.buildActivity(Type2Activity.class).setup().get();
    TitularGuieActivity grid = start(TitularGuieActivity.class, tap(menu, R.id.itemsListView, "Titulares"));
    // The grid shows the children of entry 1, namely 11 and 12.
    assertEquals(List.of("Externo", "Encabezado"), titles(grid.findViewById(R.id.guiaGridView)));
    Intent outside = tap(grid, R.id.guiaGridView, "Externo");
    // The "_blank" entry leaves the app through ACTION_VIEW with its own URL as data.
    assertEquals(Intent.ACTION_VIEW, outside.getAction());
    assertEquals(SITE + "/p11", outside.getDataString());

    Intent heading = tap(grid, R.id.guiaGridView, "Encabezado");
    assertEquals(12, bread(heading).get(context.getString(R.string.TYPETITLE)).getId());
    SubTitularGuieActivity list = start(SubTitularGuieActivity.class, heading);
    assertEquals(List.of("Sub A", "Sub B", "Sub C"), titles(list.findViewById(R.id.itemsListView)));

    Intent page = tap(list, R.id.itemsListView, "Sub C");
    assertEquals(23, bread(page).get(context.getString(R.string.TYPESUBTITLE)).getId());
    WebviewActivity web = start(WebviewActivity.class, page);
    assertEquals(SITE + "/p23", loaded(web));
    web.findViewById(R.id.backTextView).performClick();
    list = start(SubTitularGuieActivity.class, shadowOf(web).getNextStartedActivity());
    // Sub C sits at position 2, so the rebuilt list scrolls back to the row whose page was opened.
    assertEquals(2, shadowOf((ListView) list.findViewById(R.id.itemsListView)).getSmoothScrolledPosition());

    // A path that also holds the first-type level still goes back through the list to the grid.
    page = tap(list, R.id.itemsListView, "Sub A");
    // Changes the map inside the Intent before the page screen is built from it.
    bread(page).put(context.getString(R.string.TYPE1), new PostItem(5));
    web = start(WebviewActivity.class, page);
    web.findViewById(R.id.backTextView).performClick();
    list = start(SubTitularGuieActivity.class, shadowOf(web).getNextStartedActivity());
    list.findViewById(R.id.backTextView).performClick();
    assertEquals(TitularGuieActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void pageHandsPhoneMailAndOffSiteLinksOnAndGoesBackWithoutUrlOrOnError() {
    Type2Activity menu = Robolectric.buildActivity(Type2Activity.class).setup().get();
    WebviewActivity web = start(WebviewActivity.class, tap(menu, R.id.itemsListView, "Pagina"));
    assertEquals(SITE + "/p4", loaded(web));
    WebView view = web.findViewById(R.id.contentWebView);

    // After a refusal the call permission is asked for again, with a word on why.
    shadowOf(web.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
    // Called directly, as a tapped tel: link would call it. Without the permission, the screen
    // shows a toast and requests CALL_PHONE.
    shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:012");
    assertEquals(web.getString(R.string.lang_permiso_llamar), ShadowToast.getTextOfLatestToast());
    assertEquals(Manifest.permission.CALL_PHONE, shadowOf(web).getLastRequestedPermission().requestedPermissions[0]);
    // Empties the queue so the next read sees only what the granted call starts.
    shadowOf(web).clearNextStartedActivities();
    shadowOf(web.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    // With the permission granted, the same link starts ACTION_CALL with the number.
    shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:012");
    Intent call = shadowOf(web).getNextStartedActivity();
    assertEquals(Intent.ACTION_CALL, call.getAction());
    assertEquals("tel:012", call.getDataString());

    shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:info@example.org");
    // mailto: goes through a chooser rather than straight to one mail app.
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(web).getNextStartedActivity().getAction());
    shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.org/x");
    // A link off SITE is handed to another app, with its URL as data.
    assertEquals("https://example.org/x", shadowOf(web).getNextStartedActivity().getDataString());
    shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, SITE + "/p9");
    // A link on SITE loads inside the WebView and starts no other screen.
    assertEquals(SITE + "/p9", loaded(web));
    assertNull(shadowOf(web).getNextStartedActivity());

    // A load error on the page sends the user back to the top menu.
    shadowOf(view).getWebViewClient().onReceivedError(view, -2, "net::ERR_CONNECTION_REFUSED", SITE + "/p9");
    assertEquals(Type2Activity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());

    Intent noUrl = tap(menu, R.id.itemsListView, "Pagina");
    // Without the URL meta, the page screen goes back to the top menu as soon as it is built.
    bread(noUrl).get(context.getString(R.string.TYPE2)).getMetaItems().remove("_menu_item_url");
    web = start(WebviewActivity.class, noUrl);
    assertEquals(Type2Activity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void pageAndSearchGoBackOnlyWhenTheirLastPageIsStillLoadingAfterTwentySeconds() throws Exception {
    Type2Activity menu = Robolectric.buildActivity(Type2Activity.class).setup().get();
    Intent search = tap(menu, R.id.itemsListView, "Buscar");
    search.putExtra("bread", new HashMap<>(bread(search)));  // a map of its own, as a parcel would give
    Activity[] screens = {start(WebviewActivity.class, tap(menu, R.id.itemsListView, "Pagina")),
        start(SearchActivity.class, search)};
    for (Activity screen : screens) {
      WebView view = screen.findViewById(R.id.contentWebView);
      // First load starts at 0 s, and a second starts 2 s later. Only the timer of the last load
      // may send the screen back.
      shadowOf(view).getWebViewClient().onPageStarted(view, SITE + "/p4", null);
    }
    Thread.sleep(2000);
    for (Activity screen : screens) {
      WebView view = screen.findViewById(R.id.contentWebView);
      shadowOf(view).getWebViewClient().onPageStarted(view, SITE + "/p9", null);
    }
    // Now at 20.5 s after the first start and 18.5 s after the second, nothing has gone back, so
    // the first load's timer no longer counts.
    Thread.sleep(18500);
    // Runs whatever the main looper has due, so a posted go-back takes effect here if it has been
    // posted.
    shadowOf(Looper.getMainLooper()).idle();
    for (Activity screen : screens) {
      assertNull(shadowOf(screen).getNextStartedActivity());
    }
    // Now 21.5 s after the second start, past its 20 s, so both screens go back to the top menu.
    Thread.sleep(3000);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Type2Activity.class.getName(), shadowOf(screens[0]).getNextStartedActivity().getComponent().getClassName());
    assertEquals(Type2Activity.class.getName(), shadowOf(screens[1]).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void searchLoadsQueryOpensResultsAndRunsQueryAgainOnReturn() {
    Type2Activity menu = Robolectric.buildActivity(Type2Activity.class).setup().get();
    SearchActivity search = start(SearchActivity.class, tap(menu, R.id.itemsListView, "Buscar"));
    // Before any query, the search screen loads the url_empty_search resource.
    assertEquals(context.getString(R.string.url_empty_search), loaded(search));
    ((SearchView) search.findViewById(R.id.searchSearchView)).setQuery("tasas", true);
    // Submitting the query loads SITE?s=<query>&lang=es.
    assertEquals(SITE + "?s=tasas&lang=es", loaded(search));

    WebView view = search.findViewById(R.id.contentWebView);
    // A result link on SITE opens a page screen instead of loading in place.
    shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, SITE + "/p4");
    Intent page = shadowOf(search).getNextStartedActivity();
    // The query travels as the title of the TYPESEARCH item, which lets the search be run again on
    // return.
    assertEquals("tasas", bread(page).get(context.getString(R.string.TYPESEARCH)).getTitle());
    WebviewActivity web = start(WebviewActivity.class, page);
    assertEquals(SITE + "/p4", loaded(web));
    web.findViewById(R.id.backTextView).performClick();
    search = start(SearchActivity.class, shadowOf(web).getNextStartedActivity());
    // Back from the page rebuilds the search screen, and it reloads the same query URL.
    assertEquals(SITE + "?s=tasas&lang=es", loaded(search));
  }

  @Test
  public void mainMenuOpensSubmenuWhosePageComesBackToIt() {
    MenuPrincipalActivity main = Robolectric.buildActivity(MenuPrincipalActivity.class).setup().get();
    assertEquals(Type2Activity.class.getName(), tap(main, R.id.menuPrincipalListView, "Menu dos").getComponent().getClassName());
    Intent submenu = tap(main, R.id.menuPrincipalListView, "Menu uno");
    // Menu uno carries its own entry under TYPEMENUPRINCIPAL, and Type1 lists that entry's
    // children.
    assertEquals(5, bread(submenu).get(context.getString(R.string.TYPEMENUPRINCIPAL)).getId());
    Type1Activity type1 = start(Type1Activity.class, submenu);
    // Entry 5 has one child, 51.
    assertEquals(List.of("Hijo"), titles(type1.findViewById(R.id.itemsListView)));

    WebviewActivity web = start(WebviewActivity.class, tap(type1, R.id.itemsListView, "Hijo"));
    assertEquals(SITE + "/p51", loaded(web));
    web.findViewById(R.id.backTextView).performClick();
    type1 = start(Type1Activity.class, shadowOf(web).getNextStartedActivity());
    assertEquals(List.of("Hijo"), titles(type1.findViewById(R.id.itemsListView)));
    type1.findViewById(R.id.backTextView).performClick();
    // Back from the submenu returns to the main menu rather than to the top menu.
    assertEquals(MenuPrincipalActivity.class.getName(), shadowOf(type1).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void faqOpensGridAndListOfTheEntryTapped() {
    // Offline, so the grid and list must come from the local catalog alone.
    Catalog.offline(context);
    FrequentsFaqsActivity faq = Robolectric.buildActivity(FrequentsFaqsActivity.class).setup().get();
    TitularGuieActivity grid = start(TitularGuieActivity.class, tap(faq, R.id.freqsListView, "Titulares"));
    assertEquals(List.of("Externo", "Encabezado"), titles(grid.findViewById(R.id.guiaGridView)));
    SubTitularGuieActivity list = start(SubTitularGuieActivity.class, tap(faq, R.id.freqsListView, "Subtitulares"));
    // Entry 2 has one child, 31.
    assertEquals(List.of("Hijo de sub"), titles(list.findViewById(R.id.itemsListView)));
  }

  @Test
  public void shortBackFollowsBreadAndLongBackExitsOnYes() {
    Type2Activity menu = Robolectric.buildActivity(Type2Activity.class).setup().get();
    TitularGuieActivity grid = start(TitularGuieActivity.class, tap(menu, R.id.itemsListView, "Titulares"));
    SubTitularGuieActivity list = start(SubTitularGuieActivity.class, tap(grid, R.id.guiaGridView, "Encabezado"));

    Parcel parcel = Parcel.obtain();
    // Writes the Intent to a Parcel and reads it back, so the bread map must survive serialization
    // with its ids intact.
    list.getIntent().writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    assertEquals(12, bread(Intent.CREATOR.createFromParcel(parcel)).get(context.getString(R.string.TYPETITLE)).getId());

    // A short back press: a down and an up with no long-press flag.
    list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    Intent back = shadowOf(list).getNextStartedActivity();
    assertEquals(TitularGuieActivity.class.getName(), back.getComponent().getClassName());
    // Short back rebuilds the grid from the level above, with entry 1 under TYPE2.
    assertEquals(1, bread(back).get(context.getString(R.string.TYPE2)).getId());

    grid = start(TitularGuieActivity.class, back);
    grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    // The second down carries repeat count 1 and FLAG_LONG_PRESS, so the press counts as long.
    grid.dispatchKeyEvent(KeyEvent.changeTimeRepeat(
        new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS), 0, 1));
    grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    // A long press starts no screen. It asks first, and the yes button finishes the grid.
    assertNull(shadowOf(grid).getNextStartedActivity());
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(grid.isFinishing());
  }
}
