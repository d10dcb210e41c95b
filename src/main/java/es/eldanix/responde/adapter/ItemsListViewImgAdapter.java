/*
 * Feeds list rows that show a post title and a thumbnail taken from the post's meta entry under
 * the TYPETHUMBNAILURL key. setArrayObject swaps in a whole list and refreshes, while clear and
 * remove edit it in place. For each row, getView shows a cached file from the preview directory,
 * or else sets a placeholder and downloads the file on an AsyncTask worker. The result is posted
 * to the UI thread only while the ImageView tag still holds the same post, and failures in the
 * image path end in the logo_gva_justicia drawable.
 */
package es.eldanix.responde.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.eldanix.responde.R;
import es.eldanix.responde.clases.PostItem;
import es.eldanix.responde.clases.PostMetaItem;
import es.eldanix.responde.components.Functions;

import java.net.URL;
import java.util.ArrayList;

public class ItemsListViewImgAdapter extends BaseAdapter {

    private ArrayList<PostItem> objectsItems = new ArrayList<>();

    private Context context;
    private Functions functions;
    private String pathFile;

    /**
     * getView casts this context to Activity to post image loads to the UI thread, so callers pass
     * an Activity; the preview path is read once and shared by all rows.
     */
    public ItemsListViewImgAdapter(Context context) {
        this.context = context;
        functions = new Functions(this.context);
        pathFile = functions.getPathStoreFilesPreviewApp();
    }

    public void clearAllObjects() {
        objectsItems.clear();
        notifyDataSetChanged();
    }

    /**
     * An out-of-range position throws before the refresh, leaving the rows unchanged; the error is
     * logged only in developer mode.
     */
    public void removeItemOfPosition(int pos){
        try{
            objectsItems.remove(pos);
            notifyDataSetChanged();
        }catch (IndexOutOfBoundsException e) {
            if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(context.getString(R.string.TAG)+" (removeItem): ",""+e.getMessage());
        }
    }

    public PostItem getPostItem(int pos) {
        return objectsItems.get(pos);
    }

    /**
     * Replaces the contents by adopting the caller's list itself, not a copy, so later edits the
     * caller makes to it appear here; null gives an empty list.
     */
    public void setArrayObject(ArrayList<PostItem> objects) {
        objectsItems = new ArrayList<>();

        if (objects != null) {
            objectsItems = objects;
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return objectsItems.size();
    }

    @Override
    public Object getItem(int position) {
        return getPostItem(position);
    }

    @Override
    public long getItemId(int position) {
        return getPostItem(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        try{

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_list_img, parent, false);
            }

            final PostItem postAct = getPostItem(position);

            if (postAct != null) {

                try {
                    TextView titleItem = view.findViewById(R.id.titleItemTextView);
                    // The null check allows a row layout without this TextView.
                    if (titleItem != null) titleItem.setText(postAct.getTitle());
                } catch (Exception e) {
                    if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
                        Log.e(context.getString(R.string.TAG)+" (getTitle): ",""+e.getMessage());
                }

                final ImageView imageItem = view.findViewById(R.id.itemImageView);
                // A recycled view is tagged with its new row's post, so a download started for an
                // earlier row doesn't draw into it.
                imageItem.setTag(postAct);

                try {
                    // A missing entry, an empty value or a URL rejected by containValidURL throws
                    // into the catch below, which shows the fallback drawable.
                    PostMetaItem thumbnailMeta = postAct.getMetaItems().get(context.getResources().getString(R.string.TYPETHUMBNAILURL));

                    if (thumbnailMeta != null) {

                        if (!thumbnailMeta.getMetaValue().isEmpty() && functions.containValidURL(thumbnailMeta.getMetaValue())) {

                            // The cache name is everything after the last '/', so
                            // '.../img/pic.jpg' gives 'pic.jpg'; with no slash, -1 + 1 = 0 keeps
                            // the whole value.
                            final String fileName = thumbnailMeta.getMetaValue().substring(thumbnailMeta.getMetaValue().lastIndexOf('/') + 1);

                            if (functions.fileExits(pathFile, fileName)) {

                                ((Activity) context).runOnUiThread(new Runnable() {
                                    public void run() {
                                        functions.loadImagePath(imageItem, pathFile, fileName, Boolean.FALSE, null);
                                    }
                                });

                            } else {

                                // Parsed before the placeholder is set, so a malformed URL reaches
                                // the fallback without a download.
                                final URL urlImage = new URL(thumbnailMeta.getMetaValue());
                                functions.loadImageResource(imageItem, R.drawable.ic_photo, Boolean.FALSE, null);

                                AsyncTask.execute(new Runnable() {
                                    public void run() {

                                        try {
                                            // A zero result counts as failure and is rethrown to
                                            // the catch; a non-zero result still needs the file on
                                            // disk before it is shown.
                                            if (functions.downloadFile(urlImage, pathFile, fileName) != 0) {

                                                if (functions.fileExits(pathFile, fileName)) {

                                                    ((Activity) context).runOnUiThread(new Runnable() {
                                                        public void run() {

                                                            // Reference check: a row rebound to another post in
                                                            // the meantime keeps its image, and this result is
                                                            // dropped.
                                                            if (imageItem.getTag() == postAct) functions.loadImagePath(imageItem, pathFile, fileName, Boolean.FALSE, null);
                                                        }
                                                    });

                                                }

                                            } else
                                                throw new Exception("ERROR DOWNLOAD IMG");


                                        }catch (final Exception e){

                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                public void run() {
                                                    // The same check stops a failed download from
                                                    // replacing another post's image.
                                                    if (imageItem.getTag() == postAct) functions.loadImageResource(imageItem, R.drawable.logo_gva_justicia, Boolean.FALSE, null);
                                                }
                                            });

                                            if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
                                                Log.e(context.getString(R.string.TAG),"(loadCurrentEvent - Download): " + e.getMessage());
                                        }

                                    }
                                });
                            }

                        } else
                            throw new Exception("ERROR NO VALID URL IMG");

                    } else
                        throw new Exception("ERROR URL RECEIVED");

                } catch (Exception e) {

                    if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
                        Log.e(context.getString(R.string.TAG),"(loadCurrentEvent - get IMG): " + e.getMessage());

                    functions.loadImageResource(imageItem, R.drawable.logo_gva_justicia, Boolean.FALSE, null);
                }
            }
        }catch (Exception e){
            // Other failures, such as a position past the end, are only logged, and the view is
            // returned as it is.
            if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(context.getString(R.string.TAG)+" (getView): ",""+e.getMessage());
        }

        return view;
    }

}
