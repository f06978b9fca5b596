/*
 * Immutable value of one picked file: the constructor fixes all five fields and nothing changes
 * them later. suffix is stored as given and is not derived from name here.
 */
package com.elrovex.choosefiles.model;

/**
 * One file of a result; fastjson writes it through the getters (name, path, lastModified, size,
 * suffix).
 */
public class FileEntity {
    private final String name;
    private final String path;
    private final long lastModified;
    private final long size;
    private final String suffix;

    public FileEntity(String name, String path, long lastModified, long size, String suffix) {
        this.name = name;
        this.path = path;
        this.lastModified = lastModified;
        this.size = size;
        this.suffix = suffix;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getSize() {
        return size;
    }

    public String getSuffix() {
        return suffix;
    }
}
