/*
 * Feeds a ViewPager from a list of tab fragments, with each page's title taken from its fragment.
 */
package com.xy.chat.app.aschat.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the main screen: one tab fragment per page, in the order they were given.
 */
public class TabFragmentPagerAdapter extends FragmentPagerAdapter {

	private List<AbstractTabFragment> fragments = new ArrayList<>();

	public TabFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Keeps the caller's list rather than a copy and tells the pager to refresh; later changes to
	 * that list need another notify.
	 */
	public void setFragments(List<AbstractTabFragment> fragments) {
		this.fragments = fragments;
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return fragments.get(position).getTitle();
	}
}
