/*
 * Decides by file suffix which files a folder listing keeps. The constructors lower-case each type
 * and strip one leading dot before storing it in fileTypes or skipTypes. accept then takes a
 * lower-cased suffix and checks it against those sets.
 */
package filter;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;

/**
 * Desc   : 自定义文件类型过滤器
 */
public class FileTypeFilter implements FileFilter {

    /**
     * 用户要过滤的文件格式
     */
    public HashSet<String> fileTypes = new HashSet<>();

    /**
     * 跳过这些后缀的文件
     */
    public HashSet<String> skipTypes = new HashSet<>();

    public FileTypeFilter(String[] types) {
        addLowersToSet(types, fileTypes);
    }

    public FileTypeFilter(String[] fileTypes, String[] skipTypes) {
        addLowersToSet(fileTypes, this.fileTypes);
        addLowersToSet(skipTypes, this.skipTypes);
    }

    @Override
    public boolean accept(File pathname) {
        // Directories are always accepted so that browsing can go into them whatever the type
        // lists hold.
        if (pathname.isDirectory()) return true;
        // Lower-casing here and in addLowersToSet makes matching case-insensitive, so "Report.PDF"
        // matches "pdf".
        String fileName = pathname.getName().toLowerCase();
        String suffix = fileName;

        //过滤条件比较
        int index = suffix.lastIndexOf('.');
        // An index above 0 ignores a leading dot, so ".bashrc" stays whole and then counts as
        // having no suffix. A name with no dot is used whole, so "notes" is compared as "notes".
        if (index > 0) {
            // Only the last dot counts, so "archive.tar.gz" yields "gz".
            suffix = suffix.substring(index + 1);
        }
        // Example: "a.gifffff" has a 7-character suffix, so it becomes "" and matches only an
        // empty type entry.
        if (suffix.length() > 5) {
            //后缀长度大于5的文件视为无后缀,如: p.7788899 a.gifffff
            suffix = "";
        }

        // A non-empty fileTypes is a whitelist and skipTypes is then ignored.
        if (fileTypes.size() > 0) {
            // With fileTypes {"pdf"}, "a.pdf" passes and "a.doc" fails.
            return fileTypes.contains(suffix);
        } else {
            // When both sets are empty, every file passes.
            return !skipTypes.contains(suffix);
        }
    }

    /**
     * Fills whichever set the caller passes, so it serves both fileTypes and skipTypes; a null or
     * empty array adds nothing.
     */
    public final void addLowersToSet(String[] types, HashSet<String> set) {
        if (null != types && types.length != 0) {
            for (int i = 0; i < types.length; i++) {
                String type = types[i];
                type = type.toLowerCase();
                // Only one leading dot is stripped, so ".PDF" and "pdf" both store "pdf".
                if (type.startsWith(".")) {
                    type = type.substring(1);
                }
                set.add(type);
            }
        }
    }
}
