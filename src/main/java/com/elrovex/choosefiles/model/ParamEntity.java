/*
 * Parcelable, so the options can travel in an Intent and survive the activity being recreated.
 * writeToParcel and the Parcel constructor must handle the fields in exactly the same order and
 * form. A new field has to go at the same position in both, or every later field is read shifted.
 * Booleans travel as one byte each. String arrays go through writeStringArray and
 * createStringArray, which keep null as null. The nullable maxSize is written as a presence byte,
 * followed by the long only when present.
 */
package com.elrovex.choosefiles.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The picker's options, handed to MainActivity as the "extra_options" extra. Each field has one
 * setter and one getter; a field that nobody sets keeps the default below.
 */
public class ParamEntity implements Parcelable {
    private int theme;
    /**
     * Defaults to true, so selection is multiple unless turned off.
     */
    private boolean mutilyMode = true;
    private int iconStyle;
    private String[] fileTypes;
    private String[] skipTypes;
    private int maxNum;
    private boolean chooseMode;
    private String btnText;
    /**
     * Defaults to true, so with filterFileSize 0 every file passes, since each size is at least 0.
     */
    private boolean filterIsGreater = true;
    private long filterFileSize;
    /**
     * Boxed Long so that null can mean unset; this is why it needs its own presence byte in the
     * parcel.
     */
    private Long maxSize;
    private boolean needAlbum;
    private String[] extraApps;
    private String path;
    /**
     * Defaults to true and changes only when read from a parcel.
     */
    private boolean showSpanChoose = true;

    /**
     * Keeps the field defaults above.
     */
    public ParamEntity() {
    }

    protected ParamEntity(Parcel in) {
        theme = in.readInt();
        // != 0 mirrors the 1 or 0 byte that writeToParcel writes.
        mutilyMode = in.readByte() != 0;
        iconStyle = in.readInt();
        fileTypes = in.createStringArray();
        skipTypes = in.createStringArray();
        maxNum = in.readInt();
        chooseMode = in.readByte() != 0;
        btnText = in.readString();
        filterIsGreater = in.readByte() != 0;
        filterFileSize = in.readLong();
        // The presence byte decides whether a long follows; reading the long regardless would
        // shift needAlbum and every field after it.
        maxSize = in.readByte() != 0 ? in.readLong() : null;
        needAlbum = in.readByte() != 0;
        extraApps = in.createStringArray();
        path = in.readString();
        showSpanChoose = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(theme);
        dest.writeByte((byte) (mutilyMode ? 1 : 0));
        dest.writeInt(iconStyle);
        dest.writeStringArray(fileTypes);
        dest.writeStringArray(skipTypes);
        dest.writeInt(maxNum);
        dest.writeByte((byte) (chooseMode ? 1 : 0));
        dest.writeString(btnText);
        dest.writeByte((byte) (filterIsGreater ? 1 : 0));
        dest.writeLong(filterFileSize);
        // Example: a null maxSize writes just 0; 1048576 writes 1, then the long.
        dest.writeByte((byte) (maxSize != null ? 1 : 0));
        if (maxSize != null) {
            dest.writeLong(maxSize);
        }
        dest.writeByte((byte) (needAlbum ? 1 : 0));
        dest.writeStringArray(extraApps);
        dest.writeString(path);
        dest.writeByte((byte) (showSpanChoose ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android looks this field up by the name CREATOR when unparcelling, so it must stay public
     * and static.
     */
    public static final Creator<ParamEntity> CREATOR = new Creator<ParamEntity>() {
        @Override
        public ParamEntity createFromParcel(Parcel in) {
            return new ParamEntity(in);
        }

        @Override
        public ParamEntity[] newArray(int size) {
            // Used for arrays of ParamEntity; the entries start as null.
            return new ParamEntity[size];
        }
    };

    /** Style resource applied by BaseActivity; 0 keeps the activity's own theme. */
    public int getTheme() {
        return theme;
    }

    public void setTheme(int theme) {
        this.theme = theme;
    }

    public boolean isMutilyMode() {
        return mutilyMode;
    }

    public void setMutilyMode(boolean mutilyMode) {
        this.mutilyMode = mutilyMode;
    }

    public int getIconStyle() {
        return iconStyle;
    }

    public void setIconStyle(int iconStyle) {
        this.iconStyle = iconStyle;
    }

    public String[] getFileTypes() {
        return fileTypes;
    }

    public void setFileTypes(String[] fileTypes) {
        // The array is stored, not copied, so later changes by the caller show through.
        this.fileTypes = fileTypes;
    }

    public String[] getSkipTypes() {
        return skipTypes;
    }

    public void setSkipTypes(String[] skipTypes) {
        this.skipTypes = skipTypes;
    }

    public int getMaxNum() {
        return maxNum;
    }

    public void setMaxNum(int maxNum) {
        this.maxNum = maxNum;
    }

    public boolean isChooseMode() {
        return chooseMode;
    }

    public void setChooseMode(boolean chooseMode) {
        this.chooseMode = chooseMode;
    }

    public String getBtnText() {
        return btnText;
    }

    public void setBtnText(String btnText) {
        this.btnText = btnText;
    }

    /** true: the size filter keeps files of at least getFilterFileSize() bytes; false: at most. */
    public boolean isFilterIsGreater() {
        return filterIsGreater;
    }

    public void setFilterIsGreater(boolean filterIsGreater) {
        this.filterIsGreater = filterIsGreater;
    }

    public long getFilterFileSize() {
        return filterFileSize;
    }

    public void setFilterFileSize(long filterFileSize) {
        this.filterFileSize = filterFileSize;
    }

    /** The largest total size of a selection in bytes; null means no limit. */
    public Long getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(Long maxSize) {
        this.maxSize = maxSize;
    }

    public boolean isNeedAlbum() {
        return needAlbum;
    }

    public void setNeedAlbum(boolean needAlbum) {
        this.needAlbum = needAlbum;
    }

    public String[] getExtraApps() {
        return extraApps;
    }

    public void setExtraApps(String[] extraApps) {
        // Stored as given, like the other arrays.
        this.extraApps = extraApps;
    }

    /** The folder the local-files page starts in; null starts at the storage root. */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isShowSpanChoose() {
        return showSpanChoose;
    }
}
