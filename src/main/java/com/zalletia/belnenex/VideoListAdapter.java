/*
 * Shows a list of videos, each row giving the video's duration as minutes and seconds and a
 * thumbnail fetched through its own ImageLoader. The list passed to the constructor is kept as is,
 * so the caller must notify the adapter after changing it. Each thumbnail view is tagged with the
 * video path before loading, which lets the loader skip results that arrive after the row has been
 * reused.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenex.client.pdp.R;

import java.util.ArrayList;

public class VideoListAdapter extends BaseAdapter {
    private ArrayList<VideoBean> items;
    //缩略图
    private ImageLoader imageLoader;
    private ThumbnailProvider thumbnailProvider;
    //上下文
    private Context context;

    public VideoListAdapter(Context context, ArrayList<VideoBean> items) {
        super();
        this.context = context;
        this.items = items;
        imageLoader = new ImageLoader();
        thumbnailProvider = new ThumbnailProvider();
    }

    //视频长度格式化为时间格式
    public static String formatDuration(int duration) {
        // Milliseconds are truncated to whole seconds: 125500 gives 125 s, shown as 02:05; minutes
        // never roll into hours, so 3725000 gives 62:05.
        int totalseconds = duration / 1000;
        int minutes = totalseconds / 60;
        int seconds = totalseconds % 60;
        return padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
    }

    private static String padTwoDigits(int num) {
        if (num < 10) {
            return "0" + num;
        } else {
            return String.valueOf(num);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public VideoBean getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        VideoViewHolder holder = null;
        if (convertView == null) {
            //实例化组件
            holder = new VideoViewHolder();
            v = View.inflate(context, R.layout.alpha_item, null);
            //获取组件
            holder.durationText = (TextView) v.findViewById(R.id.alphaitem_tv_content);
            holder.thumbnail = (ImageView) v.findViewById(R.id.imgview);
            // The placeholder is set only when a row is first inflated.
            holder.thumbnail.setImageResource(R.drawable.ic_thumb_video);
            //设置缓存
            v.setTag(holder);
        } else {
            v = convertView;
            //读取缓存中组件
            holder = (VideoViewHolder) v.getTag();
        }
        VideoBean item = items.get(position);
        String duration = formatDuration(item.getDuration());
        //设置视频播放时长
        holder.durationText.setText(duration);
        //获取视频路径
        String path = items.get(position).getFilePath();
        // Must precede displayImage, since the loader compares this tag with the path when a
        // result arrives.
        holder.thumbnail.setTag(path);
        //显示缩略图
        imageLoader.displayImage(path, holder.thumbnail, item);
        return v;
    }

    public class VideoViewHolder {
        //显示视频缩略图
        public ImageView thumbnail;
        //显示视频时长
        public TextView durationText;
    }
}
