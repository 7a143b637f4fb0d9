/*
 * Backs a list or grid of photo albums. setFiles copies the given AlbumItems into the adapter's
 * own list and triggers a redraw. getView binds each row to the first photo of its album, loaded
 * by Glide, plus a label of title and photo count, and reuses rows through a ViewHolder kept in
 * the view's tag.
 */
package com.zalletia.belnenex.filesearch.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalletia.belnenex.filesearch.AlbumItem;
import com.belnenex.client.pdp.R;

import java.io.File;
import java.util.ArrayList;

public class AlbumAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Owned by the adapter, and getFiles hands out this same list, so outside edits show only
     * after a data-set-changed notification.
     */
    private ArrayList<AlbumItem> files = new ArrayList<>();
    private Context mContext;
    public AlbumAdapter(Context context){
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return files.size();
    }

    public ArrayList<AlbumItem> getFiles() {
        return files;
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its two views are looked up once; a recycled row gets them
        // back from its tag.
        if(convertView==null){
            convertView = mInflater.inflate(R.layout.imagesort_item,null);
            holder = new ViewHolder();
            holder.name = (TextView)convertView.findViewById(R.id.image_name1);
            holder.icon = (ImageView)convertView.findViewById(R.id.icon_one);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        AlbumItem item = files.get(position);

        // Every album must hold at least one photo; an empty photo list throws here.
        File file = item.getPhotos().get(0).getFile();

        if(file.exists()){
            Glide.with(mContext).load(file).into(holder.icon);
        }else{
            // drops a recycled row's thumbnail and its load still under way
            Glide.clear(holder.icon);
        }

        // These are set on every bind because a recycled row keeps whatever visibility and colour
        // it had.
        holder.name.setVisibility(View.VISIBLE);
        holder.name.setTextColor(Color.WHITE);
        // Title and count are split by two tabs, so an album titled Camera with 12 photos reads
        // Camera, two tabs, then 12.
        holder.name.setText(String.format("%s\t\t%d",item.getTitle(),item.getPhotos().size()));

        return convertView;
    }
    public void setFiles(ArrayList<AlbumItem> files){
        // Because the list is cleared first, passing in the list from getFiles would leave the
        // adapter empty.
        this.files.clear();
        this.files.addAll(files);
        notifyDataSetChanged();
    }
    class ViewHolder{
        TextView name;
        ImageView icon;
    }
}
