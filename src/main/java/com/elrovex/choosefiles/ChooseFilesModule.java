/*
 * Bridges a JavaScript page to choosing files from Android storage. chooseFileAction packs request
 * options into a ParamEntity, opens MainActivity for a result and keeps the JS callback in a
 * field. onActivityResult later answers that callback once with the chosen paths, optionally
 * copying them into the app's cache and adding per-file details. getFilesWithoutUiAsync instead
 * lists and sorts files directly and answers its own callback. Each reply is a map with a string
 * code ("0" for success, "1" for failure or cancel), msg and data; isNeedDetail and isCopyIfNeed
 * are set by chooseFileAction and read only when the result comes back.
 */
package com.elrovex.choosefiles;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.elrovex.choosefiles.model.FileEntity;
import com.elrovex.choosefiles.model.ParamEntity;
import com.drasanix.unibase.AdrUtils;
import app.uniutil.UniUtils;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import files.FileListUtils;
import filter.FileTypeFilter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.acra.ACRA;

import logging.Logger;

public class ChooseFilesModule extends WXModule {
    /**
     * Callback of the pending chooseFileAction; a newer call replaces it, and onActivityResult
     * invokes it at most once and then clears it.
     */
    private JSCallback callback;
    /**
     * Request code sent with the picker Intent; onActivityResult ignores results carrying any
     * other code.
     */
    public static int REQUEST_CODE = 1000;
    /**
     * Set only when the params carry isNeedDetail, so a call without the key keeps the value from
     * an earlier call; when true the result also carries dataDetail.
     */
    private boolean isNeedDetail;
    /**
     * Set only when the params carry copyIfNeed, so like isNeedDetail it keeps an earlier call's
     * value when the key is absent.
     */
    private boolean isCopyIfNeed;

    /**
     * Rewrites paths in place, one entry per input in the same order: each entry is kept, replaced
     * by a new copy in the cache's copy folder, or replaced by an identical copy already there.
     * Does nothing when copying is off or the list is null or empty. A failure on one file keeps
     * its original path and moves on to the next.
     */
    private void tryCopyFilesIfNeed(List<String> paths) {
        if (!isCopyIfNeed || paths == null || paths.size() == 0) return;
        var result = new ArrayList<String>();
        var context = mUniSDKInstance.getContext();

        var cr = context.getContentResolver();
        // Parent of the external cache dir with a trailing slash; a path containing it is kept as
        // it is.
        var dataDir = context.getExternalCacheDir().getParent() + "/";
        // Matches a trailing _N of one to eight digits, so N always fits in an int for parseInt
        // below.
        var numPattern = Pattern.compile("_(\\d{1,8})$");
        // Copies go to the copy folder inside the external cache, created on first use.
        var destDir = new File(context.getExternalCacheDir(), "copy");
        if (!destDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            destDir.mkdirs();
        }
        for (var path : paths) {
            if (path.contains(dataDir)) { // path belongs to this app, no need to copy
                result.add(path);
                continue;
            }
            var srcFile = new File(path);
            // The copy is read through the content resolver using a file Uri of the source path.
            var srcUri = Uri.fromFile(srcFile);
            var mimeType = UniUtils.getMimeType(path);
            // Images and videos (by the name's extension) keep their original path and are never
            // copied.
            if (mimeType != null && (mimeType.startsWith("image/") || mimeType.startsWith("video/"))) {
                result.add(path);
                continue;
            }
            try {
                var srcName = srcFile.getName();
                var ext = "";
                int nIndex = srcName.lastIndexOf('.');
                // Only a dot after the first character with at most four characters after it
                // counts as an extension: "report_3.pdf" splits into "report_3" and ".pdf", while
                // "archive.backup" and ".bashrc" keep the whole name and an empty extension.
                if (nIndex > 0 && srcName.length() - nIndex <= 5) {
                    ext = srcName.substring(nIndex);
                    srcName = srcName.substring(0, nIndex);
                }
                var idx = 1;
                var base = srcName;
                var needsCopy = true;
                var matcher = numPattern.matcher(srcName);
                // A numbered name continues counting from its own number: "report_3" gives base
                // "report" and idx 3, so the next candidate is "report_4"; an unnumbered "notes"
                // keeps base "notes" and idx 1, so the next candidate is "notes_2".
                if (matcher.find()) {
                    var match = matcher.toMatchResult();
                    base = srcName.substring(0, match.start());
                    idx = Integer.parseInt(match.group(1));
                }
                // find a free name in the copy folder, or reuse an existing copy of the same content
                var destFile = new File(destDir, srcName + ext);
                // The first candidate is the unchanged name. An existing file with the same bytes
                // counts as the same copy and is reused instead of copied again.
                while (true) {
                    if (!destFile.isFile()) {
                        needsCopy = true;
                        break;
                    }
                    if (isFileEqual(srcFile, destFile)) {
                        needsCopy = false;
                        Logger.debug("skip copy file %s --> %s", path, destFile.getAbsolutePath());
                        result.add(destFile.getAbsolutePath());
                        break;
                    }
                    // A taken name with different bytes moves on to the next number; the loop ends
                    // only on a free name or an identical file.
                    ++idx;
                    srcName = base + "_" + idx;
                    destFile = new File(destDir, srcName + ext);
                }
                if (needsCopy) {
                    Logger.debug("copy file %s --> %s", path, destFile.getAbsolutePath());
                    // The new path is recorded only after copyToFile returns; if it throws, the
                    // catch records the original path instead.
                    AdrUtils.Companion.copyToFile(cr.openInputStream(srcUri), destFile, true);
                    result.add(destFile.getAbsolutePath());
                }
            } catch (Throwable e) {
                Logger.error(e, "copy public file to private error");
                result.add(path);
            }
        }
        // Replacing the contents rather than returning a new list lets the caller send the same
        // list object it passed in.
        paths.clear();
        paths.addAll(result);
    }

    /**
     * Runs on the UI thread because it starts an activity. The callback is stored before the
     * context check, so without an Activity context the call returns and never answers it. Each
     * option is read only when its key holds a non-null value; otherwise mutilyMode defaults to
     * true, iconStyle to 1, maxNum to 30, filterIsGreater to true, filterFileSize to 0 and maxSize
     * to null, while the other options are left unset.
     */
    @JSMethod(uiThread = true)
    public void chooseFileAction(JSONObject params, JSCallback jsCallback) {
        callback = jsCallback;
        if (mWXSDKInstance == null || !(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        Intent intents = new Intent(mWXSDKInstance.getContext(), MainActivity.class);
        ParamEntity optioins = new ParamEntity();
        optioins.setTheme(R.style.LFileTheme);
        if (params != null && params.containsKey("mutilyMode") && params.getBoolean("mutilyMode") != null) {
            optioins.setMutilyMode(params.getBooleanValue("mutilyMode"));
        } else {
            optioins.setMutilyMode(true);
        }
        if (params != null && params.containsKey("iconStyle") && params.getInteger("iconStyle") != null) {
            optioins.setIconStyle(params.getInteger("iconStyle"));
        } else {
            optioins.setIconStyle(1);
        }
        // Type lists are set only when non-empty; an empty array leaves the option unset.
        if (params != null && params.containsKey("fileTypes") && params.getJSONArray("fileTypes") != null && params.getJSONArray("fileTypes").size() > 0) {
            optioins.setFileTypes(params.getJSONArray("fileTypes").toArray(new String[] {}));
        }
        if (params != null && params.containsKey("skipTypes") && params.getJSONArray("skipTypes") != null && params.getJSONArray("skipTypes").size() > 0) {
            optioins.setSkipTypes(params.getJSONArray("skipTypes").toArray(new String[] {}));
        }
        if (params != null && params.containsKey("maxNum") && params.getInteger("maxNum") != null) {
            optioins.setMaxNum(params.getInteger("maxNum"));
        } else {
            optioins.setMaxNum(30);
        }
        if (params != null && params.containsKey("chooseMode") && params.getInteger("chooseMode") != null) {
            optioins.setChooseMode(params.getBoolean("chooseMode"));
        }
        if (params != null && params.containsKey("btnText") && !TextUtils.isEmpty(params.getString("btnText"))) {
            optioins.setBtnText(params.getString("btnText"));
        }
        if (params != null && params.containsKey("filterIsGreater") && params.getBoolean("filterIsGreater") != null) {
            optioins.setFilterIsGreater(params.getBoolean("filterIsGreater"));
        } else {
            optioins.setFilterIsGreater(true);
        }
        if (params != null && params.containsKey("filterFileSize") && params.getLong("filterFileSize") != null) {
            optioins.setFilterFileSize(params.getLong("filterFileSize"));
        } else {
            optioins.setFilterFileSize(0L);
        }
        if (params != null && params.containsKey("maxSize") && params.getLong("maxSize") != null) {
            optioins.setMaxSize(params.getLong("maxSize"));
        } else {
            optioins.setMaxSize(null);
        }
        if (params != null && params.containsKey("isNeedDetail") && params.getBoolean("isNeedDetail") != null) {
            isNeedDetail = params.getBoolean("isNeedDetail");
        }
        if (params != null && params.containsKey("isNeedAlbum") && params.getBoolean("isNeedAlbum") != null) {
            optioins.setNeedAlbum(params.getBoolean("isNeedAlbum"));
        }
        if (params != null && params.containsKey("extraApps") && params.getJSONArray("extraApps") != null && params.getJSONArray("extraApps").size() > 0) {
            optioins.setExtraApps(params.getJSONArray("extraApps").toArray(new String[] {}));
        }
        if (params != null && params.containsKey("copyIfNeed") && params.getBoolean("copyIfNeed") != null) {
            isCopyIfNeed = params.getBoolean("copyIfNeed");
        }

        // The picker always starts at the external storage root; this method reads no path key.
        optioins.setPath(Environment.getExternalStorageDirectory().getAbsolutePath());
        // The options travel as the extra_options extra, and MainActivity's answer comes back
        // through onActivityResult under REQUEST_CODE.
        intents.putExtra("extra_options", optioins);
        ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intents, REQUEST_CODE);
    }

    /**
     * Lists files under a path without any picker screen, off the UI thread, and answers the
     * callback passed in rather than the stored field. A null params throws on the first
     * containsKey and is answered as code "1" by the catch; a missing Activity context returns
     * without answering.
     */
    @JSMethod(uiThread = false)
    public void getFilesWithoutUiAsync(JSONObject params, JSCallback callback) {
        try {
            if (mWXSDKInstance == null || !(mWXSDKInstance.getContext() instanceof Activity)) return;

            // The root defaults to external storage; a non-empty path key overrides it.
            var path = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (params.containsKey("path") && !TextUtils.isEmpty(params.getString("path"))) {
                path = params.getString("path");
            }

            FileTypeFilter filefilter = null;
            // fileTypes wins over skipTypes: skipTypes is used only when fileTypes is absent or
            // empty, and is passed as the second constructor argument.
            if (params.containsKey("fileTypes") && params.getJSONArray("fileTypes") != null && params.getJSONArray("fileTypes").size() > 0) {
                String[] mutipleFileTypes = params.getJSONArray("fileTypes").toArray(new String[] {});
                filefilter = new FileTypeFilter(mutipleFileTypes);
            } else if (params.containsKey("skipTypes") && params.getJSONArray("skipTypes") != null && params.getJSONArray("skipTypes").size() > 0) {
                String[] mutipleFileTypes = params.getJSONArray("skipTypes").toArray(new String[] {});
                filefilter = new FileTypeFilter(null, mutipleFileTypes);
            }
            boolean isNeedRareFiles = false;
            if (params.containsKey("isNeedRareFiles") && params.getBoolean("isNeedRareFiles") != null) {
                isNeedRareFiles = params.getBoolean("isNeedRareFiles");
            }

            boolean filterIsGreater = true;
            long filterFileSize = 0;
            if (params.containsKey("filterIsGreater") && params.getBoolean("filterIsGreater") != null) {
                filterIsGreater = params.getBoolean("filterIsGreater");
            }
            if (params.containsKey("filterFileSize") && params.getLong("filterFileSize") != null) {
                filterFileSize = params.getLong("filterFileSize");
            }

            // With neither list given, a filter built from an empty type array is passed instead
            // of null.
            List<File> listFilesTmp = FileListUtils.getFileList(path, filefilter == null ? new FileTypeFilter(new String[0]) : filefilter, filterIsGreater, filterFileSize, isNeedRareFiles);
            var mFileModels = new ArrayList<FileEntity>();
            if (listFilesTmp != null && listFilesTmp.size() > 0) {

                var files = listFilesTmp.toArray(new File[0]);
                // newest first
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && files.length >100) {
                    Arrays.parallelSort(files, new Comparator<File>() {
                        @Override
                        public int compare(File f0, File f1) {
                            if (f0==null||f1==null)return 0;
                            // res is f1's time minus f0's, so a newer f1 gives 1 and sorts ahead
                            // of f0: with f0 at 200 and f1 at 500, res is 300 and f1 comes first.
                            // The sign is mapped to -1, 0 or 1 because the long difference may not
                            // fit in an int.
                            long res = f1.lastModified() - f0.lastModified();
                            if (res > 0) {
                                return 1;
                            } else if (res == 0) {
                                return 0;
                            } else {
                                return -1;
                            }
                        }

                        @Override
                        public boolean equals(Object o) {
                            return true;
                        }
                    });
                } else {
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File f0, File f1) {
                            if (f0==null||f1==null)return 0;
                            long res = f1.lastModified() - f0.lastModified();
                            if (res > 0) {
                                return 1;
                            } else if (res == 0) {
                                return 0;
                            } else {
                                return -1;
                            }
                        }

                        @Override
                        public boolean equals(Object o) {
                            return true;
                        }
                    });
                }
                List<File> tmplist = Arrays.asList(files);
                if (tmplist.size() > 0) {
                    for (int k = 0; k < tmplist.size(); k++) {
                        long mFileSize = 0;
                        String mFileSuffix = "";
                        // Size is the file's length, read once it opens. If the file cannot be
                        // opened, the entry is still added with size 0 and an empty suffix.
                        try (FileInputStream in = new FileInputStream(tmplist.get(k))) {
                            mFileSize = tmplist.get(k).length();
                            // The suffix is the text after the last dot of the name, for example
                            // "/sdcard/a.pdf" gives "pdf"; a name with no dot has none.
                            mFileSuffix = suffixOf(tmplist.get(k).getName());
                        } catch (Exception e) {
                            Logger.error(e, "get listFilesTmp suffix fail");
                            ACRA.getErrorReporter().handleException(e);
                        }

                        // Each entry holds the name, full path, modification time, size and
                        // suffix, in the sorted order.
                        mFileModels.add(new FileEntity(tmplist.get(k).getName(), tmplist.get(k).getPath(), tmplist.get(k).lastModified(), mFileSize, mFileSuffix));
                    }

                }else {
                    for (int j = 0; j < listFilesTmp.size(); j++) {
                        long mFileSize = 0;
                        String mFileSuffix = "";
                        try (FileInputStream in = new FileInputStream(listFilesTmp.get(j))) {
                            mFileSize = listFilesTmp.get(j).length();
                            mFileSuffix = suffixOf(listFilesTmp.get(j).getName());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mFileModels.add(new FileEntity(listFilesTmp.get(j).getName(), listFilesTmp.get(j).getPath(), listFilesTmp.get(j).lastModified(), mFileSize, mFileSuffix));
                    }
                }
            }


            // Success carries the entity list, which is empty when nothing matched.
            if (callback != null) {
                JSONObject resMap = new JSONObject();
                resMap.put("code", "0");
                resMap.put("msg", "success");
                resMap.put("data", mFileModels);
                callback.invoke(resMap);
            }
        } catch (Exception e) {
            // Any exception on the way answers with code "1", the exception message and null data.
            if (callback != null) {
                JSONObject resMap = new JSONObject();
                resMap.put("code", "1");
                resMap.put("msg", e.getMessage());
                resMap.put("data", null);
                callback.invoke(resMap);
            }
        }
    }

    /**
     * Acts only on the result of chooseFileAction's request while a callback is pending; other
     * request codes, or a result with no pending callback, are only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info("choose file onActivityResult:" + requestCode + ", " + resultCode);
        if (requestCode == REQUEST_CODE && callback != null) {
            try {
                // A null Intent or one without the respond extra is reported as a user cancel with
                // code "1".
                if (data != null && data.hasExtra("respond")) {
                    Logger.debug("\u539f\u751f\u9875\u9762\u8fd4\u56de----%s", data.getStringArrayListExtra("respond"));
                    List<String> paths = data.getStringArrayListExtra("respond");
                    // Copying into private storage is tried only below Android 11 (API 30); from
                    // that version on the paths pass through unchanged.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        tryCopyFilesIfNeed(paths);
                    }
                    JSONObject resMap = new JSONObject();
                    resMap.put("code", "0");
                    resMap.put("msg", "success");
                    resMap.put("data", paths);
                    // dataDetail lists one entity per path in the same order, built from
                    // File.length and lastModified, which give 0 for a path that does not exist.
                    if (isNeedDetail) {
                        var details = new ArrayList<FileEntity>();
                        if (paths != null && paths.size() > 0) {
                            for (var path : paths) {
                                var f = new File(path);
                                var size = f.length();
                                // As in the listing, the suffix is taken from the name.
                                var mFileSuffix = suffixOf(f.getName());
                                details.add(new FileEntity(f.getName(), path, f.lastModified(), size, mFileSuffix));
                            }
                        }
                        resMap.put("dataDetail", details);
                    }
                    callback.invoke(resMap);
                } else {
                    callback.invoke(new HashMap<String, Object>() {
                        {
                            put("code", "1");
                            put("msg", "user canceled");
                        }
                    });
                }
            } catch (Throwable e) {
                // Any throwable, including one from copying or building details, is answered with
                // code "1" and its text and also sent to the ACRA reporter.
                Logger.error(e, "choose file error");
                callback.invoke(new HashMap<String, Object>() {
                    {
                        put("code", "1");
                        put("msg", "Error:" + e.toString());
                    }
                });
                ACRA.getErrorReporter().handleException(e);
            }
            // Clearing the callback after every outcome answers each chooseFileAction at most
            // once; a later result with the same code is ignored.
            callback = null;
        }
    }

    /** The text after the name's last dot, or "" when the name has none. */
    private static String suffixOf(String name) {
        // For "a.tar.gz" this gives "gz"; a trailing dot as in "a." gives "".
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * Two files count as equal when their lengths and bytes match; an unreadable one counts as
     * different.
     */
    private boolean isFileEqual(File f1, File f2) {
        // Different lengths end the check at once without opening either file.
        if (f1.length() == f2.length()) {
            try (InputStream in1 = new BufferedInputStream(new FileInputStream(f1));
                 InputStream in2 = new BufferedInputStream(new FileInputStream(f2))) {
                int b;
                // Both streams are read a byte at a time and the loop runs while the bytes match;
                // both returning -1 together means every byte matched, while the first differing
                // byte or one stream ending early leaves the loop and returns false.
                while ((b = in1.read()) == in2.read()) {
                    if (b == -1) {
                        return true;
                    }
                }
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Answers with the bare path string rather than a code and msg map.
     */
    @JSMethod(uiThread = true)
    public void getExternalStorageDirectory(JSONObject params, JSCallback callback) {
        callback.invoke(Environment.getExternalStorageDirectory().getAbsolutePath());
    }
 
}
