/*
 * Base for tab fragments; subclasses supply selected and unselected icon ids and a title.
 */
package com.xy.chat.app.aschat.fragment;

import android.support.v4.app.Fragment;

public abstract class AbstractTabFragment extends Fragment{

	protected abstract int getIconUnselected();
	protected abstract int getIconSelected();
	protected abstract String getTitle();
	
}
