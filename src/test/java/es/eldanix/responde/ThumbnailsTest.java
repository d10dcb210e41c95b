/*
 * Robolectric tests of thumbnail loading against a local HTTP server that serves a stub PNG at
 * /p1.png, a truncated copy at /p3.png, an unlengthed copy at /p4.png and 404 elsewhere. Setup
 * writes a two-post catalog before each test, and teardown stops the server. The tests check that
 * a thumbnail is fetched once and reused from the preview folder, that a recycled row view keeps
 * its new row's image, and that only complete downloads leave a file.
 */
package es.eldanix.responde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import es.eldanix.responde.activity.MenuPrincipalActivity;
import es.eldanix.responde.adapter.ItemsGridViewAdapter;
import es.eldanix.responde.adapter.ItemsListViewImgAdapter;
import es.eldanix.responde.clases.PostItem;
import es.eldanix.responde.components.Functions;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 14: thumbnails are downloaded once into the preview folder and shown; a bad one shows the logo. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailsTest {
  private HttpServer server;
  /**
   * Only /p1.png requests are counted, so two activities that both show row 0 must still leave
   * this at 1.
   */
  private final AtomicInteger thumbnailRequests = new AtomicInteger();

  /**
   * Every handler blocks on this latch; a count of 0 lets responses through at once. It is
   * volatile so server threads see the latch a test swaps in.
   */
  private volatile CountDownLatch release = new CountDownLatch(0);

  @Before
  public void startServer() throws Exception {
    byte[] png = Files.readAllBytes(Paths.get("stubs/images/guia.png"));
    server = Catalog.serve("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      boolean found = path.equals("/p1.png");
      if (found) thumbnailRequests.incrementAndGet();
      try {
        release.await();
      } catch (InterruptedException e) {
        throw new IOException(e);
      }
      // p3: cut off after 10 bytes of the length announced; p4: sent whole, with no length.
      long length = path.equals("/p3.png") ? png.length : path.equals("/p4.png") ? 0 : found ? png.length : -1;
      // In the JDK server, -1 means no body and 0 means a body of unknown length; for example
      // /p2.png gets -1 and so a 404 with no body.
      exchange.sendResponseHeaders(length >= 0 ? 200 : 404, length);
      try (OutputStream out = exchange.getResponseBody()) {
        // For /p3.png only 10 bytes follow the full announced length, so the client sees the
        // stream end early.
        if (length >= 0) out.write(png, 0, path.equals("/p3.png") ? 10 : png.length);
      }
    });
    // The tests expect row 0 (post 1) to get the served thumbnail and row 1 (post 2) to get the
    // logo.
    new Functions(RuntimeEnvironment.getApplication()).updateCatalog(new JSONObject("{\"update\":{"
        + Catalog.post(1, "Con imagen", 0, "Type1") + "," + Catalog.post(2, "Sin imagen", 0, "Type2") + "}}"));
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  /**
   * Polls up to 100 times, 50 ms apart, idling the main looper each round so posted UI updates run
   * before the final assert.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  private static ImageView thumbnail(MenuPrincipalActivity main, int row) {
    return ((ListView) main.findViewById(R.id.menuPrincipalListView)).getChildAt(row).findViewById(R.id.itemImageView);
  }

  private static int width(ImageView view) {
    // Widths tell the images apart and require the drawable to be a BitmapDrawable.
    return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
  }

  @Test
  public void thumbnailIsDownloadedOnceAndShownAndAFailingOneShowsTheLogo() throws Exception {
    // Placeholder of the layout: 64 px wide; the served thumbnail: 48; the logo: 96.
    MenuPrincipalActivity main = Robolectric.buildActivity(MenuPrincipalActivity.class).setup().get();
    File file = new File(new Functions(main).getPathStoreFilesPreviewApp(), "p1.png");
    await(() -> width(thumbnail(main, 0)) == 48 && width(thumbnail(main, 1)) == 96);
    // A matching size shows the whole body was saved.
    assertEquals(Files.size(Paths.get("stubs/images/guia.png")), file.length());

    MenuPrincipalActivity again = Robolectric.buildActivity(MenuPrincipalActivity.class).setup().get();
    await(() -> width(thumbnail(again, 0)) == 48);
    // The second activity loads from the saved file, so no new request is made.
    assertEquals(1, thumbnailRequests.get());
  }

  @Test
  public void aRowViewReusedWhileItsThumbnailDownloadsKeepsTheImageOfItsNewRow() throws Exception {
    // Holds every server response until the countDown below.
    release = new CountDownLatch(1);
    MenuPrincipalActivity main = Robolectric.buildActivity(MenuPrincipalActivity.class).setup().get();
    ListView list = main.findViewById(R.id.menuPrincipalListView);
    // Row 0 waits for its thumbnail; row 1 has none, so it shows the logo at once.
    ArrayList<PostItem> posts = new ArrayList<>(List.of((PostItem) list.getAdapter().getItem(0), new PostItem(7)));
    ItemsGridViewAdapter grid = new ItemsGridViewAdapter(main);
    grid.setArrayObject(posts);
    ItemsListViewImgAdapter rows = new ItemsListViewImgAdapter(main);
    rows.setArrayObject(posts);
    List<ImageView> reused = new ArrayList<>();
    // Each adapter builds a view for position 0, starting its download, then recycles that same
    // view for position 1.
    for (BaseAdapter adapter : List.of(grid, rows)) {
      reused.add(adapter.getView(1, adapter.getView(0, null, list), list).findViewById(R.id.itemImageView));
    }
    // Both recycled views show the logo while the download is still blocked.
    await(() -> width(reused.get(0)) == 96 && width(reused.get(1)) == 96);

    release.countDown();
    await(() -> width(thumbnail(main, 0)) == 48);
    // Extra idling gives a late callback for the old position time to land.
    for (int i = 0; i < 20; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // The finished download for position 0 must not overwrite the recycled view.
    assertEquals(96, width(reused.get(0)));
    assertEquals(96, width(reused.get(1)));
  }

  @Test
  public void aDownloadCutShortLeavesNoFileAndOneWithNoLengthIsKept() throws Exception {
    Functions functions = new Functions(RuntimeEnvironment.getApplication());
    String folder = functions.getPathStoreFilesPreviewApp();
    // A body shorter than its announced length returns 0 and leaves no file.
    assertEquals(0, functions.downloadFile(new URL(Catalog.SITE + "/p3.png"), folder, "p3.png"));
    assertFalse(new File(folder, "p3.png").exists());
    long size = Files.size(Paths.get("stubs/images/guia.png"));
    // Without a length header, the full stub size is returned and kept.
    assertEquals(size, functions.downloadFile(new URL(Catalog.SITE + "/p4.png"), folder, "p4.png"));
    assertEquals(size, new File(folder, "p4.png").length());
  }
}
