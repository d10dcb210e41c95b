/*
 * Switches the app's resource locale by copying the current configuration, setting its locale and
 * pushing it back into the given Resources: "ca" gives Catalan for Spain, "es" plain Spanish, and
 * any other code English.
 */
package es.eldanix.responde.clases;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LanguageHelper {
  public static void changeLocale(Resources res, String lang) {
    Configuration conf = new Configuration(res.getConfiguration());
    switch (lang) {
      case "ca":
        conf.locale = new Locale("ca", "ES");
        break;
      case "es":
        conf.locale = new Locale("es");
        break;
      default:
        // Any other language falls back to English
        conf.locale = Locale.ENGLISH;
        break;
    }
    res.updateConfiguration(conf, res.getDisplayMetrics());
  }
}
