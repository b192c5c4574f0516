/*
 * Lists file paths but shows only the last path segment of each. setFileNames replaces the list
 * and refreshes the view; it sorts in reverse order only if setSortDescending(true) was called
 * before it. The folder and extension are stored for callers and are not used when drawing rows.
 */
package com.talnevex.android.hi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.talnevex.android.hi.R;

import java.util.Collections;
import java.util.List;

public class FileNameAdapter extends BaseAdapter
{
	private List<String>    fileNames;
	private Context         context;
	private String          extension;
	private DocumentFile folder;
	private boolean sortDescending;

	private class FileNameHolder
	{
		public TextView nameView;
	}

	public FileNameAdapter(Context context, List<String> fileNames)
	{
		this.context = context;
		this.fileNames = fileNames;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		if(fileNames == null) return 0;
		return fileNames.size();
	}

	@Override
	public String getItem(int position) {
		if(fileNames == null) return null;
		return fileNames.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		FileNameHolder holder;

		if(rowView == null)
		{
			rowView = LayoutInflater.from(context).inflate(R.layout.item_file_name, null);

			holder = new FileNameHolder();
			holder.nameView = (TextView)rowView.findViewById(R.id.txt_file_name);

			rowView.setTag(holder);
		}
		holder = (FileNameHolder)rowView.getTag();

		String devicePath = getFileName(position);
		holder.nameView.setText(devicePath);
		return rowView;
	}

	public String getFileName(int position)
	{
		String fileName = getItem(position);
		// Keeps everything after the last "/", so "docs/a.txt" becomes "a.txt". With no slash,
		// lastIndexOf gives -1 and the whole name is kept. getItem returns null when the list is
		// null, so this needs a list.
		int separatorPos = fileName.lastIndexOf("/");
		return fileName.substring(separatorPos + 1);
	}

	public DocumentFile getFolder() {
		return folder;
	}

	public void setFolder(DocumentFile folder) {
		this.folder = folder;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}


	public void setFileNames(List<String> fileNames) {
		// Sorts the passed list in place, so the caller's list is reordered too. The short-circuit
		// means a null list throws here only when descending sort is on.
		if(sortDescending&&fileNames.size()>0)
			Collections.sort(fileNames,Collections.reverseOrder());
		this.fileNames = fileNames;
		notifyDataSetChanged();
	}

	/**
	 * Affects only later setFileNames calls; the current list is not resorted.
	 */
	public void setSortDescending(boolean sortDescending) {
		this.sortDescending = sortDescending;
	}
}
