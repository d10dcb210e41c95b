/*
 * Owns the local SQLite database of posts and their meta rows. onCreate builds the app_post and
 * app_postmeta tables. loadDBDefault runs only when no database file exists yet: it lets the
 * helper create the file, then overwrites it with a prebuilt copy from the assets folder under
 * databases/. The stored context gives access to resources, the database path and assets. Failures
 * are only logged, and only when the DEVELOPER_MODE resource flag is on.
 */
package es.eldanix.responde.components;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import es.eldanix.responde.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GVASQLiteHelper extends SQLiteOpenHelper {
  // Database Version
  private static int DB_VERSION = 1;
  // Database Name
  private static String DB_NAME = "GVAResponde";
  private Context ctx;

  public GVASQLiteHelper(Context c) {
    // The null cursor factory selects the default one. Name and version come from the static
    // fields, so the file opened here is the same one isDataBaseExist checks and copyDataBase
    // writes.
    super(c, DB_NAME, null, DB_VERSION);
    ctx = c;
  }

  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    //No se provee migración del modelo de datos
  }

  @Override
  public void onCreate(SQLiteDatabase sqLiteDatabase) {
    try {
      // If the database handed in is read-only, a writable one is fetched before the tables are
      // created.
      if (sqLiteDatabase.isReadOnly()) {
        sqLiteDatabase = getWritableDatabase();
        if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
          Log.v(ctx.getString(R.string.TAG), "isReadOnly");
        }
      }
      if (sqLiteDatabase != null) {
        if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
          Log.v(ctx.getString(R.string.TAG), "create");
        }

        //CREAR BASE DE DATOS
        // Tablas post
        String sql_table_post = "CREATE TABLE IF NOT EXISTS app_post (" +
            "ID INTEGER (20) NOT NULL, " +
            "post_title TEXT NOT NULL DEFAULT '', " +
            "post_content TEXT NOT NULL DEFAULT '', " +
            "guid VARCHAR(255) NOT NULL  DEFAULT '', " +
            "post_type VARCHAR(20) NOT NULL  DEFAULT 'post', " +
            "menu_order INTEGER (11) DEFAULT 0, " +
            "post_parent INTEGER (20) DEFAULT 0, " +
            "post_modified INTEGER DEFAULT 0, " +
            "PRIMARY KEY (ID)" +
            ");";
        //Tabla relacional de los metakeys
        String sql_table_postmeta = "CREATE TABLE IF NOT EXISTS app_postmeta (" +
            "post_id INTEGER (20) NOT NULL, " +
            "meta_key VARCHAR(255) NOT NULL  DEFAULT '', " +
            "meta_value TEXT NOT NULL DEFAULT '', " +
            "post_type VARCHAR(20) NOT NULL  DEFAULT 'post', " +
            "PRIMARY KEY (post_id, meta_key)" +
            ");";

        // IF NOT EXISTS turns both statements into no-ops on a file that already has the tables.
        // The composite key (post_id, meta_key) allows one value per key per post.
        sqLiteDatabase.execSQL(sql_table_post);
        sqLiteDatabase.execSQL(sql_table_postmeta);

      }
    } catch (Exception e) {
      // Any failure is swallowed, so the database can be left without tables and callers see no
      // exception.
      if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
        Log.e(ctx.getString(R.string.TAG) + " (onCreate): ", "" + e.getMessage());
      }
    }
  }

  public void loadDBDefault() {
    // On first run getWritableDatabase creates the file, which runs onCreate. The file is closed
    // so no connection holds it, and then the asset bytes are written over it.
    if (!isDataBaseExist()) {
      SQLiteDatabase database = getWritableDatabase();
      database.close();
      copyDataBase();
    }
  }

  private boolean isDataBaseExist() {
    // The path comes from the context, where SQLiteOpenHelper stores DB_NAME for this package.
    File dbPathFile = ctx.getDatabasePath(DB_NAME);
    return dbPathFile.exists();
  }

  private void copyDataBase() {
    InputStream in = null;
    OutputStream out = null;
    try {
      in = ctx.getAssets().open("databases/" + DB_NAME);
      // An asset reporting no available bytes skips the copy, leaving the just-created database
      // with its empty tables.
      if (in.available() > 0) {
        // FileOutputStream truncates the existing database file before the copy starts.
        out = new FileOutputStream(ctx.getDatabasePath(DB_NAME));
        byte[] buffer = new byte[1024];
        int numRead;
        // Copies in 1024-byte chunks; the streams are closed on every path below.
        while ((numRead = in.read(buffer)) > 0) {
          out.write(buffer, 0, numRead);
        }
        out.flush();
      }
    } catch (Exception e) {
      if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
        Log.e(ctx.getString(R.string.TAG) + " (onUpgrade): ", "" + e.getMessage());
      }
    } finally {
      // The nested finally closes the input even if closing the output throws; an error from
      // either close is only logged.
      try {
        try {
          if (out != null) out.close();
        } finally {
          if (in != null) in.close();
        }
      } catch (IOException e) {
        if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
          Log.e(ctx.getString(R.string.TAG) + " (onUpgrade): ", "" + e.getMessage());
        }
      }
    }
  }
}
