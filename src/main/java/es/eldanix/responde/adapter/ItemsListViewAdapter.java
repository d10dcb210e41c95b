/*
 * Adapts a list of posts to rows that show only the post title, inflated from item_list. The list
 * is swapped wholesale through setArrayObject or edited by clear and remove, and each of these
 * refreshes the view; getView reads posts from it by position.
 */
package es.eldanix.responde.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import es.eldanix.responde.R;
import es.eldanix.responde.clases.PostItem;

import java.util.ArrayList;

public class ItemsListViewAdapter extends BaseAdapter {
    private ArrayList<PostItem> objectsItems = new ArrayList<>();

    private Context context;

    public ItemsListViewAdapter(Context context) {
        this.context = context;
    }

    public void clearAllObjects() {
        objectsItems.clear();
        notifyDataSetChanged();
    }

    /**
     * An out-of-range position throws before the refresh, so the rows stay as they were and the
     * error is logged only in developer mode.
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

    public PostItem getItemOfPost(int pos) {
        return objectsItems.get(pos);
    }

    /**
     * Returns -1 when the post is absent; matching follows PostItem.equals.
     */
    public int getPosOfItem(PostItem postAct) {
        return objectsItems.indexOf(postAct);
    }

    /**
     * Replaces the contents by adopting the caller's list itself instead of copying it, so later
     * changes the caller makes to that list appear here; null leaves an empty list.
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
        return getItemOfPost(position);
    }

    @Override
    public long getItemId(int position) {
        return getItemOfPost(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        try{

            // Only a missing view is inflated; recycled rows keep their layout and just get a new
            // title.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_list, parent, false);
            }
            final PostItem postAct = getItemOfPost(position);

            if (postAct != null) {

                try {
                    TextView titleItem = view.findViewById(R.id.titleItemTextView);
                    // The null check tolerates a row layout without this TextView.
                    if (titleItem!= null) titleItem.setText(postAct.getTitle());
                } catch (Exception e) {
                    if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
                        Log.e(context.getString(R.string.TAG)+" (getTitle): ",""+e.getMessage());
                }
            }
        }catch (Exception e){
            if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(context.getString(R.string.TAG)+" (getView): ",""+e.getMessage());
        }

        return view;
    }
}
