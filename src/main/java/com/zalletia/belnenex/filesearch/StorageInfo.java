package com.zalletia.belnenex.filesearch;

/**
 * A storage volume root with its state, e.g. "mounted".
 */
public class StorageInfo {
    public String path;
    public String state;
    public boolean isRemoveable;

    public StorageInfo(String path) {
        this.path = path;
    }

    public boolean isMounted() {
        return "mounted".equals(state);
    }
}
