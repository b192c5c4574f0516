/*
 * Base for expandable adapters that tag each row view with a holder reporting whether the row is a
 * child.
 */
package com.talnevex.android.hi.adapter;

import android.widget.BaseExpandableListAdapter;

public abstract class ExpandableBaseAdapter extends BaseExpandableListAdapter {
	
	public interface ExpandedChecker 
	{
		boolean isExpanded(int position);
	}
	
	protected abstract class ExpandableHolder
	{
		public abstract boolean isChild();
	}
}
