/*
 * Supplies list rows for a set of File entries, copying a given list into its own backing list and
 * refreshing the view. Each row shows the entry name in black with an icon: directories get no
 * icon resource, other files get one chosen from their name, and entries that the file manager
 * reports as images get the file itself loaded by Glide into the icon. Row views are reused
 * through a holder kept in the view tag. A first entry whose name ends in ".#" is drawn as a back
 * row with a localized label.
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import common.FileManager;
import com.bumptech.glide.Glide;

public class FileListAdapter extends BaseAdapter
{

    private ViewHolder holder;
    private LayoutInflater inflater;
    private ArrayList<File> files = new ArrayList<File>();

    private FileManager typeChecker;
    private String currentPath;
    private Context context;

    public FileListAdapter(Context context)
    {
        super();
        this.context = context;
        inflater = LayoutInflater.from(context);
        typeChecker = FileManager.getInstance(context);
    }

    /**
     * Audio and video are decided first, by the MIME type text containing "audio" or "video"; the
     * rest go by suffix, compared case-sensitively, so "Report.PDF" falls through to the
     * unknown-file icon.
     */
    private int getFileIcon(String fileName)
    {

        // 媒体文件
        if (MimeTypeHelper.getMimeType(fileName).contains("audio"))
        {
            return R.drawable.audio_x_generic;
        }
        else if (MimeTypeHelper.getMimeType(fileName).contains("video"))
        {
            return R.drawable.video_x_generic;
        }
        else if (fileName.endsWith(".apk"))
        {
            return R.drawable.apk;
        }
        else if (fileName.endsWith(".c"))
        {
            return R.drawable.c;
        }
        else if (fileName.endsWith(".cpp"))
        {
            return R.drawable.cpp;
        }

        else if (fileName.endsWith(".cs"))
        {
            return R.drawable.cs;
        }
        else if (fileName.endsWith(".htm") || fileName.endsWith(".html"))
        {
            return R.drawable.html;
        }
        else if (fileName.endsWith(".txt"))
        {
            return R.drawable.txt;
        }
        else if (fileName.endsWith(".pdf"))
        {
            return R.drawable.pdf;
        }
        else if (fileName.endsWith(".zip") || fileName.endsWith(".rar"))
        {
            return R.drawable.zip;
        }

        else if (fileName.endsWith(".doc") || fileName.endsWith(".docx"))
        {
            return R.drawable.doc;
        }
        else if (fileName.endsWith(".ppt") || fileName.endsWith(".pptx"))
        {
            return R.drawable.ppt;
        }
        else if (fileName.endsWith(".xls") || fileName.endsWith(".xlsx"))
        {
            return R.drawable.xls;
        }
        else
        {
            return R.drawable.unknownfile;
        }
    }

    public ArrayList<File> getFiles()
    {
        // Returns the backing list itself, not a copy.
        return files;
    }

    public void setFiles(List<File> files)
    {
        // Clearing then adding keeps the same list instance, so a list previously returned by
        // getFiles sees the new entries.
        this.files.clear();
        this.files.addAll(files);
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return files.size();
    }

    @Override
    public Object getItem(int position)
    {

        return files.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the position, so it identifies a row slot rather than a particular file.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // 在每次获取convertView时判断下，是否为空
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.file_item, null);
            // The holder field is shared and simply points at the holder of whichever row is being
            // bound.
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.name.setTextColor(Color.BLACK);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // Visibility and colour are reset on every bind because a reused view keeps whatever state
        // it was last given.
        holder.name.setVisibility(View.VISIBLE);
        holder.name.setTextColor(Color.BLACK);

        File fsEntry = files.get(position);

        // Only the first row can be the back entry; a ".#" name further down is shown as an
        // ordinary file.
        if (position == 0)
        {
            if (fsEntry.getName().endsWith(".#"))
            {
                holder.name.setText(context.getResources().getString(R.string.back));
                holder.icon.setImageResource(R.drawable.icon_button_back_normal);
                return convertView;
            }
        }

        String fileName = fsEntry.getName();

        currentPath = fsEntry.getAbsolutePath();
        holder.name.setText(fileName);
        // Resource 0 clears the icon of a reused view when the entry is a directory.
        holder.icon.setImageResource(fsEntry.isDirectory() ? 0 : getFileIcon(fileName));

        if (typeChecker.isImage(fsEntry))
        {
            // Glide loads the image file into the icon in place of the generic icon set just
            // above.
            Glide.with(context).load(fsEntry).into(holder.icon);
        }
        return convertView;
    }

    class ViewHolder
    {
        TextView name;
        ImageView icon;
    }
}
