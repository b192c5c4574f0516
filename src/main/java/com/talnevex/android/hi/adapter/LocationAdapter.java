/*
 * Binds rows of a location cursor to one-line views that show the folder name, and turns a cursor
 * row into a LocationRecord on request. newView inflates the row and attaches the holder that
 * bindView reads, so the two must stay in step. Columns are looked up by name on each call.
 */
package com.talnevex.android.hi.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.talnevex.android.hi.R;
import com.talnevex.android.hi.locations.LocationRecord;

public class LocationAdapter extends CursorAdapter
{
	private class LocationHolder
	{
		public TextView titleView;
	}

	public LocationAdapter(Context context, Cursor c) {
		// Flags 0 means the adapter neither requeries automatically nor registers a content
		// observer.
		super(context, c, 0);
	}

	@Override
	public LocationRecord getItem(int position)
	{
		Cursor cursor = getCursor();
		// Moves the shared cursor. Returns null if there is no cursor or the position is out of
		// range, and builds a new LocationRecord on every call.
		if(cursor != null && cursor.moveToPosition(position))
		{
			LocationRecord location = new LocationRecord();

			// getColumnIndex returns -1 for a missing column, and reading index -1 fails, so the
			// cursor must carry all six columns.
			location.folderName = cursor.getString(cursor.getColumnIndex("folder_name"));
			location.id = cursor.getLong(cursor.getColumnIndex("_id"));
			location.address = cursor.getString(cursor.getColumnIndex("address"));
			location.department = cursor.getString(cursor.getColumnIndex("department"));
			location.notes = cursor.getString(cursor.getColumnIndex("notes"));
			location.province = cursor.getString(cursor.getColumnIndex("province"));

			return location;
		}
		return null;
	}

	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {

		// CursorAdapter has already moved the cursor to this row. Only folder_name is shown.
		final String folderName = cursor.getString(cursor.getColumnIndex("folder_name"));

		// The holder was attached by newView.
		LocationHolder holder = (LocationHolder)view.getTag();
		holder.titleView.setText(folderName);
		return;
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {

		final LayoutInflater inflater = LayoutInflater.from(context);

		final View view = inflater.inflate(R.layout.item_location, null);

		LocationHolder holder = new LocationHolder();

		holder.titleView = (TextView)view.findViewById(R.id.txt_title);

		view.setTag(holder);

		return view;
	}

}
