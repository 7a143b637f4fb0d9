/*
 * Backs a grid of photos. setAllFiles copies PhotoItems into allFiles, which alone drives the
 * count, the item lookup and the rows. Each row shows its photo loaded by Glide and hides the name
 * text of the imagesort_item layout. A second list of plain Files is filled by setList and
 * returned by getList.
 */
package com.zalletia.belnenex.filesearch.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletia.belnenex.filesearch.PhotoItem;
import com.belnenex.client.pdp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.Glide;

public class ImageAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    public ArrayList<File> getList() {
        return files;
    }
    private ArrayList<File> files = new ArrayList<>();
    /**
     * Owned by the adapter and returned as it is by getAllFiles; setAllFiles replaces its
     * contents, not the reference.
     */
    private ArrayList<PhotoItem> allFiles = new ArrayList<>();

    public ImageAdapter(Context context){
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public ArrayList<PhotoItem> getAllFiles() {
        return allFiles;
    }

    @Override
    public int getCount() {
        return allFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return allFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.imagesort_item, null);
            holder = new ViewHolder();
            holder.name = (TextView)convertView.findViewById(R.id.image_name1);
            holder.icon = (ImageView)convertView.findViewById(R.id.icon_one);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        PhotoItem item = allFiles.get(position);
        File fileCurrent = item.getFile();
        // The label is hidden on every bind because this layout also carries the name field that
        // album rows show.
        holder.name.setVisibility(View.GONE);
        // Glide cancels any load still pending for a recycled ImageView before it starts this one.
        Glide.with(mContext).load(fileCurrent).into(holder.icon);

        return convertView;
    }

    class ViewHolder{
        TextView name;
        ImageView icon;
    }
    public void setList (List<File> list) {
        this.files.clear();
        this.files.addAll(list);

        notifyDataSetChanged();
    }
    public void setAllFiles(ArrayList<PhotoItem> allFiles) {
        this.allFiles.clear();
        this.allFiles.addAll(allFiles);

        notifyDataSetChanged();
    }
}
