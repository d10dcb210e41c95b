/*
 * Feeds a grid of posts in which each cell shows a title and a thumbnail whose URL is the post's
 * meta entry under the TYPETHUMBNAILURL key. Thumbnails are cached as files in the preview
 * directory, which the constructor resolves once. getView shows a cached file at once, or else
 * sets a placeholder, downloads the file on an AsyncTask worker and posts the result back to the
 * UI thread. The ImageView tag ties each late result to the post it was started for, and any
 * failure in the image path ends in the logo_gva_justicia drawable.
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

public class ItemsGridViewAdapter extends BaseAdapter {
    private ArrayList<PostItem> objectsItems = new ArrayList<>();

    private Context context;
    private Functions functions;
    private String pathFile;

    /**
     * Takes an Activity because getView casts the context to one to post image loads to the UI
     * thread; the preview path is read once here and shared by every cell.
     */
    public ItemsGridViewAdapter(Activity context) {
        this.context = context;
        functions = new Functions(context);
        pathFile = functions.getPathStoreFilesPreviewApp();
    }

    public void clearAllObjects() {
        objectsItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends rather than replaces: calls with 3 and then 2 posts leave 5 entries, and a null or
     * empty list adds nothing. No refresh is triggered here, so the caller has to call
     * notifyDataSetChanged.
     */
    public void setArrayObject(ArrayList<PostItem> objects) {
        if (objectsItems == null) objectsItems = new ArrayList<>();

        if (objects != null  && objects.size()>0) {
            objectsItems.addAll(objects);
        }
    }

    /**
     * An out-of-range position throws before the refresh, so nothing changes and the error is
     * logged only in developer mode.
     */
    public void removeItemOfPosition(int pos) {
        try{
            objectsItems.remove(pos);
            notifyDataSetChanged();
        }catch (IndexOutOfBoundsException e) {
            if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(context.getString(R.string.TAG)+" (removeItem): ",""+e.getMessage());
        }
    }

    /**
     * Matches by PostItem.equals and returns -1 when the post is absent.
     */
    public int indexOf(PostItem postItem) {
        return objectsItems.indexOf(postItem);
    }

    public PostItem getPostItem(int pos) {
        return objectsItems.get(pos);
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

        try {
            // A recycled cell is reused; only a fresh one is inflated from item_grid.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_grid, parent, false);
            }
            final PostItem postAct = getPostItem(position);

            TextView titleItem = view.findViewById(R.id.titleItemTextView);
            final ImageView imageItem = view.findViewById(R.id.itemImageView);
            // A recycled view is tagged with its new row's post, so a download started for an
            // earlier row doesn't draw into it.
            imageItem.setTag(postAct);

            if (postAct != null) {

                try {
                    titleItem.setText(postAct.getTitle());
                } catch (Exception e) {
                    if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
                        Log.e(context.getString(R.string.TAG)+" (titleItem): ",""+e.getMessage());
                }

                try {
                    // A missing entry, an empty value or a URL rejected by containValidURL each
                    // throws into the catch below, which shows the fallback drawable.
                    PostMetaItem thumbnailMeta = postAct.getMetaItems().get(context.getResources().getString(R.string.TYPETHUMBNAILURL));

                    if (thumbnailMeta != null) {

                        if (!thumbnailMeta.getMetaValue().isEmpty() && functions.containValidURL(thumbnailMeta.getMetaValue())) {

                            // The cache name is the text after the last '/': for '.../img/pic.jpg'
                            // it is 'pic.jpg', and with no slash -1 + 1 = 0 keeps the whole value.
                            // URLs that end in the same name share one file.
                            final String fileName = thumbnailMeta.getMetaValue().substring(thumbnailMeta.getMetaValue().lastIndexOf('/') + 1);

                            if (functions.fileExits(pathFile, fileName)) {

                                ((Activity) context).runOnUiThread(new Runnable() {
                                    public void run() {
                                        functions.loadImagePath(imageItem, pathFile, fileName, Boolean.FALSE, null);
                                    }
                                });

                            } else {

                                // Parsed before the placeholder is set, so a malformed URL goes
                                // straight to the fallback without starting a download.
                                final URL urlImage = new URL(thumbnailMeta.getMetaValue());
                                functions.loadImageResource(imageItem, R.drawable.ic_photo, Boolean.FALSE, null);

                                AsyncTask.execute(new Runnable() {
                                    public void run() {

                                        try {
                                            // A zero result counts as failure and is rethrown so
                                            // the catch shows the fallback; a non-zero result
                                            // still needs the file on disk before it is shown.
                                            if (functions.downloadFile(urlImage, pathFile, fileName) != 0) {

                                                if (functions.fileExits(pathFile, fileName)) {

                                                    ((Activity) context).runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            // Reference check on the tag: if the cell was
                                                            // rebound to another post in the meantime, this late
                                                            // image is dropped.
                                                            if (imageItem.getTag() == postAct) functions.loadImagePath(imageItem, pathFile, fileName, Boolean.FALSE, null);
                                                        }
                                                    });

                                                }

                                            } else {
                                                throw new Exception("ERROR DOWNLOAD IMG");
                                            }

                                        } catch (final Exception e) {

                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                public void run() {

                                                    // The same check keeps a failed download from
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
        } catch (Exception e) {
            // Other failures, such as a position past the end, are only logged, and the view is
            // returned as it is, which is null if inflating failed.
            if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(context.getString(R.string.TAG)+" (getView): ",""+e.getMessage());
        }

        return view;
    }
}
