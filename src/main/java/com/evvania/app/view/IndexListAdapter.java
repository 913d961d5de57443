/*
 * Supplies a ViewPager with one IndexFragment per category. Each fragment is created on first
 * request from the category id and its page position, then cached in an array; titles are category
 * names, or empty text when absent.
 */
package com.evvania.app.view;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.evvania.app.entity.Category;
import com.evvania.app.index0.IndexFragment;

import java.util.List;

public class IndexListAdapter extends FragmentPagerAdapter {
    public List<Category> categories;
    public IndexFragment[] fragments;

    /**
     * categories must be non-null because its size is read here; an empty list leaves fragments
     * null, which getCount covers by returning 0.
     */
    public IndexListAdapter(FragmentManager fragmentManager, List<Category> categories) {
        super(fragmentManager);
        this.categories = categories;
        if (categories.size() > 0) {
            fragments = new IndexFragment[categories.size()];
        }
    }

    @Override
    public int getCount() {
        return categories == null ? 0 : categories.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // A cached entry is returned as is, so each fragment keeps the category id and position it
        // was first built with.
        IndexFragment fragment = fragments[position];
        if (fragment == null) {
            fragment = IndexFragment.newInstance(categories.get(position).getCId(), position);
            fragments[position] = fragment;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Category category = categories.get(position);
        if (category != null && !TextUtils.isEmpty(category.getCName())) {
            return category.getCName();
        }
        return "";
    }

}
