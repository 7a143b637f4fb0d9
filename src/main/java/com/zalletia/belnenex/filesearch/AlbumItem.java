package com.zalletia.belnenex.filesearch;

import java.io.File;
import java.util.ArrayList;

/**
 * A folder of photos, as found in MediaStore; its cover is the first photo seen.
 */
public class AlbumItem extends FileItem {
    private ArrayList<PhotoItem> photos = new ArrayList<>();
    private String coverUri;

    public AlbumItem(File dir) {
        super(dir);
    }

    public ArrayList<PhotoItem> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<PhotoItem> photos) {
        this.photos = photos;
    }

    public void setCoverUri(String path) {
        this.coverUri = path;
    }

    /** The camera's own folder, DCIM/Camera. */
    public boolean isCamera() {
        return "Camera".equalsIgnoreCase(title);
    }
}
