/*
 * Builds a tabbed pager of file lists, one page per source key, each page a FileListFragment
 * scanning its own set of storage folders. createView inflates one title view per known label.
 * onViewCreated fixes the key set from a default group plus any extra keys passed in the launching
 * intent's options. initData then builds one page per key in the same sorted order and wires the
 * pager to the titles, relying on pager, tabKeys and options set in onViewCreated, so it must run
 * after it. Tab clicks move the pager and page changes recolor the titles, so both follow one
 * index.
 */
package app.choose.ui;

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

import base.BaseFragment;

import com.elrovex.choosefiles.R;
import com.elrovex.choosefiles.model.ParamEntity;

import exception.InvalidParamException;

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

public class CommonUseFragment extends BaseFragment {
    /**
     * Known keys and their tab titles; being a sorted map, its keys iterate in alphabetical order.
     * A key absent here gets no tab view, and in initData it raises InvalidParamException.
     */
    private static final SortedMap<String, String> tabLabels = new TreeMap<String, String>(){{
        put("all", "所有");
        put("app", "本应用");
        put("wechat", "微信");
        put("qq", "QQ");
        put("dingtalk", "钉钉");
        put("qqbrowser", "QQ浏览器");
    }};

    private ViewPager pager;
    private ParamEntity options;

    /**
     * Keys shown, sorted so that titles and pages are built in the same order; for example "all"
     * always comes before "app", and extra keys are placed alphabetically rather than appended.
     */
    private SortedSet<String> tabKeys;
    private List<Fragment> fragments;
    /**
     * Title views by key, built for every known label whether or not its key is shown.
     */
    private final Map<String, TextView> tabViews = new HashMap<>();
    /**
     * Titles in tabKeys order, one entry per key and null for a key with no label; onPageSelected
     * colors entry i for page i.
     */
    private final List<TextView> tabTitles = new ArrayList<>();


    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // create tab title views
        for (String tab : tabLabels.keySet()) {
            // Inflated without attaching; onViewCreated adds only the views whose keys are shown.
            TextView view = (TextView) inflater.inflate(R.layout.frag_tab_text, container, false);
            view.setText(tabLabels.get(tab));
            tabViews.put(tab, view);
        }

        return inflater.inflate(R.layout.fragment_common_use, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = view.findViewById(R.id.vp_com_use);
        ViewGroup tabParent = view.findViewById(R.id.tv_tab_parent);
        // May be null when the picker starts without options; then only the default keys are shown
        // and documentPaths skips the camera folder.
        options = getActivity().getIntent().getParcelableExtra("extra_options");
        tabKeys = new TreeSet<>(Arrays.asList("all", "app", "wechat", "qqbrowser"));
        if (options != null && options.getExtraApps() != null) {
            tabKeys.addAll(Arrays.asList(options.getExtraApps()));
        }

        // Counts only keys that got a view, so the first added tab gets position 0 and each click
        // moves the pager to the page built for its key.
        int i = -1;
        for (String key : tabKeys) {
            TextView tabView = tabViews.get(key);
            tabTitles.add(tabView);
            // A key with no label still gets its null entry above, keeping tabTitles indexed like
            // tabKeys.
            if (tabView == null) {
                continue;
            }
            i += 1;
            tabParent.addView(tabView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Copy of i for the lambda, which can capture only effectively final locals.
            final int pos = i;
            tabView.setOnClickListener(v -> selectTab(pos, v));
        }

    }

    @Override
    public void selectAll(boolean all) {
        // Forwards to the visible page only; nothing happens before initData has built fragments,
        // or when the pager points past them.
        if (fragments != null && pager.getCurrentItem() < fragments.size()) {
            ((BaseFragment) fragments.get(pager.getCurrentItem())).selectAll(all);
        }
    }

    private void selectTab(final int position, View view) {
        // 选择tab
        pager.setCurrentItem(position, true);
    }

    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        // Created once; pages are appended to this list.
        if (fragments == null) {
            fragments = new ArrayList<>();
        }
        List<String> pagerTitles = new ArrayList<>();
        for (String tab : tabKeys) {
            // tab label titles
            String label = tabLabels.get(tab);
            pagerTitles.add(label);

            // fragments:
            // Each key maps to its own path list. A key not listed here fails fast.
            switch (tab) {
                case "all":
                    fragments.add(FileListFragment.newInstance(documentPaths()));
                    break;
                case "app":
                    fragments.add(FileListFragment.newInstance(appDataPaths()));
                    break;

                case "wechat":
                    // 微信
                    fragments.add(FileListFragment.newInstance(wechatPaths()));
                    break;

                case "qq":
                    fragments.add(FileListFragment.newInstance(qqPaths()));
                    break;

                case "qqbrowser":
                    // QQ浏览器
                    fragments.add(FileListFragment.newInstance(qqBrowserPaths()));
                    break;
                case "dingtalk":
                    fragments.add(FileListFragment.newInstance(dingTalkPaths()));
                    break;

                default:
                    // Raised for any key, such as one from the options' extra list, that has no
                    // case here, ending setup.
                    throw new InvalidParamException("unsupport tab: " + tab);
            }
        }

        // 监听fragment按钮切换事件
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager(), fragments, pagerTitles);
        // Pages and titles share tabKeys order, so page i carries label i.
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // getActivity is null once detached; otherwise the keyboard is hidden on each page
                // change.
                if (getActivity() != null) {
                    UiUtils.hideSoftInput(getActivity());
                }
                // Example: with three titles and page 1 selected, title 1 turns blue and titles 0
                // and 2 black; null entries are skipped.
                for (int i = 0; i < tabTitles.size(); i++) {
                    TextView v = tabTitles.get(i);
                    if(v == null) {
                        continue;
                    }

                    if(i == position){
                        v.setTextColor(ContextCompat.getColor(getContext(), R.color.text_blue01));
                    }else{
                        v.setTextColor(ContextCompat.getColor(getContext(), R.color.text_black01));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Page 0 is shown first without an onPageSelected call, so its title is colored here.
        if (this.tabTitles.size() > 0) {
            this.tabTitles.get(0).setTextColor(ContextCompat.getColor(getContext(), R.color.text_blue01));
        }
        // A limit above the page count keeps every page alive, so pages are not destroyed and
        // rebuilt when swiping between distant tabs.
        pager.setOffscreenPageLimit(fragments.size() + 1);
    }

    /**
     * Paths start with "@", which FileListFragment.newInstance replaces with the external storage
     * root; each call returns a new mutable list because newInstance sorts it in place.
     */
    public final ArrayList<String> wechatPaths() {
        return new ArrayList<>(Arrays.asList(
                "@/tencent/MicroMsg/Download",// 微信文件目录
                "@/Download/WeiXin",
                "@/Pictures/WeiXin"));
    }

    public final ArrayList<String> qqPaths() {
        return new ArrayList<>(Arrays.asList(
                "@/Download/QQ",
                "@/Download/Tim",
                "@/tencent/QQfile_recv",
                "@/tencent/TIMfile_recv"));
    }

    public final ArrayList<String> qqBrowserPaths() {
        return new ArrayList<>(Arrays.asList(
                "@/QQBrowser/editcopyfiles"));
    }

    public final ArrayList<String> dingTalkPaths() {
        return new ArrayList<>(Arrays.asList(
                "@/DingTalk"));
    }

    /**
     * Broad set for the first tab: common document and download folders plus this app's own data
     * folder; it calls getContext, so the fragment must be attached.
     */
    public final ArrayList<String> documentPaths() {
        ArrayList<String> documentPaths = new ArrayList<>(Arrays.asList(
                "@/Documents",
                "@/Download",
                "@/tencent/MicroMsg/Download",
                "@/tencent/QQfile_recv",
                "@/tencent/TIMfile_recv",
                "@/QQBrowser/editcopyfiles",
                "@/Android/data/" + getContext().getPackageName(),
                "@/DingTalk"
        ));

        // The camera folder is added only when the options ask for album files.
        if( this.options !=null && this.options.isNeedAlbum()) {
            // 添加系统相机文件
            documentPaths.add("@/DCIM/Camera");
        }

        return documentPaths;
    }

    /**
     * Only this app's folder under Android/data, named by its package.
     */
    public final ArrayList<String> appDataPaths() {
        return new ArrayList<>(Arrays.asList(
                "@/Android/data/" + getContext().getPackageName()
        ));
    }
}
