/*
 * Backs a grid of videos. setFiles copies VideoItems into the adapter's own list and redraws. Each
 * row shows a Glide-loaded thumbnail from the video file's URI together with the item's duration
 * text. Rows reuse a ViewHolder stored in the view's tag.
 */
package com.zalletia.belnenex.filesearch.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletia.belnenex.filesearch.VideoItem;
import com.belnenex.client.pdp.R;

import java.io.File;
import java.util.ArrayList;

import com.bumptech.glide.Glide;

public class VideoAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<VideoItem> files= new ArrayList<>();

    private Context mContext;
    public VideoAdapter(Context context){

        mContext = context;
        // Gives the same inflater that LayoutInflater.from would return for this context.
        mInflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return files.size();
    }

    public ArrayList<VideoItem> getFiles() {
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
    class ViewHolder{
        TextView tvDuration;
        ImageView ivIcon;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView=mInflater.inflate(R.layout.item_video_grid, null);
            holder = new ViewHolder();
            holder.tvDuration = (TextView) convertView.findViewById(R.id.tv_item_video_grid_duration);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_item_video_grid_icon);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        // A position past the list's end returns the row unbound, so a recycled row keeps its
        // previous thumbnail and duration.
        if(files==null||position>=files.size()){
            return convertView;
        }
        VideoItem item = files.get(position);
        File file = item.getFile();
        // Loaded through Uri.fromFile, so Glide receives a file URI rather than the File itself.
        Glide.with(mContext).load(Uri.fromFile(file)).into(holder.ivIcon);
        holder.tvDuration.setText(item.getDuration());
        return convertView;
    }

    public void setFiles(ArrayList<VideoItem> files) {
        this.files.clear();
        // Copies the caller's list rather than keeping it; passing in the list from getFiles would
        // empty it, since it is cleared before the copy.
        this.files.addAll(files);
        notifyDataSetChanged();

    }
}
