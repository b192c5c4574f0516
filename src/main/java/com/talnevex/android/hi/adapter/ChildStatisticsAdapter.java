/*
 * Supplies the second and third levels of a statistics tree. Each group row is a parsed record,
 * and its children are that record's child records. Group and child rows share one holder base,
 * and each getXView checks the recycled view's holder kind so a group layout is never reused for a
 * child, or the reverse. Whether a group is expanded comes from an ExpandedChecker that the owner
 * sets through setExpandedChecker; this must happen before any group row is drawn. Ids come from
 * record time values, and hasStableIds is false.
 */
package com.talnevex.android.hi.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnevex.android.hi.R;
import com.talnevex.android.hi.report.RecordParser;

import java.util.ArrayList;

public class ChildStatisticsAdapter extends ExpandableBaseAdapter {

	private Context context;
	private ArrayList<RecordParser.Record> items;
	/**
	 * getGroupView queries this for every group row. It stays null until setExpandedChecker is
	 * called, so drawing a group before then throws.
	 */
	private ExpandedChecker expandedChecker;

	class GroupHolder extends ExpandableHolder
	{
		public TextView     descriptionView;
		public TextView     valueView;
		public TextView     valueView2;
		public ImageView    indicatorView;

		@Override
		public boolean isChild() {
			return false;
		}
	}

	class ChildHolder extends ExpandableHolder
	{
		public TextView     descriptionView;
		public TextView     valueView;
		public TextView     valueView2;

		@Override
		public boolean isChild() {
			return true;
		}
	}

	public ChildStatisticsAdapter(Context context, ArrayList<RecordParser.Record> items) {
		this.context = context;
		this.items = items;
	}

	public void setExpandedChecker(ExpandedChecker expandedChecker) {
		this.expandedChecker = expandedChecker;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return items.get(groupPosition).children.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are the child record's time field, so two children with equal time get the
		// same id.
		return items.get(groupPosition).children.get(childPosition).time;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		View rowView = convertView;
		ChildHolder holder;

		// Reuse only views whose holder is a ChildHolder (isChild() true); anything else is
		// inflated again.
		if(rowView == null||!((ExpandableHolder)rowView.getTag()).isChild())
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.item_statistics_third_level, null);

			holder = new ChildHolder();
			holder.descriptionView = (TextView)rowView.findViewById(R.id.txt_description);
			holder.valueView = (TextView)rowView.findViewById(R.id.txt_value);
			holder.valueView2 = (TextView)rowView.findViewById(R.id.txt_value_2);

			rowView.setTag(holder);
		}
		// This is either the holder just attached or the ChildHolder of a recycled child row.
		holder = (ChildHolder)rowView.getTag();

		RecordParser.Record record = (RecordParser.Record) getChild(groupPosition, childPosition);

		holder.descriptionView.setText(record.first);
		holder.descriptionView.setTypeface(null, record.enabled?Typeface.BOLD:Typeface.NORMAL);

		// When second is null, text from a recycled row remains, but the next call hides the view
		// with GONE so it takes no space.
		if(record.second != null)
			holder.valueView.setText(record.second);

		holder.valueView.setVisibility((record.second==null)?View.GONE:View.VISIBLE);
		holder.valueView.setTypeface(null, record.enabled?Typeface.BOLD:Typeface.NORMAL);

		if(record.third != null) holder.valueView2.setText(record.third);
		holder.valueView2.setVisibility((record.third == null) ? View.GONE : View.VISIBLE);
		holder.valueView2.setTypeface(null, record.enabled?Typeface.BOLD:Typeface.NORMAL);

		return rowView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Positions past the end give zero children instead of throwing. Unlike getGroupCount,
		// this needs items to be non-null.
		if(groupPosition < items.size())
        {
            return items.get(groupPosition).children.size();
        }
        return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return items.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		if(items == null) return 0;
		return items.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Out-of-range positions return -1 instead of throwing.
		if(groupPosition<items.size())
        {
            return items.get(groupPosition).time;
        }
        return -1l;

	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		View rowView = convertView;
		GroupHolder holder;

		// This mirrors the child check: a recycled view whose holder reports isChild() true is
		// replaced with a fresh group layout.
		if(rowView == null||((ExpandableHolder)rowView.getTag()).isChild())
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.item_statistics_second_level, null);

			holder = new GroupHolder();

			holder.descriptionView = (TextView)rowView.findViewById(R.id.txt_description);
			holder.valueView = (TextView)rowView.findViewById(R.id.txt_value);
			holder.valueView2 = (TextView)rowView.findViewById(R.id.txt_value_2);
			holder.indicatorView = (ImageView)rowView.findViewById(R.id.indicator);

			rowView.setTag(holder);

		}
		holder = (GroupHolder)rowView.getTag();

		RecordParser.Record record = items.get(groupPosition);

		holder.descriptionView.setText(record.first);
		holder.descriptionView.setTypeface(null, record.enabled?Typeface.BOLD:Typeface.NORMAL);

		// Expanded state comes from the checker; the isExpanded argument is ignored.
		boolean drawExpanded = expandedChecker.isExpanded(groupPosition);

		boolean hasValue = false;

		// A collapsed group with a label shows the label in the first value slot; an expanded or
		// unlabeled group shows second. Example: label "L", second "S" shows "L" while collapsed
		// and "S" once expanded.
		if(!drawExpanded && record.label != null)
		{
			holder.valueView.setText(record.label);
			hasValue = true;
		}
		else
		{
			if(record.second != null)
			{
				holder.valueView.setText(record.second);
				hasValue = true;
			}
		}

		// INVISIBLE keeps the slot's space, unlike child rows, which use GONE. It also hides stale
		// text left by recycling.
		holder.valueView.setVisibility(hasValue ? View.VISIBLE : View.INVISIBLE);
		holder.valueView.setTypeface(null, record.enabled?Typeface.BOLD:Typeface.NORMAL);

		hasValue = false;

		// This uses the same condition as above. While a collapsed group has a label, the second
		// slot stays hidden; third shows only when the group is expanded or has no label.
		if(!drawExpanded && (record.label != null))
		{

		}
		else
		{
			if(record.third != null)
			{
				holder.valueView2.setText(record.third);
				hasValue = true;
			}
		}
		holder.valueView2.setVisibility(hasValue ? View.VISIBLE : View.INVISIBLE);
		holder.valueView2.setTypeface(null, record.enabled?Typeface.BOLD:Typeface.NORMAL);

		// The indicator is hidden, with its space kept, for groups without children. Its image
		// shows collapse when the group is expanded and expand when it is collapsed.
		boolean mustHide = getChildrenCount(groupPosition) <= 0;
		holder.indicatorView.setVisibility(mustHide ? View.INVISIBLE : View.VISIBLE);
		holder.indicatorView.setImageResource(
				(drawExpanded ? R.drawable.listview_collapse : R.drawable.listview_expand));

		return rowView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
