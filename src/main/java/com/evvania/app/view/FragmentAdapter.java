/*
 * Supplies a ViewPager with one InListFragment per channel. Each fragment is built lazily from its
 * channel's pictures and a list type, then cached by position so it is created only once. Page
 * titles come from each channel's category name.
 */
package com.evvania.app.view;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.evvania.app.entity.Channel;
import com.evvania.app.index1.InListFragment;

import java.util.ArrayList;
import java.util.List;

public class FragmentAdapter extends FragmentPagerAdapter {

    public List<Channel> channels;
    public int[] listTypes;
    /**
     * Sized to channels in initFragmentCache and filled on demand by getItem; it stays null for an
     * empty channel list, where getCount returns 0.
     */
    public InListFragment[] fragments;
    /**
     * Never assigned in this class, so it holds 0 unless a caller sets it before pages are
     * created.
     */
    public int fallbackType;

    /**
     * channels must be non-null here even though getCount handles null; listTypes may be null.
     */
    public FragmentAdapter(FragmentManager fm, ArrayList<Channel> channels, int[] listTypes) {
        super(fm);
        this.channels = channels;
        this.listTypes = listTypes;
        initFragmentCache();
    }

    public final void initFragmentCache() {
        if (channels.size() > 0) {
            fragments = new InListFragment[channels.size()];
        }
    }

    @Override
    public int getCount() {
        return channels == null ? 0 : channels.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        InListFragment fragment = fragments[position];
        if (fragment == null) {
            // fallbackType is used only when listTypes is null; otherwise listTypes must hold at
            // least as many entries as channels.
            int listType = fallbackType;
            if (listTypes != null) {
                listType = listTypes[position];
            }
            fragment = InListFragment.newInstance(channels.get(position).getPictures(), listType);
            fragments[position] = fragment;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Channel channel = channels.get(position);
        // A missing channel, category or name gives an empty title instead of null.
        if (channel != null && channel.getCategory() != null && !TextUtils.isEmpty(channel.getCategory().getCName())) {
            return channel.getCategory().getCName();
        }
        return "";
    }

}
