/*
 * Selection helpers that both act on the static MainActivity.listSelectedFiles. selectAll adds or
 * removes paths and runs notifySelectionChanged after each add. It passes no adapter, so nothing
 * is redrawn there, and it then broadcasts the new selection once through UiUtils.
 */
package util;

import android.app.Activity;
import android.widget.Toast;

import com.elrovex.choosefiles.MainActivity;
import com.elrovex.choosefiles.R;
import com.elrovex.choosefiles.model.ParamEntity;

import java.io.File;
import java.util.List;

import adapter.FileListAdapter;
import files.FileListUtils;
import filter.FileTypeFilter;

public class FileUtils {
    /** The picker's scan: FileListUtils.getFileList without hidden files. */
    public static List<File> getFileList(String dir, FileTypeFilter filter, boolean isGreater, long size) {
        return FileListUtils.getFileList(dir, filter, isGreater, size, false);
    }

    /**
     * Select-all in multi mode: adds the listed files (not folders) to MainActivity's selection,
     * up to maxNum (toast lfile_OutSize) and maxSize, or takes them out; then broadcasts it.
     */
    public static void selectAll(ParamEntity options, List<File> listed, boolean all, Activity activity) {
        List<String> selected = MainActivity.listSelectedFiles;
        // Outside multi mode nothing changes and no broadcast is sent.
        if (options == null || !options.isMutilyMode()) {
            return;
        }
        for (File file : listed) {
            String path = file.getAbsolutePath();
            if (!all) {
                // Clearing removes every listed path, folders included; a path that is not
                // selected is simply not found.
                selected.remove(path);
            } else if (file.isFile() && !selected.contains(path)) {
                // A maxNum of 0 or less means no limit. Reaching the limit stops the loop but
                // keeps earlier adds: with maxNum 3, two files selected and five listed, one is
                // added and then the toast shows.
                if (options.getMaxNum() > 0 && selected.size() >= options.getMaxNum()) {
                    Toast.makeText(activity, R.string.lfile_OutSize, Toast.LENGTH_SHORT).show();
                    break;
                }
                selected.add(path);
                notifySelectionChanged(options, path, activity, null, 0);
            }
        }
        UiUtils.updateSelectedCount(selected, activity);
    }

    /**
     * Called after path was added to or removed from MainActivity.listSelectedFiles: when the
     * options set a maxSize and the selection now adds up to more bytes, path is taken out again
     * with a toast. Redraws the row either way.
     */
    public static void notifySelectionChanged(ParamEntity options, String path, Activity activity, FileListAdapter adapter, int pos) {
        List<String> selected = MainActivity.listSelectedFiles;
        // The check runs only while path is still selected, so after a removal only the redraw
        // happens.
        if (options != null && options.getMaxSize() != null && selected.contains(path)) {
            long total = 0;
            for (String p : selected) {
                // File.length gives 0 for a path that no longer exists, so such entries add
                // nothing to the total.
                total += new File(p).length();
            }
            // For example, with maxSize 10 MB, 8 MB already selected plus a new 3 MB file make 11
            // MB, so the new file is removed.
            if (total > options.getMaxSize()) {
                selected.remove(path);
                Toast.makeText(activity, R.string.lfile_OutMaxSize, Toast.LENGTH_SHORT).show();
            }
        }
        if (adapter != null) {
            adapter.notifyItemChanged(pos);
        }
    }
}
