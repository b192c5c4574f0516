/*
 * Top level of a statistics tree. Each group is a parsed record, and a group with children shows
 * one child row holding a nested expandable list built from those children with
 * ChildStatisticsAdapter. The nested list is a MeasuredListView with a capped height so it fits
 * inside the outer list. Flagged records are drawn as section headers instead of normal rows. The
 * outer indicator reads expanded state from the ExpandedChecker set by the owner, while each
 * nested adapter's checker asks its own nested list.
 */
package com.talnevex.android.hi.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnevex.android.hi.R;
import com.talnevex.android.hi.report.RecordParser;

import java.util.ArrayList;

public class StatisticsAdapter extends ExpandableBaseAdapter {

	private final Context                      context;
	private final ArrayList<RecordParser.Record>        items;
	/**
	 * Holds the most recent nested list created in getChildView; each new one overwrites it.
	 */
	private ExpandableListView           listView;
	private ExpandedChecker              expandedChecker;

	/**
	 * isChild() is false here; getGroupView rebuilds any recycled view whose holder reports true.
	 */
	class GroupHolder extends ExpandableHolder
	{
		public TextView     descriptionView;
		public TextView     valueView;
		public ImageView    indicatorView;
		public RelativeLayout containerView;
		public TextView sectionView;
		@Override
		public boolean isChild() {
			return false;
		}
	}

	class ChildHolder extends ExpandableHolder
	{
		ExpandableListView listView;

		@Override
		public boolean isChild()
		{
			return true;
		}
	}

	public class MeasuredListView extends ExpandableListView {

		public MeasuredListView(Context context) {
			super(context);
		}

		/**
		 * Forces a fixed maximum height so the nested list can be shown inside the parent list.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Set max height
			int mMeasureHeight = 1800;
			// The incoming height spec is discarded, and AT_MOST 1800 pixels lets the nested list
			// grow up to that height and no further.
			super.onMeasure(widthMeasureSpec,
					MeasureSpec.makeMeasureSpec(mMeasureHeight, MeasureSpec.AT_MOST));
		}
	}

	public StatisticsAdapter(Context context, ArrayList<RecordParser.Record> items) {
		this.context = context;
		this.items = items;
	}

	public void setExpandedChecker(ExpandedChecker expandedChecker) {
		this.expandedChecker = expandedChecker;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// The child object and the child id are both just the child position, because the child
		// row carries no data of its own.
		return childPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {

		View rowView = convertView;

		// Reuse only views whose holder reports isChild() true (ChildHolder); a recycled group row
		// is replaced with a fresh nested list.
		if ((rowView == null) || !((ExpandableHolder) rowView.getTag()).isChild())

		{
			ChildHolder newHolder = new ChildHolder();
			// Each non-recyclable view gets a new nested list. Its built-in group indicator is
			// turned off, since the rows draw their own indicator image.
			listView = new MeasuredListView(context);
			newHolder.listView = listView;
			listView.setGroupIndicator(null);
			rowView = listView;
			rowView.setTag(newHolder);
		}

		final ChildHolder holder = (ChildHolder) rowView.getTag();

		// A new adapter is built on every call, even for a recycled nested list. Its checker asks
		// that nested list whether a group is expanded, which sets the second-level indicator
		// images.
		ChildStatisticsAdapter adapter = new ChildStatisticsAdapter(context, items.get(groupPosition).children);
		adapter.setExpandedChecker(new ExpandedChecker() {

			@Override
			public boolean isExpanded(int position) {
				if (holder.listView != null)
					return holder.listView.isGroupExpanded(position);
				return false;
			}
		});
		holder.listView.setAdapter(adapter);
		return rowView;

	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Example: 5 children give 1 and 0 children give 0, so a group has either one row holding
		// all its children or none.
		return Math.min(1, items.get(groupPosition).children.size());
	}

	@Override
	public Object getGroup(int groupPosition) {
		return items.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		if (items == null)
			return 0;
		return items.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// No range check here. Ids are record times and hasStableIds is true, so the list treats
		// each time value as a lasting identity.
		return items.get(groupPosition).time;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View rowView = convertView;
		GroupHolder holder;

		if ((rowView == null) || ((ExpandableHolder) rowView.getTag()).isChild()) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.item_statistics_first_level, null);

			holder = new GroupHolder();
			holder.descriptionView = (TextView) rowView.findViewById(R.id.txt_description);
			holder.valueView = (TextView) rowView.findViewById(R.id.txt_value);
			holder.indicatorView = (ImageView) rowView.findViewById(R.id.indicator);
			holder.sectionView = (TextView) rowView.findViewById(R.id.textViewSection);
			holder.containerView = (RelativeLayout)rowView.findViewById(R.id.rowContainer);

			rowView.setTag(holder);
		}
		holder = (GroupHolder) rowView.getTag();

		RecordParser.Record record = items.get(groupPosition);

		// A flagged record hides the normal row container and shows first as section text; an
		// unflagged record does the reverse. descriptionView is filled either way.
		holder.containerView.setVisibility(record.flagged?View.GONE:View.VISIBLE);
		holder.sectionView.setVisibility(record.flagged?View.VISIBLE:View.GONE);
		if(record.flagged)
		{
			holder.sectionView.setText(record.first);
		}
		holder.descriptionView.setTypeface(null, (record.enabled ? Typeface.BOLD : Typeface.NORMAL));
		holder.descriptionView.setText(record.first);

		// When second is null, the value view turns INVISIBLE, which hides stale recycled text and
		// keeps its space.
		if(record.second != null) holder.valueView.setText(record.second);
		holder.valueView.setTypeface(null, (record.enabled ? Typeface.BOLD : Typeface.NORMAL));
		holder.valueView.setVisibility((record.second != null) ? View.VISIBLE : View.INVISIBLE);

		// The indicator is hidden for groups without children.
		boolean shouldHide = getChildrenCount(groupPosition) <= 0;
		holder.indicatorView.setVisibility(shouldHide ? View.INVISIBLE : View.VISIBLE);

		// The expanded checker must be set before groups are drawn; otherwise this call throws.
		boolean drawExpanded = expandedChecker.isExpanded(groupPosition);
		holder.indicatorView.setImageResource(
				(drawExpanded ? R.drawable.listview_collapse : R.drawable.listview_expand));

		return rowView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
