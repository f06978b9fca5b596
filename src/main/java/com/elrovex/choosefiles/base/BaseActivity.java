/*
 * setTheme runs before super.onCreate and setContentView, so the theme named in the extras is in
 * place before any view is created. initView returns a layout resource id, not a view. initData
 * runs right after setContentView, so findViewById works there.
 */
package com.elrovex.choosefiles.base;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.elrovex.choosefiles.model.ParamEntity;

/**
 * The chooser's screens: applies the theme named in the "extra_options" ParamEntity, shows the
 * layout initView returns, then lets initData find and fill its views.
 */
public abstract class BaseActivity extends AppCompatActivity {
    public abstract int initView(@Nullable Bundle savedInstanceState);

    public abstract void initData(@Nullable Bundle savedInstanceState);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Null when the extra is absent, and the manifest theme then stays.
        ParamEntity options = getIntent().getParcelableExtra("extra_options");
        if (options != null && options.getTheme() != 0) {
            setTheme(options.getTheme());
        }
        super.onCreate(savedInstanceState);
        setContentView(initView(savedInstanceState));
        initData(savedInstanceState);
    }
}
