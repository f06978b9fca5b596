/*
 * Collects the paths of files the user picks and returns them to the caller. The paths are kept in
 * a static list. initData reads the options, wires up the toolbar and send button, and then makes
 * sure storage access is held. On Android 11 and later that means all-files access from the
 * settings screen; below that it means runtime read/write permissions through EasyPermissions.
 * initPageData runs only once access is confirmed: it refreshes the size and count label,
 * registers a local broadcast receiver that replaces the shared list, and builds a two-page pager
 * kept in step with a spinner. Send returns the list under "respond" with RESULT_OK, and onDestroy
 * unregisters the receiver and empties the list.
 */
package com.elrovex.choosefiles;

import adapter.MainPagerAdapter;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.elrovex.choosefiles.base.BaseActivity;
import com.elrovex.choosefiles.model.ParamEntity;
import com.jaredrummler.materialspinner.MaterialSpinner;

import app.choose.ui.CommonUseFragment;
import base.BaseFragment;
import ui.LocalFilesFragment;

import utils.FileSizeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import logging.Logger;

public class MainActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Static, so it outlives any one instance and is visible to other classes as
     * MainActivity.listSelectedFiles. The receiver callback may swap in a different list object.
     */
    public static List<String> listSelectedFiles = new ArrayList<>();
    private static final int RC_STORAGE_PERM = 123;
    /**
     * These are requested only below Android 11; RC_STORAGE_PERM tags that request.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private MaterialSpinner spFileFrom;
    private ViewPager vpMain;
    private List<Fragment> listMainFragments;
    private FileSelectedBroadcastReceiver fileSelectedBroadcastReceiver;
    private TextView tvCurSelecteds;
    private View viewSelectedAll;
    private Button btnSend;
    private ParamEntity mParamEntity;
    private LinearLayout llSpanChoose;
    private ImageView ivBack;
    /**
     * Created lazily by checkAndroid11StoragePermission; the null check there registers it at most
     * once per instance.
     */
    private ActivityResultLauncher<Intent> manageAllFileLauncher;

    @Override
    public int initView(@Nullable Bundle savedInstanceState) {
        return R.layout.activity_main_file;
    }

    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        // Null when the caller passes no options; every later read of mParamEntity checks for null
        // and falls back to defaults.
        mParamEntity = getIntent().getParcelableExtra("extra_options");
        // Drops paths left in the static list by an earlier instance, so each launch starts empty.
        listSelectedFiles.clear();
        llSpanChoose = findViewById(R.id.ll_span_choose);
        //ToolBar
        ivBack = findViewById(R.id.toolbar_back);
        ivBack.setOnClickListener(v -> finish());

        tvCurSelecteds = findViewById(R.id.tv_cur_selecteds);
        btnSend = findViewById(R.id.btn_send);
        btnSend.setOnClickListener(v -> {
            // The button is disabled while the list is empty, and this check also makes a click on
            // an empty list do nothing.
            if (listSelectedFiles != null && listSelectedFiles.size() > 0) {
                Intent intent = new Intent();//返回的数据
                intent.putStringArrayListExtra("respond", (ArrayList<String>) listSelectedFiles);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // The row is hidden only when options are present and isShowSpanChoose is false; with no
        // options it stays visible.
        if (getIntent().getParcelableExtra("extra_options") != null && !((ParamEntity) getIntent().getParcelableExtra("extra_options")).isShowSpanChoose()) {
            llSpanChoose.setVisibility(View.GONE);
        } else {
            llSpanChoose.setVisibility(View.VISIBLE);
        }

        // Both branches return before initPageData while access is missing. The page is then
        // loaded later by the launcher callback, onPermissionsGranted or onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { //判断Android版本是否大于等于Android 11
            if (!checkAndroid11StoragePermission()) {
                return;
            }
        } else {
            if (!EasyPermissions.hasPermissions(this, PERMISSIONS)) {
                Logger.warn("无读取内部存储权限");

                // The outcome arrives through onRequestPermissionsResult, which hands it to
                // onPermissionsGranted or onPermissionsDenied.
                PermissionRequest.Builder builder = new PermissionRequest.Builder(this, RC_STORAGE_PERM, PERMISSIONS)
                        .setRationale(R.string.rationale_ask)
                        .setPositiveButtonText(R.string.lfile_OK)
                        .setNegativeButtonText(R.string.lfile_Cancel);
                EasyPermissions.requestPermissions(builder.build());
                return;
            }
        }

        initPageData();
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    private boolean checkAndroid11StoragePermission() {
        // Returns true only when access is already held. Otherwise it shows a dialog whose
        // positive button opens settings and whose negative button closes the screen, and returns
        // false so initData stops.
        if (Environment.isExternalStorageManager()) {
            Logger.info("file management permission granted");
            return true;
        } else if (manageAllFileLauncher == null) {
            manageAllFileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // isExternalStorageManager exists only from Android 11, so the version must be
                    // checked before calling it.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        return;
                    } else if (Environment.isExternalStorageManager()) {
                        try {
                            // Clears before loading so the page starts with no selection.
                            MainActivity.listSelectedFiles.clear();
                            initPageData();
                        } catch (Exception e) {
                            Logger.error(e, "restore file list after granted all file permission error");
                            ACRA.getErrorReporter().handleException(e);
                        }
                    } else {
                        // The user came back from settings without granting access, so the screen
                        // closes.
                        finish();
                    }
                }
            });
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.request_permission)
                .setMessage(R.string.request_manage_file_desc)
                .setPositiveButton(R.string.go_grant, (dialog, which) -> requestAndroid11StoragePermission())
                .setNegativeButton(R.string.lfile_Cancel, (dialog, which) -> finish());
        builder.show();
        return false;
    }

    /**
     * Runs in this order: label, then receiver, then pager.
     */
    private void initPageData() {
        updataSelectedView();
        initReceiver();
        initViewPage();
    }

    private void initReceiver() {
        // The receiver is built once; on later calls it is registered again with the existing
        // object.
        if (fileSelectedBroadcastReceiver == null) {
            //接收数据回调的广播
            fileSelectedBroadcastReceiver = new FileSelectedBroadcastReceiver();
            fileSelectedBroadcastReceiver.setOnDataChangedListener(new FileSelectedBroadcastReceiver.OnDataChangedListener() {
                @Override
                public void onDataChanged(List<String> listSelectedFiles) {
                    if (listSelectedFiles != null) {
                        // A null broadcast list keeps the current one. Either way the label is
                        // refreshed.
                        MainActivity.listSelectedFiles = listSelectedFiles;
                    }
                    updataSelectedView();
                }
            });
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("receiver_action_data_callback");
        // LocalBroadcastManager delivers only broadcasts sent inside this app with the action
        // "receiver_action_data_callback".
        LocalBroadcastManager.getInstance(this).registerReceiver(fileSelectedBroadcastReceiver, filter);
    }

    private void initViewPage() {
        vpMain = findViewById(R.id.vp_main);
        spFileFrom = findViewById(R.id.sp_file_from);
        // Spinner index i maps to pager page i (0 is CommonUseFragment, 1 is LocalFilesFragment),
        // so the array order must match the order fragments are added below.
        String[] list = getResources().getStringArray(R.array.arr_file_from);
        spFileFrom.setItems(list);
        spFileFrom.setSelectedIndex(0);
        viewSelectedAll = findViewById(R.id.ib_selected_all);
        if (listMainFragments == null) {
            listMainFragments = new ArrayList<>();
        }
        listMainFragments.add(new CommonUseFragment());
        listMainFragments.add(new LocalFilesFragment());

        vpMain.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), listMainFragments));
        // The page listener moves the spinner and the spinner listener moves the pager, which
        // keeps the two in step whichever one the user touches.
        vpMain.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                spFileFrom.setSelectedIndex(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        spFileFrom.setOnItemSelectedListener((view, position, id, item) -> {
            vpMain.setCurrentItem(position, true);
        });

        viewSelectedAll.setOnClickListener(v -> {
            // Tag "0" means nothing is selected, and a click flips it to "1", or back. getTag must
            // already be non-null here, or equals throws NullPointerException.
            if (viewSelectedAll.getTag().equals("0")) {
                setSelectedAllStatus(1);
            } else {
                setSelectedAllStatus(0);
            }
            // the page on screen selects or deselects the files it lists
            ((BaseFragment) listMainFragments.get(vpMain.getCurrentItem())).selectAll("1".equals(viewSelectedAll.getTag()));
        });
    }

    /**
     * Status 0 sets tag "0" and the none icon; any other value sets tag "1" and the all icon.
     */
    public void setSelectedAllStatus(int status) {
        if (status == 0) {
            viewSelectedAll.setTag("0");
            viewSelectedAll.setBackground(ResourcesCompat.getDrawable(getResources(), R.mipmap.icon_selected_none, null));
        } else {
            viewSelectedAll.setTag("1");
            viewSelectedAll.setBackground(ResourcesCompat.getDrawable(getResources(), R.mipmap.icon_selected_all, null));
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    private void requestAndroid11StoragePermission() {
        Logger.info("no file management permission granted, requesting...");
        //若未授权则请求权限
        Uri uri = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
        manageAllFileLauncher.launch(intent);
    }

    /**
     * Missing files add 0 and read errors are logged and skipped. Label example: 3 files with no
     * options gives "发送（3/30）"; a maxNum of 0 or less also falls back to 30.
     */
    private void updataSelectedView() {
        // Sums file.length over existing paths; for example, files of 1024 and 2048 bytes give
        // 3072, which FileSizeUtils formats. Each stream is opened and closed without reading, so
        // a file that cannot be opened adds nothing.
        if (listSelectedFiles != null) {
            long sizeAll = 0;
            for (int i = 0; i < listSelectedFiles.size(); i++) {
                File file = new File(listSelectedFiles.get(i));

                if (file.exists()) {
                    try (FileInputStream fis = new FileInputStream(file)) {
                        sizeAll += file.length();
                    } catch (Exception e) {
                        Logger.error(e, "update select view size fail");
                        ACRA.getErrorReporter().handleException(e);
                    }
                }
            }
            tvCurSelecteds.setText(FileSizeUtils.formatFileSize(sizeAll));
            // 发送（1/30）
            if (listSelectedFiles.size() > 0) {
                btnSend.setEnabled(true);
                // Example: options with btnText "Upload", maxNum 5 and 2 files give "Upload（2/5）".
                btnSend.setText((mParamEntity != null && !TextUtils.isEmpty(mParamEntity.getBtnText()) ? mParamEntity.getBtnText() : "发送") + "（" + listSelectedFiles.size() + "/" + (mParamEntity != null && mParamEntity.getMaxNum() > 0 ? mParamEntity.getMaxNum() : 30) + "）");
            } else {
                btnSend.setText((mParamEntity != null && !TextUtils.isEmpty(mParamEntity.getBtnText()) ? mParamEntity.getBtnText() : "发送") + "（" + listSelectedFiles.size() + "/" + (mParamEntity != null && mParamEntity.getMaxNum() > 0 ? mParamEntity.getMaxNum() : 30) + "）");
                btnSend.setEnabled(false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // returning from the app settings screen
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            if (EasyPermissions.hasPermissions(this, PERMISSIONS)) {
                initPageData();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (fileSelectedBroadcastReceiver != null) {
            // Unregisters and nulls the receiver so it gets no callbacks after the screen is gone.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(fileSelectedBroadcastReceiver);
            fileSelectedBroadcastReceiver = null;
        }
        if (listSelectedFiles != null) {
            // Empties the static list, which would otherwise keep these paths after the screen
            // closes.
            listSelectedFiles.clear();
        }
        super.onDestroy();
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Logger.debug("onPermissionsGranted:" + requestCode + ":" + perms.size());
        // initData returned before loading the page when access was missing, so the page is loaded
        // here once both are granted; one still missing is granted in the settings screen, and
        // onActivityResult loads the page then.
        if (EasyPermissions.hasPermissions(this, PERMISSIONS)) {
            initPageData();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Logger.info("onPermissionsDenied:" + requestCode + ":" + perms.size());

        // Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setRationale(R.string.rationale_ask_again)
                    .setPositiveButton(R.string.go_settings_grant)
                    .setNegativeButton(R.string.lfile_Cancel)
                    .setTitle(R.string.title_settings_dialog)
                    .build()
                    .show();
        } else {
            // A denial that can still be asked again closes the screen rather than asking again.
            finish();
        }
    }
}
