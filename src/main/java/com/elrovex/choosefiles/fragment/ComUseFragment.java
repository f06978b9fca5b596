/*
 * Lists files found under a set of storage folders, newest first, and lets the user pick one or
 * several to send back to the calling activity. The constructor turns '@'-rooted folder patterns
 * into absolute paths. initData builds the adapter, wires the listeners and scans the folders on a
 * background thread, then sorts and shows the result on the main thread. The selection lives in
 * the static MainActivity.listSelectedFiles, shared by every instance of this page, and chooseDone
 * returns it as the "respond" string list. allFiles keeps the full scan result, while files holds
 * what the search box currently lets through.
 */
package com.elrovex.choosefiles.fragment;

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

import com.elrovex.choosefiles.ChooseFilesModule;
import com.elrovex.choosefiles.MainActivity;
import com.elrovex.choosefiles.R;
import adapter.FileListAdapter;
import base.BaseFragment;
import filter.FileTypeFilter;
import com.elrovex.choosefiles.model.ParamEntity;
import util.FileUtils;
import util.UiUtils;
import com.elrovex.choosefiles.widget.EmptyRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import timber.log.Timber;

/**
 * Desc   :常用目录下的文件列表
 */
public class ComUseFragment extends BaseFragment {
    public ParamEntity paramEntity;
    public FileTypeFilter fileFilter;
    public FileListAdapter adapter;
    /**
     * Rows currently shown: a scan replaces it with a new list, and the search box then empties
     * and refills it in place.
     */
    public List<File> files;
    public EmptyRecyclerView recyclerView;
    public View emptyView;
    public EditText searchEdit;
    /**
     * Full sorted scan result that the search filters from; being final, it is only ever cleared
     * and refilled.
     */
    public final List<File> allFiles;
    /**
     * Absolute folder paths in the sorted order of their patterns, which getFileList scans in
     * turn.
     */
    public ArrayList<String> dirPaths;

    public ComUseFragment(ArrayList<String> dirPaths) {
        files = new ArrayList<>();
        allFiles = new ArrayList<>();
        // Root path that replaces every '@' in a pattern, not only a leading one.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        this.dirPaths = new ArrayList<>();
        // Sorts the caller's list in place, so the scan order follows the patterns' text order.
        Collections.sort(dirPaths);
        for (String item : dirPaths) {
            // '@' 代表 SDCard 的根目录, 使用 replace 方法，将其替换成对应的平台根目录
            this.dirPaths.add(item.replace("@", path));
        }
    }

    /**
     * The size cap is checked only in choose mode with a positive maxNum: with maxNum 3 and 4
     * picked, the limit message shows and nothing is returned. An empty selection also does
     * nothing; otherwise the paths go back with REQUEST_CODE as the result code and the activity
     * closes.
     */
    public final void chooseDone() {
        if (null != paramEntity && paramEntity.isChooseMode()) {
            //选择的模式下,判断是否大于最大值
            if (null != paramEntity && paramEntity.getMaxNum() > 0) {
                if (MainActivity.listSelectedFiles.size() > paramEntity.getMaxNum()) {
                    Toast.makeText(getActivity(), R.string.lfile_OutSize, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        if (MainActivity.listSelectedFiles != null && MainActivity.listSelectedFiles.size() > 0) {
            Intent intent = new Intent();
            // The cast needs the shared selection to be an ArrayList at run time, since
            // putStringArrayListExtra takes only that type.
            ArrayList<String> list = (ArrayList<String>) MainActivity.listSelectedFiles;
            intent.putStringArrayListExtra("respond", list);
            getActivity().setResult(ChooseFilesModule.REQUEST_CODE, intent);
            getActivity().finish();
        }
    }

    /**
     * Scans each folder with the type filter and the size rule from paramEntity, and joins the
     * results in folder order without removing duplicates. It reads fileFilter and paramEntity, so
     * it only works after initData has set them; initData calls it on its worker thread.
     */
    public List<File> getFileList() {
        List<File> fileList = new ArrayList<>();
        for (String path : dirPaths) {
            List<File> recentFilesByDir = FileUtils.getFileList(path, fileFilter, paramEntity.isFilterIsGreater(), paramEntity.getFilterFileSize());
            Timber.e("find " + recentFilesByDir.size() + " files in :" + path);
            fileList.addAll(recentFilesByDir);
        }
        return fileList;
    }

    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        paramEntity = getActivity().getIntent().getParcelableExtra("extra_options");
        // The picker may be started without options: the defaults then apply.
        if (paramEntity == null) {
            paramEntity = new ParamEntity();
        }
        // Without mounted external storage the page stops here, leaving adapter null and no
        // listeners attached; onResume's null check on adapter covers this case.
        if (!checkSDState()) {
            Toast.makeText(getActivity(), R.string.lfile_NotFoundPath, Toast.LENGTH_SHORT).show();
            return;
        }
        fileFilter = new FileTypeFilter(paramEntity.getFileTypes(), paramEntity.getSkipTypes());
        // The adapter starts on the still empty files list and shares the static selection list.
        adapter = new FileListAdapter(files, getActivity(), fileFilter, paramEntity.isMutilyMode(), paramEntity.isFilterIsGreater(), 0L, MainActivity.listSelectedFiles);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        adapter.setIconStyle(paramEntity.getIconStyle());//图标样式
        recyclerView.setAdapter(adapter);
        recyclerView.setmEmptyView(emptyView);
        initListener();
        showLoading();
        // Folder scanning runs off the main thread; only the sort and the adapter update go back
        // to it.
        new Thread(() -> {
            List<File> fileList = getFileList();
            // A screen left during the scan has no activity left to show the list on.
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                if (fileList.size() > 0) {
                    File[] fileArr = fileList.toArray(new File[0]);
                    // Uses the parallel sort only from API 24, where Arrays.parallelSort exists,
                    // and only for more than 100 files; smaller arrays get the plain sort with the
                    // same order.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && fileArr.length > 100){
                        Arrays.parallelSort(fileArr,new Comparator<File>(){
                            public int compare(File file, File newFile) {
                                if (file == null || newFile == null) {
                                    return 0;
                                }
                                // Orders newest first and returns only the sign rather than the
                                // long difference, which could overflow an int. With A modified at
                                // 100 and B at 200, compare(A, B) gets 100 and returns 1, so B
                                // comes before A.
                                long diff = newFile.lastModified() - file.lastModified();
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
                    }else {
                        Arrays.sort(fileArr, new Comparator<File>() {
                            @Override
                            public int compare(File o1, File o2) {
                                if (o1 == null || o2 == null) {
                                    return 0;
                                }
                                // Same newest-first rule as the parallel branch.
                                long diff = o2.lastModified() - o1.lastModified();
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
                    // A new list replaces files, so the adapter has to receive it through setFiles
                    // below; allFiles gets its own copy for the search box.
                    files = new ArrayList<>(Arrays.asList(fileArr));
                    allFiles.clear();
                    allFiles.addAll(files);
                }
                // If nothing was found, files stays the initial empty list and the refresh redraws
                // it empty.
                adapter.setFiles(files);
                adapter.refresh();
            });
            // Posted after the list update from the same thread, so the loader hides once that
            // runnable has run.
            activity.runOnUiThread(this::hideLoading);
        }).start();
    }

    public final void initListener() {
        adapter.setOnItemClickListener(position -> {
            boolean isSelectMax = false;
            // position indexes the filtered files list, not allFiles, so the path matches the row
            // the user tapped.
            String filepath = files.get(position).getAbsolutePath();
            //多选模式
            if (paramEntity != null && paramEntity.isMutilyMode()) {
                if (MainActivity.listSelectedFiles.contains(filepath)) {
                    MainActivity.listSelectedFiles.remove(filepath);
                } else {
                    //选择的模式下,判断是否大于最大值
                    if (null != paramEntity && paramEntity.getMaxNum() > 0) {
                        // Adding is refused once the count reaches maxNum. With maxNum 3 and 3
                        // picked, a fourth tap shows the limit message and redraws that row from
                        // the unchanged selection.
                        if (MainActivity.listSelectedFiles.size() >= paramEntity.getMaxNum()) {
                            isSelectMax = true;
                        }
                    }
                    if (isSelectMax) {
                        Toast.makeText(getActivity(), R.string.lfile_OutSize, Toast.LENGTH_SHORT).show();
                        if (adapter != null) {
                            adapter.notifyItemChanged(position);
                        }
                        return;
                    } else {
                        MainActivity.listSelectedFiles.add(filepath);
                    }
                }

                //判断是否超过了最大值
                FileUtils.notifySelectionChanged(paramEntity, filepath, getActivity(), adapter, position);
                UiUtils.updateSelectedCount(MainActivity.listSelectedFiles, getActivity());
            } else {
                //单选模式
                if (paramEntity != null && paramEntity.isChooseMode()) {
                    // A single choice replaces any earlier pick and is returned at once through
                    // chooseDone.
                    MainActivity.listSelectedFiles.clear();
                    MainActivity.listSelectedFiles.add(filepath);
                    //选择文件完成
                    chooseDone();
                } else {
                    Toast.makeText(getActivity(), R.string.lfile_ChooseTip, Toast.LENGTH_SHORT).show();
                }
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty query restores every scanned file. Any other text keeps files whose
                // name contains it, case-sensitively, so "doc" matches "mydoc.pdf" but not
                // "Doc.txt".
                if (TextUtils.isEmpty(s.toString())) {
                    if (adapter != null) {
                        files.clear();
                        files.addAll(allFiles);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    List<File> tmpFiles = new ArrayList<>();
                    if (null != allFiles && allFiles.size() > 0) {
                        for (int i = 0; i < allFiles.size(); i++) {
                            File file = allFiles.get(i);
                            if (file.getName().contains(s.toString())) {
                                tmpFiles.add(file);
                            }
                        }
                    }
                    if (adapter != null) {
                        files.clear();
                        files.addAll(tmpFiles);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //滑动时隐藏软键盘
                if (UiUtils.isSoftInputShown(getActivity(), searchEdit)) {
                    UiUtils.hideSoftInput(getActivity());
                }
            }
        });
    }


    /**
     * Redraws the rows on return, since another page may have changed the static selection
     * meanwhile; exceptions are only printed.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * initData uses recyclerView, emptyView and searchEdit, so these must be bound before it runs.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recylerview);
        emptyView = view.findViewById(R.id.empty_view);
        searchEdit = view.findViewById(R.id.et_search);
    }

    /**
     * 判断是否存有SD卡
     */
    public final boolean checkSDState() {
        // True only for a read-write mount; a read-only card counts as missing.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_com_use_all, container, false);
    }

}
