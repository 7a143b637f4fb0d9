package com.zalletia.belnenex;

/**
 * Held by VideoListAdapter; the thumbnails come from ImageLoader and VideoLoader.
 */
public class ThumbnailProvider {
}
