/*
 * Walks a folder tree depth-first and adds to one shared list each file that the type filter lets
 * through and whose length passes the size test. getFileList starts the walk and collect recurses
 * into folders.
 */
package files;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import filter.FileTypeFilter;

/** Scans a folder tree for the files that pass a type filter and a size filter. */
public class FileListUtils {
    /**
     * Every file under dir (sub-folders included) that the filter accepts and whose length is at
     * least size bytes (isGreater) or at most size bytes (!isGreater). Hidden files and folders
     * (names starting with ".") are scanned only with isNeedRareFiles. A missing folder gives an
     * empty list.
     */
    public static List<File> getFileList(String dir, FileTypeFilter filter, boolean isGreater, long size, boolean isNeedRareFiles) {
        List<File> result = new ArrayList<>();
        if (dir != null) {
            collect(new File(dir), filter, isGreater, size, isNeedRareFiles, result);
        }
        return result;
    }

    private static void collect(File dir, FileTypeFilter filter, boolean isGreater, long size, boolean isNeedRareFiles, List<File> result) {
        // Passing the filter to listFiles drops files by type there; FileTypeFilter accepts every
        // directory, so recursion still reaches sub-folders.
        File[] children = filter == null ? dir.listFiles() : dir.listFiles(filter);
        // listFiles returns null for a path that is not a readable folder, which quietly ends this
        // branch.
        if (children == null) {
            return;
        }
        for (File child : children) {
            // This check runs before the directory test, so a hidden folder is skipped together
            // with everything in it.
            if (!isNeedRareFiles && child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collect(child, filter, isGreater, size, isNeedRareFiles, result);
            } else if (matchesSize(child, isGreater, size)) {
                result.add(child);
            }
        }
    }

    /** Whether the file's length is at least size bytes (isGreater) or at most size bytes. */
    public static boolean matchesSize(File file, boolean isGreater, long size) {
        // Both bounds are inclusive: with size 1024, a file of 1024 bytes passes either way.
        return isGreater ? file.length() >= size : file.length() <= size;
    }
}
