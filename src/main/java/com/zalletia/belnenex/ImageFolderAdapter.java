/*
 * Backs a list or grid of files for image browsing: each row is one File from a private list that
 * setFiles replaces wholesale before asking the view to refresh. A folder row shows the first
 * image found inside it through the shared file manager, plus the folder name with its image
 * count; a plain file row shows just that file loaded by Glide. Rows are recycled, with the three
 * child views looked up once and kept in a holder stored as the view's tag.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenex.client.pdp.R;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageFolderAdapter extends BaseAdapter {
    /**
     * The adapter's own list: setFiles copies entries into it, while getFiles hands out this same
     * instance, so edits made through it are not seen by the view until something calls
     * notifyDataSetChanged.
     */
    private ArrayList<File> files = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;

    private common.FileManager fileManager;

    public ImageFolderAdapter(Context mContext) {
        this.context = mContext;
        inflater = LayoutInflater.from(mContext);
        fileManager = common.FileManager.getInstance(mContext);
    }

    public ArrayList<File> getFiles() {
        return files;
    }

    public void setFiles(List<File> files) {
        this.files.clear();
        this.files.addAll(files);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so the same file gets a different id once setFiles reorders the
        // list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.imagesort_item, null);
            holder = new ItemViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.image_name1);
            holder.firstIcon = (ImageView) convertView.findViewById(R.id.icon_one);
            holder.secondIcon = (ImageView) convertView.findViewById(R.id.icon_secound);
            convertView.setTag(holder);
        } else {
            // A recycled row keeps whatever icon, text and visibility the previous item set, so
            // each branch below has to set the views it relies on.
            holder = (ItemViewHolder) convertView.getTag();
        }

        File file = files.get(position);
        if (file.isDirectory()) {
            //如果是文件夹，则获取下面的图片文件
            ArrayList<File> paths = fileManager.getImages(file);
            // A folder with no images makes get(0) throw; the catch keeps that row from failing to
            // render, and a load of no file clears the icon a recycled row still shows.
            try {
                Glide.with(context).load(paths.get(0)).into(holder.firstIcon);
            } catch (Exception e) {
                e.printStackTrace();
                Glide.with(context).load((File) null).into(holder.firstIcon);
            }
            holder.nameView.setVisibility(View.VISIBLE);
            holder.nameView.setTextColor(Color.WHITE);
            holder.secondIcon.setVisibility(View.VISIBLE);
            try {
                // For a folder named Camera holding 12 images this reads Camera(12).
                holder.nameView.setText(file.getName() + "(" + Integer.toString(paths.size()) + ")");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            //如果是文件，则直接加载
            holder.nameView.setVisibility(View.GONE);
            Glide.with(context).load(file).into(holder.firstIcon);
        }
        return convertView;
    }

    class ItemViewHolder {
        TextView nameView;
        ImageView firstIcon;
        ImageView secondIcon;
    }
}
