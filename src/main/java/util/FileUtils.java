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
     * Called after path was added to or removed from MainActivity.listSelectedFiles: when the
     * options set a maxSize and the selection now adds up to more bytes, path is taken out again
     * with a toast. Redraws the row either way.
     */
    public static void notifySelectionChanged(ParamEntity options, String path, Activity activity, FileListAdapter adapter, int pos) {
        List<String> selected = MainActivity.listSelectedFiles;
        if (options != null && options.getMaxSize() != null && selected.contains(path)) {
            long total = 0;
            for (String p : selected) {
                total += new File(p).length();
            }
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
