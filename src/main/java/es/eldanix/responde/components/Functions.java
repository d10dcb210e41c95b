/*
 * Gathers the app's shared helpers behind one Context: image display through the process-wide
 * Universal Image Loader singleton, file and storage utilities, URL and MIME checks, intents for
 * calls, e-mail and web pages, REST address building, and a local SQLite catalog of posts
 * (app_post) and their meta rows (app_postmeta). Catalog sync runs through updateCatalog, which
 * snapshots existing keys with the getAllPrimaryKeysOf methods, writes newer posts, and removes
 * deleted ones through deleteDataOfTable; getAllPotsAppOfParentFromType and getAllPostMetaOfPots
 * read it back. Each database method opens and closes its own GVASQLiteHelper. Most failures are
 * caught, logged only when DEVELOPER_MODE is true, and turned into a neutral return value.
 */
package es.eldanix.responde.components;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import es.eldanix.responde.R;
import es.eldanix.responde.clases.PostItem;
import es.eldanix.responde.clases.PostMetaItem;
import es.eldanix.responde.clases.StateUpdate;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Functions {

    /**
     * The ImageLoader singleton shared by the whole process; whichever instance first finds it
     * uninitialised also initialises it.
     */
    protected ImageLoader imageLoader;
    private Context ctx;
    private NetworkReceiver mReceiver;
    /**
     * Default display options used whenever a caller passes none. They are built only by the
     * instance that initialises the shared loader; any later instance keeps null here.
     */
    private DisplayImageOptions options = null;

    /**
     * Builds memory-cached options without disk caching or a scale type, unlike the two-argument
     * constructor.
     */
    public Functions(Context ctx){
        imageLoader = ImageLoader.getInstance();
        this.ctx=ctx;
        this.mReceiver = null;
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(this.ctx));
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_photo)
                    .showImageForEmptyUri(R.drawable.ic_dnd_forwardslash)
                    .showImageOnFail(R.drawable.logo_gva_justicia)
                    .cacheInMemory(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .build();
        }
    }

    /**
     * Same as the one-argument constructor, but its options also cache on disc and scale with
     * EXACTLY_STRETCHED; the receiver is only stored.
     */
    public Functions(Context ctx, NetworkReceiver mReceiver){
        imageLoader = ImageLoader.getInstance();
        this.ctx=ctx;
        this.mReceiver = mReceiver;
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(this.ctx));
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_photo)
                    .showImageForEmptyUri(R.drawable.ic_dnd_forwardslash)
                    .showImageOnFail(R.drawable.logo_gva_justicia)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .build();
        }
    }

    public ImageView getImageViewResource(int resourceId){
        ImageView thumbImageView = new ImageView(ctx);

        thumbImageView.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        thumbImageView.setLayoutParams(layoutParams);
        thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbImageView.setPadding(0, 0, 0, 0);  //left, top, right, bottom
        thumbImageView.setBackgroundColor(Color.WHITE);
        if (resourceId != 0) {
            try {
                // displayImage hands the work to the loader and returns at once; the image arrives
                // later, so errors caught here are only those thrown while queuing.
                imageLoader.displayImage("drawable://" + resourceId, thumbImageView, options);
            } catch (Exception e) {
                if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG), e.getMessage());
            }
        }
        return thumbImageView;
    }

    /**
     * loadImageSync blocks the calling thread until the bitmap is decoded; null comes back for a
     * resourceId of 0 or on any thrown error.
     */
    public Bitmap getBitmapResource(int resourceId){
        Bitmap bitmap = null;
        if (resourceId != 0) {
            try {
                bitmap = imageLoader.loadImageSync("drawable://" + resourceId, options);
            } catch (Exception e) {
                if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG)  + " (getBitmapResource): ", e.getMessage());
            }
        }
        return bitmap;
    }

    /**
     * Accepts any URI string the loader understands; an empty string gives null, and a null string
     * throws inside the try and also gives null.
     */
    public Bitmap getBitmapPath(String pathImg){
        Bitmap bitmap = null;
        try {
            if (!pathImg.isEmpty()) {
                bitmap = imageLoader.loadImageSync(pathImg, options);
            }
        } catch (Exception e) {
            if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG)  + " (getBitmapResource): ", e.getMessage());
        }
        return bitmap;
    }

    /**
     * Picks one URI and displays it. With a non-empty destination, an existing file there is
     * shown; otherwise the file name without its extension is looked up as a drawable, and the
     * logo is used if that lookup finds nothing. Example: "ley.png" not on disk leads to a lookup
     * of drawable "ley". A name with no dot makes substring throw, which the catch logs.
     */
    public void loadImagePath(ImageView ImageViewWithResource, String destination, String fileName, Boolean modeThumbs, DisplayImageOptions options){

        try {
            String uri = "";
            if (!destination.isEmpty()) {
                if (!fileExits(destination, fileName)) {
                    // getIdentifier returns 0 when no drawable has that name, which falls to the
                    // logo branch.
                    int resDI = ctx.getResources().getIdentifier(fileName.substring(0, fileName.lastIndexOf('.')), "drawable", ctx.getPackageName());
                    if (resDI > 0) {
                        uri = "drawable://" + resDI;
                    } else {
                        uri = "drawable://" + R.drawable.logo_gva_justicia;
                    }
                } else {
                    // destination is concatenated directly with fileName, so it has to end with a
                    // separator, as the paths from getPathStoreFilesApp do.
                    uri = "file:///" + destination + fileName;
                }
            } else {
                uri = "drawable://" + R.drawable.logo_gva_justicia;
            }

            // Thumbnail mode passes only a target ImageSize taken from resources, so neither the
            // caller's options nor the default options apply there. A null modeThumbs throws on
            // unboxing and is caught.
            if (modeThumbs) {
                ImageSize size = new ImageSize(ctx.getResources().getInteger(R.integer.widthThumbs), ctx.getResources().getInteger(R.integer.heightThumbs));
                imageLoader.displayImage(uri, ImageViewWithResource, size);

            } else {
                if (options == null) options = this.options;
                imageLoader.displayImage(uri, ImageViewWithResource, options);
            }
        } catch (Exception e) {
            if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG)  + " (getBitmapResource): ", e.getMessage());
        }
    }

    /**
     * Returns true as soon as the request is queued without throwing; it says nothing about
     * whether the download or decode later succeeds. A null url returns false without touching the
     * view.
     */
    public boolean loadImageOnline(ImageView ImageViewOnLine, String url, Boolean modeThumbs, DisplayImageOptions options){
        Boolean estado = false;
        if (url!=null){
            try {
                if (modeThumbs){
                    ImageSize size = new ImageSize(ctx.getResources().getInteger(R.integer.widthThumbs), ctx.getResources().getInteger(R.integer.heightThumbs));
                    imageLoader.displayImage(url, ImageViewOnLine, size);

                } else{
                    if (options == null) options = this.options;
                    imageLoader.displayImage(url, ImageViewOnLine, options);
                }
                estado = true;
            } catch (Exception e) {
                if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG)  + " (getBitmapResource): ", e.getMessage());
            }
        }
        return estado;
    }

     /**
      * Shows a drawable by id, falling back to the logo for ids of zero or less; thumbnail mode
      * ignores options, otherwise a null options falls back to the instance default.
      */
     public void loadImageResource(ImageView ImageViewWithResource, int resourceImg, Boolean modeThumbs, DisplayImageOptions options){

        try{
            // The logo is used whenever resourceImg is zero or negative.
            String uri = "drawable://" + R.drawable.logo_gva_justicia;
            if (resourceImg > 0) uri = "drawable://" + resourceImg;

            if (modeThumbs){
                ImageSize size = new ImageSize(ctx.getResources().getInteger(R.integer.widthThumbs), ctx.getResources().getInteger(R.integer.heightThumbs));
                imageLoader.displayImage(uri, ImageViewWithResource, size);
            } else{
                if (options == null) options = this.options;
                imageLoader.displayImage(uri, ImageViewWithResource, options);
            }
        } catch (Exception e) {
            if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG)  + " (getBitmapResource): ", e.getMessage());
        }
    }

    /**
     * Same as the four-argument overload but always uses this instance's default options outside
     * thumbnail mode.
     */
    public void loadImageResource(ImageView ImageViewWithResource, int resourceImg, Boolean modeThumbs){

        try{
            String uri = "drawable://" + R.drawable.logo_gva_justicia;
            if (resourceImg > 0) uri = "drawable://" + resourceImg;

            if (modeThumbs){
                ImageSize size = new ImageSize(ctx.getResources().getInteger(R.integer.widthThumbs), ctx.getResources().getInteger(R.integer.heightThumbs));
                imageLoader.displayImage(uri, ImageViewWithResource, size);

            } else {
                imageLoader.displayImage(uri, ImageViewWithResource, options);
            }
        } catch (Exception e) {
            if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG)  + " (getBitmapResource): ", e.getMessage());
        }
    }

    /**
     * Compresses to JPEG at quality 60, so transparency is lost; Base64.DEFAULT wraps the output
     * with line breaks. A null bitmap throws, as nothing is caught here.
     */
    public String getBase64Bitmap(Bitmap bitmap){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    public String getResourceURL(int RootImg, String extFile){
        String resource = ctx.getResources().getResourceName(RootImg);
        resource = resource.substring(0, resource.indexOf(File.separator));
        resource = resource.substring(resource.indexOf(":")+1);
        return new StringBuilder(128)
                .append("file:///android_res/")
                .append(resource)
                .append(File.separator)
                .append(ctx.getResources().getResourceEntryName(RootImg))
                .append(".")
                .append(extFile)
                .toString();
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only the fully mounted state counts as writable; MEDIA_MOUNTED_READ_ONLY returns false
        // here but true in isExternalStorageReadable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {return true;}
        return false;
    }

    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    /**
     * Deletes depth first, since a directory can only be removed once empty; the first child that
     * fails to delete stops the walk and returns false, leaving the rest in place.
     */
    public boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {return false;}
            }
        }
        return dir.delete();
    }

    /**
     * Returns false for directories and missing paths, as only regular files are deleted.
     */
    public boolean deleteFile(File file) {
        boolean result = false;
        try {
            if (file.isFile()) result = file.delete();
        } catch (Exception e) {
            if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG)  + " (deleteFile): ", e.getMessage());
        }
        return result;
    }

    /**
     * Takes the text between the last separator and the last occurrence of extension. Example:
     * "/a/b/photo.jpg" with "/" and ".jpg" gives indices 4 and 10, so substring(5, 10) is "photo".
     * If extension is absent, lastIndexOf gives -1, substring throws, and "Unknown" is returned.
     */
    public String getFileNameWithoutExtension (String nameFile, String separator, String extension){
        String aux = "Unknown";
        try {
            int positionDot = nameFile.lastIndexOf(extension);
            int pstBar = nameFile.lastIndexOf(separator);

            aux = nameFile.substring(pstBar+1, positionDot);

        } catch (Exception e) {
            if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG), e.getMessage());
        }
        return aux;
    }

    /**
     * Returns -1 if the file already exists, 0 on any failure, otherwise the number of bytes
     * written. The destination directory is created first; a failed download leaves no file.
     */
    public int downloadFile(URL url, String destination, String nameFile) throws IOException {

        // result counts bytes written and doubles as the return value; 0 signals failure to the
        // finally block.
        int result = 0;
        BufferedInputStream inputDownLoad = null;
        FileOutputStream outputStream = null;
        File outputFile = null;
        try {
            // The return value is ignored; if the directory can't be made, the FileOutputStream
            // below throws and the call returns 0.
            createDirIfNotExists(destination);

            // The existence test runs before any connection is made, and outputFile is still null
            // when this early return passes through finally, so an existing file is never deleted.
            if (fileExits(destination, nameFile)) {
                if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG)  + " (downloadFile): ", "el fichero ya existe");
                return -1;
            } else {
                if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG)  + " (downloadFile): ", "el fichero " + nameFile + " NO existe, descargarlo");
            }

            //establish connection with server
            outputFile = new File(destination, nameFile);

            // Any IOException from connecting or reading is caught below and becomes 0.
            URLConnection connection = url.openConnection();
            connection.connect();
            // download the file
            inputDownLoad = new BufferedInputStream(connection.getInputStream());

            //write the file to the memory in chunks
            outputStream = new FileOutputStream(outputFile);

            // Reads in 1024-byte chunks; an empty body leaves result at 0, so a zero-length file
            // is also deleted and reported as failure.
            byte data[] = new byte[1024];
            int count;
            while ((count = inputDownLoad.read(data)) != -1) {
                result = result + count;
                outputStream.write(data, 0, count);
            }

            // The download counts as failed and returns 0 when the bytes read differ from a
            // positive reported content length; an unknown (-1) or zero length isn't checked. Any
            // exception inside the try, including this one, also yields 0.
            int contentLength = connection.getContentLength();
            if (contentLength > 0 && result != contentLength) throw new Exception("ERROR DATA RECEIVED");

        } catch (Exception e) {
            if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG)  + " (downloadFile): ", e.getMessage());
            result = 0;
        } finally {
            //flush the data in memory to the file
            try {
                // The output stream is closed before the input stream in nested finally blocks so
                // the second close still runs if the first throws; errors while closing propagate
                // as IOException rather than being caught.
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            } finally {
                if (inputDownLoad != null) inputDownLoad.close();
                // A partial file would pass for a downloaded one on the next call.
                if (result == 0 && outputFile != null) outputFile.delete();
            }
        }
        return result;
    }

    /**
     * Any exception while building or checking the File gives false, the same as a missing file.
     */
    public Boolean fileExits(String patch, String file){
        Boolean fileExist = false;
        try{
            File fichero = new File(patch, file);
            fileExist = fichero.exists();
        } catch(Exception e) {
            if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG)  + " (fileExits): ", e.getMessage());
        }
        return fileExist;
    }

    /**
     * Returns true if the path already exists, even as a plain file, and otherwise reports whether
     * mkdirs created it.
     */
    public boolean createDirIfNotExists(String path) {
        boolean ret = true;
        File file = new File(path);
        if (!file.exists()) {
            if (!file.mkdirs()) ret = false;
        }

        return ret;
    }

    /**
     * Ends with a separator so callers can append a file name directly.
     */
    public String getPathStoreFilesApp(){
        return ctx.getExternalFilesDir("private") + File.separator + "catalog" + File.separator;
    }

    public String getPathStoreFilesPreviewApp(){
        return ctx.getExternalFilesDir("private") + File.separator + "catalog" + File.separator + "previews" + File.separator;
    }

    public String getActLanguaje(){
        return ctx.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Builds a form-encoded body, UTF-8 encoding keys and values and joining pairs with "&".
     * Example: {a="x y"} gives "a=x+y". Pair order follows HashMap iteration, and a null value
     * makes URLEncoder throw to the caller.
     */
    public String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    public boolean containValidURL(String inText){
        boolean result = false;

        try{
            result = URLUtil.isValidUrl(inText);
        }catch (Exception e){
            if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG), "(containValidURL): " + e.getMessage());
        }
        return result;
    }

    /**
     * Treats a URL as an image when the MIME type guessed from its extension starts with "image/".
     * Example: a path ending in "a.PNG" is lowercased to "png" and maps to "image/png". An
     * unmapped extension gives a null type, which throws and is caught as false.
     */
    public boolean containValidURLIMG(String inText){
        boolean result = false;

        try{
            if (containValidURL(inText)) {
                String mimeType = getMimeType(Uri.parse(inText));
                result = mimeType.startsWith("image/");
            }
        }catch (Exception e){
            if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG), "(containValidURLIMG): " + e.getMessage());
        }
        return result;
    }

    public String getMimeType(Uri uri) {
        String mimeType;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = ctx.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Copies values in SparseArray index order, which is ascending key order; the keys are
     * dropped.
     */
    public ArrayList asList(SparseArray sparseArray) {
        if (sparseArray == null) return null;
        ArrayList arrayList = new ArrayList<>(sparseArray.size());
        for (int i=0; i < sparseArray.size(); i++) arrayList.add(sparseArray.valueAt(i));
        return arrayList;
    }

    public String getUnicIDDevice(){
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Builds DOMINIO + tagWS + "/" + key, then "/" plus each parameter in list order. Example: tag
     * "posts", key "k", params ["es","3"] gives DOMINIO + "posts/k/es/3". Parameters are appended
     * without URL encoding; a null Params list throws and returns null.
     */
    public String conectionREST(String tagWS, String key, ArrayList<String> Params){

        String requestWS = null;
        try {
            requestWS = ctx.getString(R.string.DOMINIO)
                    + tagWS
                    + "/" + key;

            if (Params.size()>0){
                Iterator<String> it = Params.iterator();

                while (it.hasNext()){
                    requestWS += "/" + it.next();
                }


            }
        } catch (Exception e) {
            if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG)  + " (conectionREST): ", e.getMessage());
            requestWS = null;
        }

        if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG)  + " (conectionREST): ", requestWS);

        return requestWS;
    }

    /**
     * ctx must be an Activity, or the casts throw and the catch swallows the error. When
     * permission is missing, no call is placed and it is asked for, with a word on why after a
     * refusal; the caller has to call again after the request with code 123 is granted.
     */
    public void callPhone(final String number){
        try {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) ctx, Manifest.permission.CALL_PHONE)) {
                    Toast.makeText(ctx, R.string.lang_permiso_llamar, Toast.LENGTH_LONG).show();
                }
                ActivityCompat.requestPermissions((Activity) ctx, new String[]{Manifest.permission.CALL_PHONE}, 123);
            }else {
                // A number that already carries the tel: scheme is parsed as is, so the prefix
                // isn't doubled.
                if (number.startsWith("tel:")) {
                    ctx.startActivity(new Intent(Intent.ACTION_CALL).setData(Uri.parse(number)));
                }else {
                    ctx.startActivity(new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:" + number)));
                }
            }
        } catch (Exception e) {
            if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG)  + " (onCreate): ", e.getMessage());
        }
    }

    /**
     * The message/rfc822 type limits the chooser to mail handlers; when none exists, a short toast
     * is shown instead.
     */
    public void sendEmail(String subject, String address){
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
        emailIntent.setType("message/rfc822");

        try {
            ctx.startActivity(Intent.createChooser(emailIntent, ctx.getString(R.string.lang_chose_email_client)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx, ctx.getString(R.string.lang_no_email_client), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any failure to start the viewer, including no matching app, is only logged.
     */
    public void openURL(String URL){
        Intent intentURL = new Intent( Intent.ACTION_VIEW , Uri.parse(URL));
        try{
            ctx.startActivity(intentURL);
        } catch (Exception e) {
            if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG)  + " (onCreate): ", e.getMessage());
        }
    }

    /**
     * Maps each post ID to its last-modified time. post_modified is stored in seconds and
     * multiplied by 1000 for Date, so 1000 becomes 1,000,000 ms. The menu_order ordering is lost
     * in the HashMap. Any error returns an empty map, which makes updateCatalog treat every post
     * as new.
     */
    public HashMap<Integer, Date> getAllPrimaryKeysOfPost() {
        HashMap<Integer,Date> result = new HashMap<>();
        Cursor cur = null;
        SQLiteDatabase database = null;
        GVASQLiteHelper sqliteHelper = null;
        try {
            sqliteHelper = new GVASQLiteHelper(ctx);
            database = sqliteHelper.getReadableDatabase();

            cur = database.query("app_post", new String[]{"ID","post_modified"}, null, null, null, null, "menu_order");
            if (cur.moveToFirst()) {
                do {
                    result.put(cur.getInt(0), new Date(cur.getLong(1)*1000));
                }while(cur.moveToNext());
            }

        } catch (Exception e){
            if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG), "(getAllPrimaryKeysOfPost): " + e.getMessage());
            result.clear();
        } finally{
            if (cur!=null)cur.close();
            if (database!=null)database.close();
            if (sqliteHelper!=null)sqliteHelper.close();
        }

        return result;
    }

    /**
     * Returns one composite key per meta row, post_id + "_" + meta_key; post 12 with
     * "_menu_item_url" gives "12__menu_item_url". updateCatalog builds the same string to decide
     * between update and insert, so both formats must stay identical.
     */
    public ArrayList<String> getAllPrimaryKeysOfPostmeta() {
        ArrayList<String> result = new ArrayList<>();
        Cursor cur = null;
        SQLiteDatabase database = null;
        GVASQLiteHelper sqliteHelper = null;
        try {
            sqliteHelper = new GVASQLiteHelper(ctx);
            database = sqliteHelper.getReadableDatabase();

            cur = database.query("app_postmeta", new String[]{"post_id", "meta_key"}, null, null, null, null,"post_id, meta_key");
            if (cur.moveToFirst()) {
                do {
                    result.add(cur.getInt(0) + "_" + cur.getString(1));
                } while (cur.moveToNext());
            }

        } catch (Exception e){
            if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG), "(getAllPrimaryKeysOfRelations): " + e.getMessage());
            result.clear();
        } finally{
            if (cur!=null)cur.close();
            if (database!=null)database.close();
            if (sqliteHelper!=null)sqliteHelper.close();
        }

        return result;
    }

    /**
     * Applies a server payload in two phases: upserts from "update" for posts whose post_modified
     * is newer than the stored one, then removals from "delete". Each post writes its meta rows
     * and its post row in two separate transactions, so earlier writes stay committed when a later
     * one fails. state becomes true only when both phases finish; count is the number of posts
     * written.
     */
    public StateUpdate updateCatalog(JSONObject catalog) {

        StateUpdate result = new StateUpdate(0, false);
        int count = 0;
        HashMap<Integer, Date> dbKeys = new HashMap<>();
        ArrayList<String> dbKeysPostMeta = new ArrayList<>();

        if (catalog != null) {
            try{
                Date dateDB, dateItem;
                JSONObject itemJSON;
                Iterator<String> keys;

                SQLiteDatabase db = null;
                GVASQLiteHelper sqliteHelper = null;

                ArrayList elementsJSON = new ArrayList<>();
                PostItem metaPost;

                // Key snapshots are read once and then kept current as rows are inserted, so an ID
                // that repeats later in the same payload is updated rather than inserted twice.
                dbKeys = getAllPrimaryKeysOfPost();
                dbKeysPostMeta = getAllPrimaryKeysOfPostmeta();

                if (catalog.has("update")) {

                    itemJSON = catalog.getJSONObject("update");
                    keys = itemJSON.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();

                        // Only values that are JSON objects are processed; other entries under
                        // "update" are skipped.
                        if (itemJSON.get(key) instanceof JSONObject) {
                            JSONObject jobIn = itemJSON.getJSONObject(key);
                            // An ID not yet stored gets the epoch as its date, so any positive
                            // post_modified counts as newer.
                            if (dbKeys.containsKey(jobIn.getInt("ID"))) {
                                dateDB = dbKeys.get(jobIn.getInt("ID"));
                            } else {
                                dateDB = new Date(0);
                            }
                            dateItem = new Date(jobIn.getLong("post_modified") * 1000);

                            elementsJSON.add(jobIn.getInt("ID"));
                            // Only strictly newer items are written; an equal timestamp leaves the
                            // stored post untouched and isn't counted.
                            if (dateDB.before(dateItem)) { //ver si este ya existe y si lo es es o no posterior la fecha de modificación
                                count++;

                                // ID, title, post_type, post_modified, menu_order and
                                // menu_item_parent are required; a missing one makes the JSON
                                // getter throw, which ends the whole run with state false while
                                // posts already written stay committed.
                                metaPost = new PostItem(jobIn.getInt("ID"), jobIn.getString("title"), jobIn.getString("post_type"));
                                metaPost.setModified(dateItem);
                                metaPost.setOrder(jobIn.getInt("menu_order"));
                                metaPost.setParent(jobIn.getInt("menu_item_parent"));


                                // Optional fields become meta rows under fixed meta keys; only the
                                // ones present are written.
                                if (jobIn.has("object"))
                                    metaPost.setMetaItem("_menu_item_object", new PostMetaItem(jobIn.getInt("ID"), "_menu_item_object", jobIn.getString("object")));
                                if (jobIn.has("target"))
                                    metaPost.setMetaItem("_menu_item_target", new PostMetaItem(jobIn.getInt("ID"), "_menu_item_target", jobIn.getString("target")));
                                if (jobIn.has("url"))
                                    metaPost.setMetaItem("_menu_item_url", new PostMetaItem(jobIn.getInt("ID"), "_menu_item_url", jobIn.getString("url")));
                                // The thumbnail comes from the first element of "image", and only
                                // when that value is a non-empty array.
                                if (jobIn.has("image") &&  jobIn.get("image") instanceof  JSONArray) {
                                    JSONArray jarr = jobIn.getJSONArray("image");
                                    if (jarr.length()>0) metaPost.setMetaItem("_thumbnail_url", new PostMetaItem(jobIn.getInt("ID"), "_thumbnail_url", jarr.getString(0)));
                                }
                                if (jobIn.has("xfn"))
                                    metaPost.setMetaItem("_menu_item_xfn", new PostMetaItem(jobIn.getInt("ID"), "_menu_item_xfn", jobIn.getString("xfn")));
                                if (jobIn.has("idMenu"))
                                    metaPost.setMetaItem("_menu_item_id", new PostMetaItem(jobIn.getInt("ID"), "_menu_item_id", jobIn.getString("idMenu")));

                                //table app_postmeta : PostMetaItem
                                    sqliteHelper = new GVASQLiteHelper(ctx);
                                    // Meta rows go in their own transaction, committed before the
                                    // post row is written.
                                    db = sqliteHelper.getWritableDatabase();
                                    try {
                                        db.beginTransaction();

                                        Iterator<PostMetaItem> itorPMI = metaPost.getMetaItems().values().iterator();
                                        while (itorPMI.hasNext()) {
                                            PostMetaItem elementMeta = itorPMI.next();

                                            ContentValues values = new ContentValues();
                                            values.put("meta_value", elementMeta.getMetaValue());

                                            // Existing rows only get a new meta_value; new rows
                                            // also carry post_id, meta_key and, when known,
                                            // post_type.
                                            if (dbKeysPostMeta.contains(elementMeta.getPostId() + "_" + elementMeta.getMetaKey())) {

                                                if (values.size() > 0) db.update("app_postmeta", values, "post_id=? AND meta_key=?", new String[]{String.valueOf(elementMeta.getPostId()), elementMeta.getMetaKey()});

                                            } else{
                                                if (values.size() > 0) {
                                                    if (metaPost.getPostType()!=null) values.put("post_type", metaPost.getPostType());
                                                    values.put("post_id", String.valueOf(elementMeta.getPostId()));
                                                    values.put("meta_key", elementMeta.getMetaKey());

                                                    db.insert("app_postmeta", null, values);
                                                    // Recording the inserted key prevents a second
                                                    // insert for the same post and key later in this
                                                    // run.
                                                    dbKeysPostMeta.add(elementMeta.getPostId() + "_" + elementMeta.getMetaKey());
                                                }
                                            }
                                        }
                                        db.setTransactionSuccessful();
                                     } catch (Exception e) {
                                        if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG), " (updateCatalog 1): " + e.getMessage() + " - " + jobIn.toString());
                                        // Rethrowing skips setTransactionSuccessful, so
                                        // endTransaction rolls back this post's meta rows, and the
                                        // outer catch ends the run.
                                        throw new Exception(e.getMessage());
                                     } finally {
                                        if (db!=null) db.endTransaction();
                                        if (db!=null) db.close();
                                        if (sqliteHelper!=null) sqliteHelper.close();
                                    }


                                //table app_post : PostItem
                                    sqliteHelper = new GVASQLiteHelper(ctx);
                                    // A second, separate transaction for app_post; if it fails,
                                    // the meta rows committed above remain.
                                    db = sqliteHelper.getWritableDatabase();
                                    try {

                                        ContentValues values = new ContentValues();
                                        if (metaPost.getTitle()!=null) values.put("post_title", metaPost.getTitle());
                                        if (metaPost.getContent()!=null) values.put("post_content", metaPost.getContent());
                                        if (metaPost.getGuid()!=null) values.put("guid", metaPost.getGuid());

                                        if (metaPost.getPostType()!=null) values.put("post_type", metaPost.getPostType());
                                        values.put("menu_order", metaPost.getOrder());
                                        values.put("post_parent", metaPost.getParent());
                                        if (metaPost.getModified()!=null) values.put("post_modified", metaPost.getModified().getTime()/1000);

                                        db.beginTransaction();

                                        if (values.size() > 0) {
                                            // The snapshot taken at the start decides between
                                            // update and insert; inserted IDs are added so a
                                            // repeat in the payload updates instead.
                                            if (dbKeys.containsKey(metaPost.getId())) {
                                                db.update("app_post", values, "ID=?", new String[]{String.valueOf(metaPost.getId())});
                                            } else{
                                                values.put("ID", String.valueOf(metaPost.getId()));
                                                db.insert("app_post", null, values);
                                                dbKeys.put(metaPost.getId(), metaPost.getModified());
                                            }
                                        }
                                        db.setTransactionSuccessful();
                                } catch (Exception e) {
                                    if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG), " (updateCatalog 3): " + e.getMessage());
                                    throw new Exception(e.getMessage());
                                } finally {
                                    if (db!=null) db.endTransaction();
                                    if (db!=null) db.close();
                                    if (sqliteHelper!=null) sqliteHelper.close();
                                }

                            }
                        }
                    }
                }

                // Runs only after every update succeeded. Entries without "ID" are skipped; each
                // ID removes its post row and then its meta rows, each through a separate call.
                if (catalog.has("delete")){

                    itemJSON = catalog.getJSONObject("delete");
                    keys = itemJSON.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (itemJSON.get(key) instanceof JSONObject) {
                            JSONObject jobIn = itemJSON.getJSONObject(key);

                            if (jobIn.has("ID")) {
                                // deleteDataOfTable returns false only on an exception, not when
                                // no row matched, so an unknown ID passes.
                                if (!deleteDataOfTable("app_post", "ID=?", new String[]{String.valueOf(jobIn.getInt("ID"))})) throw new Exception("ERROR DELETE");
                                if (!deleteDataOfTable("app_postmeta", "post_id=?", new String[]{String.valueOf(jobIn.getInt("ID"))})) throw new Exception("ERROR DELETE");
                            }
                        }
                    }
                }

                // Reached only when no exception occurred; on any failure count stays 0 in the
                // result even if some rows were already changed.
                result.setCountUpdate(count);
                result.setState(true);

            } catch(Exception e) {
                if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG)  + " (updateCatalog): ", e.getMessage());
            }
        }
        return result;
    }

    /**
     * Returns true once delete and commit run without throwing, regardless of how many rows
     * matched. The inner catch rethrows only after its finally has ended the transaction and
     * closed the database, so the outer catch can turn it into false.
     */
    public boolean deleteDataOfTable(String table, String conditional, String[] condition) {
        boolean result = false;
        SQLiteDatabase db=null;
        GVASQLiteHelper sqliteHelper = null;

        try {
            sqliteHelper = new GVASQLiteHelper(ctx);
            db = sqliteHelper.getWritableDatabase();
            try {
                db.beginTransaction();
                db.delete(table,conditional,condition);
                result = true;
                db.setTransactionSuccessful();
            } catch (Exception e) {
                if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG), " (updateCatalog 4): " + e.getMessage());
                throw new Exception(e.getMessage());
            } finally {
                if (db!=null) db.endTransaction();
                if (db!=null) db.close();
                if (sqliteHelper!=null) sqliteHelper.close();
            }
        } catch (Exception e) {
            if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG), " (updateCatalog): " + e.getMessage());
            result = false;
        }

        return result;
    }

    /**
     * Loads posts whose type is in postTypes and whose post_parent equals parent, sorted by
     * menu_order and then title. Any error, including a null list, yields an empty list.
     */
    public ArrayList<PostItem> getAllPotsAppOfParentFromType(ArrayList<String> postTypes, int parent){
        ArrayList<PostItem> result = new ArrayList<>();

        Cursor cur = null;
        SQLiteDatabase database = null;
        GVASQLiteHelper sqliteHelper = null;

        try {
            sqliteHelper = new GVASQLiteHelper(ctx);
            database = sqliteHelper.getReadableDatabase();

            // post types are bound as arguments, one placeholder each
            String[] typeArgs = postTypes.toArray(new String[0]);
            // One "?" is generated per type so each type is bound as an argument, while parent is
            // formatted in as an integer. Example: ["page","nav_menu_item"] with parent 5 gives
            // "post_type IN (?,?) AND post_parent =5".
            cur = database.query("app_post",
                                new String[]{"ID", "post_title", "post_type", "menu_order", "post_parent"},
                                String.format("post_type IN (%s) AND post_parent =%d", TextUtils.join(",", Collections.nCopies(typeArgs.length, "?")), parent),
                                typeArgs, null, null, "app_post.menu_order, app_post.post_title");
            if (cur.moveToFirst()) {
                do {
                    PostItem postItem = new PostItem(cur.getInt(0), cur.getString(1), cur.getString(2));
                    postItem.setOrder(cur.getInt(3));
                    postItem.setParent(cur.getInt(4));

                    result.add(postItem);
                } while (cur.moveToNext());
            }

        } catch (Exception e){
            if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG), "(getAllPotsAppFromType): " + e.getMessage());
            result.clear();
        } finally{
            if (cur!=null) cur.close();
            if (database!=null) database.close();
            if (sqliteHelper!=null) sqliteHelper.close();
        }

        return result;
    }

    /**
     * Groups every meta row by post_id into a map from meta_key to item. If two rows share the
     * same post and key, the later one overwrites the earlier. Example: rows
     * (7,"_menu_item_url",u) and (7,"_thumbnail_url",t) give key 7 mapped to both entries. Any
     * error returns an empty array.
     */
    public SparseArray<HashMap<String, PostMetaItem>> getAllPostMetaOfPots(){
        SparseArray<HashMap<String, PostMetaItem>> result = new SparseArray<>();

        Cursor cursor = null;
        SQLiteDatabase database = null;
        GVASQLiteHelper sqliteHelper = null;

        try {

            sqliteHelper = new GVASQLiteHelper(ctx);
            database = sqliteHelper.getReadableDatabase();

            cursor = database.query("app_postmeta", new String[]{"post_id", "meta_key", "meta_value"}, null, null, null, null, "post_id");

            if (cursor.moveToFirst()) {

                do {
                    PostMetaItem metaItem = new PostMetaItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2));

                    HashMap<String, PostMetaItem> fromPostId = null;
                    if (result.indexOfKey(metaItem.getPostId()) < 0) {
                        fromPostId = new HashMap<>();
                    } else {
                        fromPostId = result.get(metaItem.getPostId());
                    }
                    fromPostId.put(metaItem.getMetaKey(), metaItem);
                    // Putting the map back is required only when it was just created; for an
                    // existing one it replaces it with itself.
                    result.put(metaItem.getPostId(), fromPostId);

                } while (cursor.moveToNext());
            }
        } catch (Exception e){
            if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(ctx.getString(R.string.TAG), "(getAllPostMetaOfPots): " + e.getMessage());
            result.clear();
        } finally{
            if (cursor!=null) cursor.close();
            if (database!=null) database.close();
            if (sqliteHelper!=null) sqliteHelper.close();
        }

        return result;
    }

    public String getKeyClient(){
        return "YOUR_CLIENT_KEY";
    }

}
