/*
 * Adds tab titles to MainPagerAdapter's fragment pages. The titles list is kept as passed, not
 * copied, and must have an entry for every position the pager asks about, or get throws.
 */
package pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import adapter.MainPagerAdapter;

/** Pages with titles: titles.get(i) is the title of fragments.get(i). */
public class TabPagerAdapter extends MainPagerAdapter {
    private final List<String> titles;

    public TabPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
        super(fm, fragments);
        this.titles = titles;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
