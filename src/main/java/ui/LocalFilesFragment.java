/*
 * initData reads the options from the activity intent, requires mounted storage, and builds the
 * filter and the adapter before the first open. open refills the entries list in place for one
 * folder and refreshes the adapter. A tap on an entry either opens a folder or changes the
 * selection, which lives in the static MainActivity.listSelectedFiles shared with FileUtils and
 * UiUtils. The up button walks back towards the start folder but never above it.
 */
package ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.elrovex.choosefiles.MainActivity;
import com.elrovex.choosefiles.R;
import com.elrovex.choosefiles.model.ParamEntity;
import com.elrovex.choosefiles.widget.EmptyRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import adapter.FileListAdapter;
import base.BaseFragment;
import files.FileListUtils;
import filter.FileTypeFilter;
import util.FileUtils;
import util.UiUtils;

/**
 * The "local files" page: browses folders from ParamEntity's path (the storage root when none),
 * folders first, with the type and size filters on the files and the selection rules of
 * FileListFragment.
 */
public class LocalFilesFragment extends BaseFragment {
    private EmptyRecyclerView recyclerView;
    private View emptyView;
    private TextView tvPath;
    private TextView tvUp;
    private ParamEntity options;
    private FileTypeFilter filter;
    private FileListAdapter adapter;
    private final List<File> entries = new ArrayList<>();
    private File startDir;
    private File currentDir;

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lfile_fragment_local, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.rv_local);
        emptyView = view.findViewById(R.id.local_empty);
        tvPath = view.findViewById(R.id.tv_path);
        tvUp = view.findViewById(R.id.tv_back_up);
    }

    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        // The options arrive as a Parcelable under extra_options; without them the defaults of a
        // new ParamEntity apply.
        options = getActivity().getIntent().getParcelableExtra("extra_options");
        if (options == null) {
            options = new ParamEntity();
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(getActivity(), R.string.lfile_NotFoundPath, Toast.LENGTH_SHORT).show();
            // Returning here leaves adapter and currentDir null and the up button without a
            // listener, which is why selectAll and onResume check the adapter for null.
            return;
        }
        startDir = new File(TextUtils.isEmpty(options.getPath()) ? Environment.getExternalStorageDirectory().getAbsolutePath() : options.getPath());
        filter = new FileTypeFilter(options.getFileTypes(), options.getSkipTypes());
        adapter = new FileListAdapter(entries, getActivity(), filter, options.isMutilyMode(), options.isFilterIsGreater(), options.getFilterFileSize(), MainActivity.listSelectedFiles);
        adapter.setIconStyle(options.getIconStyle());
        adapter.setOnItemClickListener(this::onEntryClick);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setmEmptyView(emptyView);
        tvUp.setOnClickListener(v -> {
            // Both checks keep navigation at or below startDir: at the start folder, or at a
            // file-system root, the tap does nothing.
            if (!currentDir.equals(startDir) && currentDir.getParentFile() != null) {
                open(currentDir.getParentFile());
            }
        });
        open(startDir);
    }

    /** Shows dir's sub-folders (by name) and then its files that pass the filters (by name). */
    private void open(File dir) {
        currentDir = dir;
        tvPath.setText(dir.getAbsolutePath());
        tvUp.setEnabled(!dir.equals(startDir));
        entries.clear();
        // listFiles returns null when the folder cannot be read; the list then stays empty and the
        // page shows no entries.
        File[] children = dir.listFiles(filter);
        if (children != null) {
            for (File child : children) {
                if (child.getName().startsWith(".")) {
                    continue;
                }
                // Folders are kept whatever their size; only files must also pass the size limit
                // from the options.
                if (child.isDirectory() || FileListUtils.matchesSize(child, options.isFilterIsGreater(), options.getFilterFileSize())) {
                    entries.add(child);
                }
            }
        }
        // false sorts before true, so folders come first. Within each group names compare
        // case-insensitively, e.g. folder b, then a.pdf, then B.txt.
        entries.sort(Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(f -> f.getName().toLowerCase()));
        adapter.refresh();
    }

    private void onEntryClick(int pos) {
        File file = entries.get(pos);
        if (file.isDirectory()) {
            open(file);
            return;
        }
        String path = file.getAbsolutePath();
        // This is the shared static list, so changes made here are seen by every page and by
        // FileUtils.
        List<String> selected = MainActivity.listSelectedFiles;
        if (options.isMutilyMode()) {
            if (selected.contains(path)) {
                selected.remove(path);
            } else if (options.getMaxNum() > 0 && selected.size() >= options.getMaxNum()) {
                Toast.makeText(getActivity(), R.string.lfile_OutSize, Toast.LENGTH_SHORT).show();
                adapter.notifyItemChanged(pos);
                return;
            } else {
                selected.add(path);
            }
            // This runs after the add or remove, so a file that pushes the total over maxSize is
            // taken back out there. Multi mode is tested before choose mode, so it wins when both
            // are set.
            FileUtils.notifySelectionChanged(options, path, getActivity(), adapter, pos);
            UiUtils.updateSelectedCount(selected, getActivity());
        } else if (options.isChooseMode()) {
            // In choose mode the tap replaces the whole selection with this one file and returns a
            // copy of it at once as the respond list.
            selected.clear();
            selected.add(path);
            Intent data = new Intent();
            data.putStringArrayListExtra("respond", new ArrayList<>(selected));
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        } else {
            Toast.makeText(getActivity(), R.string.lfile_ChooseTip, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void selectAll(boolean all) {
        if (adapter != null) {
            // Only the entries of the current folder are selected or cleared.
            FileUtils.selectAll(options, entries, all, getActivity());
            adapter.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            // The selection can change while the page is not resumed, so the rows are rebound to
            // its current state.
            adapter.notifyDataSetChanged();
        }
    }
}
