/*
 * Hosts a pager of ComUseFragment pages, one per tab key, each scanning its own set of '@'-rooted
 * folders. createView inflates a text tab for every known key. onViewCreated picks the keys to
 * show, a default set plus any extra apps in the options, and lays out their tabs. initData then
 * builds one page per key and keeps the tab colours in step with the pager. Keys sit in sorted
 * collections, so tabs and pages follow alphabetical key order and a tab's index in tabTextViews
 * equals its page index.
 */
package com.elrovex.choosefiles.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.elrovex.choosefiles.R;
import base.BaseFragment;
import com.elrovex.choosefiles.model.ParamEntity;
import pager.TabPagerAdapter;
import util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import kotlin.NotImplementedError;

/**
 * Desc   :常用文件分类标签页
 */
public class CommonUseFragment extends BaseFragment {

    /**
     * The TreeMap keeps keys sorted. Each key also needs a case in initData, where an unmatched
     * key throws.
     */
    public static final SortedMap<String, String> tabLabels = new TreeMap<String, String>() {{
        put("all", "所有");
        put("app", "本应用");
        put("wechat", "微信");
        put("qq", "QQ");
        put("dingtalk", "钉钉");
        put("qqbrowser", "QQ浏览器");
    }};
    public final Map<String, TextView> tabViews = new HashMap<String, TextView>();
    public ViewPager viewPager;
    public List<Fragment> fragments;
    /**
     * Sorted keys of the tabs shown; their iteration order fixes both the tab row and the page
     * order.
     */
    public SortedSet<String> tabKeys;
    public ParamEntity paramEntity;
    /**
     * Tab views in tabKeys order, which onPageSelected colours by page index; an entry is null for
     * a key that has no view.
     */
    public final List<TextView> tabTextViews = new ArrayList<>();

    /**
     * '@' stands for the external storage root, which ComUseFragment's constructor puts in its
     * place.
     */
    public final ArrayList<String> getFileDirWeChat() {
        return new ArrayList<>(Arrays.asList(
                "@/tencent/MicroMsg/Download", "@/Download/WeiXin", "@/Pictures/WeiXin"
        ));
    }

    public final ArrayList<String> getFileDirQQ() {
        return new ArrayList<>(Arrays.asList(
                "@/Download/QQ", "@/Download/Tim",
                "@/tencent/QQfile_recv", "@/tencent/TIMfile_recv"
        ));
    }

    /**
     * Needs the fragment attached, since getContext supplies the package name.
     */
    public final ArrayList<String> getFileDirAPP() {
        return new ArrayList<>(Arrays.asList(
                "@/Android/data/" + getContext().getPackageName()
        ));
    }

    public final ArrayList<String> getFileDirQQBrowser() {
        return new ArrayList<>(Arrays.asList(
                "@/QQBrowser/editcopyfiles"
        ));
    }

    public final ArrayList<String> getFileDirDing() {
        return new ArrayList<>(Arrays.asList(
                "@/DingTalk"
        ));
    }


    /**
     * Adds the camera folder only when the options ask for album files. paramEntity is read in
     * onViewCreated, so this must be called after it.
     */
    public final ArrayList<String> getFileDirAll() {
        ArrayList<String> strings = new ArrayList<>(Arrays.asList(
                "@/Documents",
                "@/Download",
                "@/tencent/MicroMsg/Download",
                "@/tencent/QQfile_recv",
                "@/tencent/TIMfile_recv",
                "@/QQBrowser/editcopyfiles",
                "@/Android/data/" + getContext().getPackageName(),
                "@/DingTalk"
        ));
        if (null != paramEntity && paramEntity.isNeedAlbum()) {
            strings.add("@/DCIM/Camera");
        }
        return strings;
    }

    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        if (null == fragments) {
            fragments = new ArrayList<>();
        }
        // This runs again each time the view is made again: the pages are listed afresh.
        fragments.clear();

        List<String> tabs = new ArrayList<>();
        // The four default keys are built in their sorted order, and extra keys fall into that
        // same order.
        for (String tab : tabKeys) {
            tabs.add(tabLabels.get(tab));
            switch (tab) {
                case "all":
                    fragments.add(new ComUseFragment(getFileDirAll()));
                    break;
                case "app":
                    fragments.add(new ComUseFragment(getFileDirAPP()));
                    break;
                case "wechat":
                    fragments.add(new ComUseFragment(getFileDirWeChat()));
                    break;
                case "qq":
                    fragments.add(new ComUseFragment(getFileDirQQ()));
                    break;
                case "dingtalk":
                    fragments.add(new ComUseFragment(getFileDirDing()));
                    break;
                case "qqbrowser":
                    fragments.add(new ComUseFragment(getFileDirQQBrowser()));
                    break;
                default:
                    // An extra app key without a case stops the screen here with an error.
                    throw new NotImplementedError("unsupport tab: " + tab);
            }
        }
        // The pages are nested fragments, so the child fragment manager owns them.
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager(), fragments, tabs);
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (getActivity() != null) {
                    UiUtils.hideSoftInput(getActivity());
                }
                // Colours the tab at the selected index blue and every other tab black, skipping
                // null entries.
                for (int i = 0; i < tabTextViews.size(); i ++) {
                    TextView textView = tabTextViews.get(i);
                    if (textView != null) {
                        if (i == position) {
                            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_blue01));
                        } else {
                            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_black01));
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The pager opens on page 0, so only the first tab is set blue before any page change.
        if (tabTextViews.size() > 0) {
            tabTextViews.get(0).setTextColor(ContextCompat.getColor(getContext(), R.color.text_blue01));
        }

        // A limit above the page count keeps every page alive, so each page's scan result and
        // search text survive tab switches.
        viewPager.setOffscreenPageLimit(fragments.size() + 1);
    }

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates a tab for every known key, not only the shown ones. Each view creation replaces
        // the map entries, so a new layout never reuses views parented to the old one.
        for(String key: tabLabels.keySet()) {
            TextView v = (TextView) inflater.inflate(R.layout.frag_tab_text, container, false);
            v.setText(tabLabels.get(key));
            tabViews.put(key, v);
        }
        return inflater.inflate(R.layout.fragment_common_use, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = view.findViewById(R.id.vp_com_use);
        ViewGroup tabParent = view.findViewById(R.id.tv_tab_parent);
        // Options may be absent; then only the default tabs appear.
        paramEntity = getActivity().getIntent().getParcelableExtra("extra_options");
        tabKeys = new TreeSet<>(Arrays.asList("all", "app", "wechat", "qqbrowser"));
        if(null != paramEntity && null != paramEntity.getExtraApps()) {
            tabKeys.addAll(Arrays.asList(paramEntity.getExtraApps()));
        }
        // A view made again lists its own tab views, not those of the earlier view.
        tabTextViews.clear();
        int idx = -1;
        for(String key: tabKeys) {
            TextView tabView = tabViews.get(key);
            tabTextViews.add(tabView);
            // Skipped keys do not advance idx, so each tab's click target stays equal to its page
            // index.
            if(null == tabView) continue;
            idx ++;
            tabParent.addView(tabView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            final int i = idx;
            // Clicking a tab moves the pager to its page with animation.
            tabView.setOnClickListener(v -> viewPager.setCurrentItem(i, true));
        }
    }
}
