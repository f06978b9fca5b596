/*
 * Plays the video at the path passed in the "extra_data" extra in a VideoView with standard
 * playback controls, under a fixed toolbar title.
 */
package com.elrovex.choosefiles;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import com.elrovex.choosefiles.base.BaseActivity;

public class VideoPreviewActivity extends BaseActivity {
    private VideoView vvPlay;
    private TextView tvTitle;
    private String path;


    @Override
    public int initView(@Nullable Bundle savedInstanceState) {
        return R.layout.activity_video_preview;
    }

    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        path = getIntent().getStringExtra("extra_data");
        vvPlay = findViewById(R.id.vv_play);

        tvTitle = findViewById(R.id.toolbar_title);
        tvTitle.setText("预览");
        vvPlay.setVideoPath(path);

        //创建MediaController对象
        MediaController mediaController = new MediaController(this);
        //VideoView与MediaController建立关联
        vvPlay.setMediaController(mediaController);
        //让VideoView获取焦点
        vvPlay.requestFocus();
        // The controller is attached and focus requested before start, so the controls are in
        // place as soon as playback begins.
        vvPlay.start();
    }

}
