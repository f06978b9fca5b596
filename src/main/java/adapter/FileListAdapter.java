/*
 * Binds a list of File objects to rows inflated from lfile_item_file. setFiles only swaps the
 * reference, so the caller must call refresh afterwards or the RecyclerView keeps showing the old
 * rows. onBindViewHolder fills each row. For a folder it lists the folder again on every bind
 * through countEntries, using the FileTypeFilter and size rule the adapter was built with. The
 * adapter never changes selected; it only reads it while binding. Clicks go back to the one
 * OnItemClickListener as an adapter position.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrovex.choosefiles.R;

import java.io.File;
import java.util.List;

import files.FileListUtils;
import filter.FileTypeFilter;
import utils.FileSizeUtils;

/**
 * Rows of files and folders: icon, name, size and date (a folder shows how many of its entries
 * pass the filters), and in multi mode a check box that shows whether the path is in selected.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.Holder> {
    /**
     * Gets the row's current adapter position, never NO_POSITION.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /** Icon colours of the icon styles 1, 2 and 3 (below 1 counts as 1); higher styles are grey. */
    private static final int[] ICON_COLORS = {Color.rgb(0x42, 0x85, 0xF4), Color.rgb(0xFB, 0x8C, 0x00), Color.rgb(0x43, 0xA0, 0x47), Color.GRAY};

    /**
     * Replaced by setFiles and may be null, which getItemCount treats as an empty list.
     */
    private List<File> files;
    private final Context context;
    private final FileTypeFilter filter;
    private final boolean multiMode;
    private final boolean isGreater;
    private final long fileSize;
    /**
     * Absolute paths of the checked files. It is only read here, so a change shows only after
     * refresh or a rebind; null means nothing is checked.
     */
    private final List<String> selected;
    /**
     * Starts at 0, which the clamp in onBindViewHolder treats as style 1.
     */
    private int iconStyle;
    private OnItemClickListener listener;

    public FileListAdapter(List<File> files, Context context, FileTypeFilter filter, boolean multiMode, boolean isGreater, long fileSize, List<String> selected) {
        this.files = files;
        this.context = context;
        this.filter = filter;
        this.multiMode = multiMode;
        this.isGreater = isGreater;
        this.fileSize = fileSize;
        this.selected = selected;
    }

    public void setIconStyle(int iconStyle) {
        this.iconStyle = iconStyle;
    }

    public void setFiles(List<File> files) {
        this.files = files;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.lfile_item_file, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        File file = files.get(position);
        holder.name.setText(file.getName());
        // Uses the device's default time zone; a file that no longer exists has lastModified 0 and
        // shows the epoch.
        String date = DateFormat.format("yyyy-MM-dd HH:mm", file.lastModified()).toString();
        if (file.isDirectory()) {
            holder.icon.setImageResource(R.drawable.lfile_ic_folder);
            // The count comes from listing the folder each time the row is bound, not from a
            // stored value.
            holder.detail.setText(context.getString(R.string.lfile_ItemCount, countEntries(file)) + "  " + date);
            // Folders never get a check box, even in multi mode.
            holder.check.setVisibility(View.GONE);
        } else {
            holder.icon.setImageResource(R.drawable.lfile_ic_file);
            holder.detail.setText(FileSizeUtils.formatFileSize(file.length()) + "  " + date);
            holder.check.setVisibility(multiMode ? View.VISIBLE : View.GONE);
            // Set on every bind because holders are recycled; skipping it would leave a row
            // showing the previous file's checked state.
            holder.check.setChecked(selected != null && selected.contains(file.getAbsolutePath()));
        }
        // Clamps the style to 1..4 before subtracting one. Example: iconStyle 0 gives max(0,1)=1,
        // then min(1,4)=1, so index 0; iconStyle 7 gives min(7,4)=4, so index 3, grey.
        holder.icon.setColorFilter(ICON_COLORS[Math.min(Math.max(iconStyle, 1), ICON_COLORS.length) - 1]);
        holder.itemView.setOnClickListener(v -> {
            // Read at click time instead of capturing position, since rows may have moved since
            // binding; NO_POSITION means the row is being removed or the data was just replaced.
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) {
                listener.onItemClick(pos);
            }
        });
    }

    /** The folder's sub-folders plus the files that pass the type and size filters. */
    private int countEntries(File dir) {
        // listFiles returns null when dir can't be read, which counts as 0. With a filter, only
        // the entries it accepts are seen, folders included.
        File[] children = filter == null ? dir.listFiles() : dir.listFiles(filter);
        int count = 0;
        if (children != null) {
            for (File child : children) {
                // Folders count whatever their size; files must also pass
                // FileListUtils.matchesSize with the adapter's isGreater and fileSize.
                if (child.isDirectory() || FileListUtils.matchesSize(child, isGreater, fileSize)) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public int getItemCount() {
        return files == null ? 0 : files.size();
    }

    /**
     * Finds the row's views once, when the row is created, so binding doesn't search the view tree
     * again.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView detail;
        final CheckBox check;

        Holder(View view) {
            super(view);
            icon = view.findViewById(R.id.iv_type);
            name = view.findViewById(R.id.tv_name);
            detail = view.findViewById(R.id.tv_detail);
            check = view.findViewById(R.id.cb_choose);
        }
    }
}
