/*
 * Drives the splash and language screens in Robolectric. The splash starts the next screen on its
 * own after a delay, so the tests poll with real sleeps instead of only idling the looper. The
 * checks cover which screen is started, how many times, whether the splash finishes, and the
 * language stored under langApp.
 */
package es.eldanix.responde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import es.eldanix.responde.activity.LanguajeActivity;
import es.eldanix.responde.activity.LoadingActivity;
import es.eldanix.responde.activity.Type2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 and 2: the splash leads to the language screen, which stores the language chosen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void splashOpensLanguageScreenAfterItsDelayAndIgnoresBack() throws Exception {
    ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).setup();
    LoadingActivity splash = controller.get();
    splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    // Back during the splash is ignored, and nothing is started.
    assertNull(shadowOf(splash).getNextStartedActivity());

    Intent next = null;
    // Polls every 100 ms for up to 10 s.
    for (int i = 0; i < 100 && next == null; i++) {
      Thread.sleep(100);
      next = shadowOf(splash).getNextStartedActivity();
    }
    assertEquals(LanguajeActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(splash.isFinishing());
  }

  @Test
  public void splashRotatedAndLeftDuringItsDelayOpensLanguageScreenOnceWhenShownAgain() throws Exception {
    ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).setup();
    // Rotates the splash and then leaves it. While it stays stopped for 3.5 s, it must start
    // nothing.
    controller.recreate().pause().stop();
    Thread.sleep(3500);
    assertNull(shadowOf(controller.get()).getNextStartedActivity());

    // Once shown again, it must start the language screen within 5 s.
    controller.restart().resume();
    Intent next = null;
    for (int i = 0; i < 50 && next == null; i++) {
      Thread.sleep(100);
      next = shadowOf(controller.get()).getNextStartedActivity();
    }
    assertEquals(LanguajeActivity.class.getName(), next.getComponent().getClassName());
    // A further 500 ms with nothing queued shows that no second start follows, for example from
    // the instance lost in rotation.
    Thread.sleep(500);
    assertNull(shadowOf(controller.get()).getNextStartedActivity());
  }

  @Test
  public void languageScreenAsksBeforeExitAndSpanishButtonOpensTopMenu() {
    LanguajeActivity activity = Robolectric.buildActivity(LanguajeActivity.class).setup().get();
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    // Back asks for confirmation before exiting instead of closing at once.
    assertEquals(activity.getString(R.string.lang_dialog_text_exit),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

    activity.findViewById(R.id.btnES).performClick();
    // Runs the posted tasks so the click's work reaches the started Intent and the preference.
    shadowOf(Looper.getMainLooper()).idle();

    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(Type2Activity.class.getName(), next.getComponent().getClassName());
    // The Spanish button stores "es" under langApp.
    assertEquals("es", activity.getSharedPreferences(activity.getString(R.string.preference_file_key),
        Context.MODE_PRIVATE).getString("langApp", null));
  }
}
