package es.eldanix.responde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import es.eldanix.responde.activity.MenuPrincipalActivity;
import es.eldanix.responde.components.Functions;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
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
  private final AtomicInteger thumbnailRequests = new AtomicInteger();

  @Before
  public void startServer() throws Exception {
    byte[] png = Files.readAllBytes(Paths.get("stubs/images/guia.png"));
    server = Catalog.serve("/", exchange -> {
      boolean found = exchange.getRequestURI().getPath().equals("/p1.png");
      if (found) thumbnailRequests.incrementAndGet();
      exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
      try (OutputStream out = exchange.getResponseBody()) {
        if (found) out.write(png);
      }
    });
    new Functions(RuntimeEnvironment.getApplication()).updateCatalog(new JSONObject("{\"update\":{"
        + Catalog.post(1, "Con imagen", 0, "Type1") + "," + Catalog.post(2, "Sin imagen", 0, "Type2") + "}}"));
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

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
    return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
  }

  @Test
  public void thumbnailIsDownloadedOnceAndShownAndAFailingOneShowsTheLogo() throws Exception {
    // Placeholder of the layout: 64 px wide; the served thumbnail: 48; the logo: 96.
    MenuPrincipalActivity main = Robolectric.buildActivity(MenuPrincipalActivity.class).setup().get();
    File file = new File(new Functions(main).getPathStoreFilesPreviewApp(), "p1.png");
    await(() -> width(thumbnail(main, 0)) == 48 && width(thumbnail(main, 1)) == 96);
    assertEquals(Files.size(Paths.get("stubs/images/guia.png")), file.length());

    MenuPrincipalActivity again = Robolectric.buildActivity(MenuPrincipalActivity.class).setup().get();
    await(() -> width(thumbnail(again, 0)) == 48);
    assertEquals(1, thumbnailRequests.get());
  }
}
