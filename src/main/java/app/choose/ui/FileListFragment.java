/*
 * Shows one page of a file picker: files found under a fixed set of folders, newest first,
 * filtered by type and size, searchable by name, and selectable into a selection list shared
 * through MainActivity.listSelectedFiles. newInstance turns "@"-prefixed paths into absolute ones.
 * initData builds the filter and adapter, then scans on a background thread and posts the sorted
 * result back to the UI thread. Clicks either toggle a path in multi mode or replace the selection
 * and finish the activity in choose mode. allFiles keeps the full scan result while files holds
 * what the adapter shows, so search can narrow and restore the list.
 */
package app.choose.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.FileListAdapter;

import base.BaseFragment;

import com.elrovex.choosefiles.ChooseFilesModule;
import com.elrovex.choosefiles.MainActivity;
import com.elrovex.choosefiles.R;
import com.elrovex.choosefiles.model.ParamEntity;
import com.elrovex.choosefiles.widget.EmptyRecyclerView;

import filter.FileTypeFilter;

import logging.Logger;

import util.FileUtils;
import util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.acra.ACRA;

public class FileListFragment extends BaseFragment {
    private FileListAdapter adapter;
    private EmptyRecyclerView recyclerView;
    private View emptyView;
    /**
     * List shown by the adapter; replaced by updateFiles and refilled in place by search.
     */
    List<File> files = new ArrayList<>();
    /**
     * Full sorted scan result; search filters from it and restores from it.
     */
    private final List<File> allFiles = new ArrayList<>();
    private EditText searchBox;
    private ParamEntity options;
    private FileTypeFilter fileFilter;
    /**
     * Absolute folders to scan, filled only by newInstance.
     */
    private ArrayList<String> searchPaths = new ArrayList<>();


    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_com_use_all, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recylerview);
        emptyView = view.findViewById(R.id.empty_view);
        searchBox = view.findViewById(R.id.et_search);
    }


    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        options = getActivity().getIntent().getParcelableExtra("extra_options");
        // The picker may be started without options: the defaults then apply.
        if (options == null) {
            options = new ParamEntity();
        }
        // Without mounted external storage the page stops here, with no adapter, listeners or
        // scan, so later calls that check adapter for null do nothing.
        if (!isStorageMounted()) {
            Toast.makeText(getActivity(), R.string.lfile_NotFoundPath, Toast.LENGTH_SHORT).show();
            return;
        }
        fileFilter = new FileTypeFilter(options.getFileTypes(), options.getSkipTypes());
        // The adapter starts on the still empty files list and uses the selection list shared by
        // every page, so a pick on one tab is part of the same selection on all.
        adapter = new FileListAdapter(files, getActivity(), fileFilter, options.isMutilyMode(), options.isFilterIsGreater(), 0L, MainActivity.listSelectedFiles);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        adapter.setIconStyle(options.getIconStyle());
        recyclerView.setAdapter(adapter);
        recyclerView.setmEmptyView(emptyView);
        setListeners();
        showLoading();
        // Scanning runs off the UI thread; loadFiles posts the results back.
        new Thread(() -> loadFiles()).start();
    }




    private void loadFiles() {
        final List<File> files = findFiles();
        // A screen left during the scan has no activity left to show the list on.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Both posts run in order on the UI thread, so the list is updated before the loading view
        // is hidden.
        activity.runOnUiThread(() -> updateFiles(files));
        activity.runOnUiThread(this::hideLoading);
    }

    /**
     * Sort files by last modification date, show newer files at first.
     * 根据文件修改时间，对文件进行排序
     */
    private void updateFiles(List<File> files) {
        // An empty scan keeps the current lists, so the adapter is handed the existing files list.
        if (files.size() > 0) {
            File[] filesArray = files.toArray(new File[0]);
            // Arrays.parallelSort is available from API 24; it is used only for more than 100
            // files, and smaller arrays use Arrays.sort.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && filesArray.length > 100) {
                Arrays.parallelSort(filesArray, new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        if (o1 == null || o2 == null) {
                            return 0;
                        }
                        // The sign of the time difference decides order: o1 at 1000 ms and o2 at
                        // 2000 ms give diff 1000 and result 1, so o2, the newer file, sorts first.
                        long diff = o2.lastModified() - o1.lastModified();
                        if (diff > 0) {
                            return 1;
                        } else if (diff == 0) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }

                    @Override
                    public boolean equals(Object obj) {
                        return true;
                    }
                });
            } else {
                Arrays.sort(filesArray, new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        if (f1 == null || f2 == null) {
                            return 0;
                        }
                        // Same newest-first rule as the parallel branch.
                        long diff = f2.lastModified() - f1.lastModified();
                        if (diff > 0) {
                            return 1;
                        } else if (diff == 0) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }

                    public boolean equals(Object obj) {
                        return true;
                    }

                });
            }

            // A fresh list becomes files and allFiles is refilled from it, so the two are separate
            // lists in the same sorted order.
            this.files = new ArrayList<>(Arrays.asList(filesArray));
            this.allFiles.clear();
            this.allFiles.addAll(this.files);
        }

        adapter.setFiles(this.files);
        adapter.refresh();
    }

    private void toggleSelection(int pos) {

        // pos indexes files, the list the adapter currently shows, which may be a search subset.
        String path = files.get(pos).getAbsolutePath();

        if (options != null && options.isMutilyMode()) {
            // 多选
            if (MainActivity.listSelectedFiles.contains(path)) {
                // Deselecting is always allowed, even at the limit.
                MainActivity.listSelectedFiles.remove(path);
            } else {

                // 选择数量超过指定数量
                boolean isOutSize = options != null && options.getMaxNum() > 0 && MainActivity.listSelectedFiles.size() >= options.getMaxNum();
                // With maxNum 3 and three paths selected, a fourth add is refused; maxNum of 0 or
                // less means no limit. The row is redrawn and nothing is added.
                if (isOutSize) {
                    Toast.makeText(getActivity(), R.string.lfile_OutSize, Toast.LENGTH_SHORT).show();
                    if (adapter != null) {
                        adapter.notifyItemChanged(pos);
                    }
                    return;
                }

                MainActivity.listSelectedFiles.add(path);
            }

            // Both helpers see the selection after the change.
            FileUtils.notifySelectionChanged(this.options, path, getActivity(), adapter, pos);

            UiUtils.updateSelectedCount(MainActivity.listSelectedFiles, getActivity());

        } else if (options != null && options.isChooseMode()) {
            // 单选
            MainActivity.listSelectedFiles.clear();
            // Choose mode keeps exactly one path and returns at once.
            MainActivity.listSelectedFiles.add(path);
            returnSelection();
        } else {
            // With neither mode set, clicks only show a tip.
            Toast.makeText(getActivity(), R.string.lfile_ChooseTip, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void selectAll(boolean all) {
        if (adapter != null) {
            // Passes files, the list currently shown, which may be a search subset.
            FileUtils.selectAll(options, files, all, getActivity());
            adapter.refresh();
        }
    }

    public static FileListFragment newInstance(ArrayList<String> searchPaths) {
        FileListFragment f = new FileListFragment();

        // Each "@" is replaced with the external storage root, e.g. "@/Download" becomes
        // <root>/Download; the caller's list is sorted in place first, so folders are scanned in
        // alphabetical order.
        String sdRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        Collections.sort(searchPaths);
        for (String st : searchPaths) {
            f.searchPaths.add(st.replace("@", sdRoot));
        }

        return f;
    }


    /**
     * Returns the shared selection to the caller under "respond" and finishes the activity; an
     * empty selection does nothing.
     */
    public final void returnSelection() {
        // 长度超过最大数量
        if (options != null && options.isChooseMode() && options.getMaxNum() > 0
                && MainActivity.listSelectedFiles.size() > options.getMaxNum()) {
            Toast.makeText(getActivity(), R.string.lfile_OutSize, Toast.LENGTH_SHORT).show();
            return;
        }
        List<String> listSelectedFiles = MainActivity.listSelectedFiles;
        if (listSelectedFiles != null && listSelectedFiles.size() > 0) {
            Intent data = new Intent();
            // The cast requires the shared list to be an ArrayList at runtime; otherwise it throws
            // ClassCastException.
            data.putStringArrayListExtra("respond", (ArrayList<String>) MainActivity.listSelectedFiles);
            getActivity().setResult(ChooseFilesModule.REQUEST_CODE, data);
            getActivity().finish();
        }

    }

    public final boolean isStorageMounted() {
        // True only in the mounted read-write state; read-only media count as not mounted.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    public List<File> findFiles() {
        List<File> allFiles = new ArrayList<>();
        for (String dir : searchPaths) {
            // Each folder is filtered by the type filter and the size threshold; results are
            // concatenated in searchPaths order, with no deduplication across folders.
            List<File> files = FileUtils.getFileList(dir, fileFilter, options.isFilterIsGreater(), options.getFilterFileSize());
            Logger.info("find " + files.size() + " files in :" + dir);
            allFiles.addAll(files);
        }

        return allFiles;
    }


    public final void setListeners() {
        //单个item的事件
        adapter.setOnItemClickListener((pos) -> toggleSelection(pos));


        // Search is a case-sensitive substring match on file names: "rep" matches report.pdf but
        // not Report.pdf; clearing the box restores allFiles.
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(editable.toString())) {
                    if (adapter != null) {
                        // files is refilled in place because it is the list the adapter was given.
                        files.clear();
                        files.addAll(allFiles);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    List<File> list = new ArrayList<>();
                    if (allFiles != null && allFiles.size() > 0) {
                        for (int i = 0; i < allFiles.size(); i++) {
                            if (allFiles.get(i).getName().contains(editable.toString())) {
                                list.add(allFiles.get(i));
                            }
                        }
                    }
                    if (adapter != null) {
                        files.clear();
                        files.addAll(list);
                        adapter.notifyDataSetChanged();
                    }
                }


            }

        });

        // Scrolling hides the keyboard when it is showing.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //滑动时收起软键盘
                if (UiUtils.isSoftInputShown(getActivity(), searchBox)) {
                    UiUtils.hideSoftInput(getActivity());
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Redraws rows so that selections changed on other pages through the shared list show
            // here; any exception is logged and reported through ACRA instead of escaping
            // onResume.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Logger.error(e, "onResume notify data set change fail");
            ACRA.getErrorReporter().handleException(e);
        }

    }
}
