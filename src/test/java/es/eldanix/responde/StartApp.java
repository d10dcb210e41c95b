package es.eldanix.responde;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import es.eldanix.responde.components.Functions;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start here (not a test: Surefire runs it only when asked by name, see README).
 * Robolectric is the host: it starts the launcher activity of the manifest, follows each screen
 * that the app opens by itself, and writes a screenshot of each to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // The manifest's launcher activity. If there is none, this is null and the loop never runs.
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // At most 10 screens, so screens that keep opening each other cannot loop forever.
    for (int screen = 1; intent != null && screen <= 10; screen++) {
      Class<? extends Activity> type =
          Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      Activity activity = Robolectric.buildActivity(type, intent).setup().get();
      // Cleared, so the inner loop waits for a newly started intent.
      intent = null;
      // Gives the app's own threads (splash timer, sync, image loader) time to run, up to 6 s.
      for (int i = 0; i < 60 && intent == null; i++) {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // Taken after 11 ticks of 100 ms, about 1.1 s. A screen that moves on sooner gets no
        // screenshot.
        if (i == 10) screenshot(activity, screen);
        intent = shadowOf(activity).getNextStartedActivity();
      }
      System.out.println("screen " + screen + ": " + type.getSimpleName()
          + (intent == null ? "" : " -> " + intent.getComponent().getShortClassName()));
    }
    System.out.println("catalog: " + new Functions(context).getAllPrimaryKeysOfPost().size() + " entries");
  }

  private static void screenshot(Activity activity, int screen) throws Exception {
    View decor = activity.getWindow().getDecorView();
    // The decor needs a non-zero width and height, or createBitmap throws.
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    // target/ must already exist, since FileOutputStream creates no directories.
    String file = "target/screen-" + screen + "-" + activity.getClass().getSimpleName() + ".png";
    try (FileOutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screenshot: " + file);
  }
}
