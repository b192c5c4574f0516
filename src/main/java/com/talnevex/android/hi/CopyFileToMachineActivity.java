/*
 * Copies a file, given as the intent's data URI, into a chosen machine's folder in document
 * storage. onCreate resolves the URI to a path, restores a saved machine selection, takes the file
 * type from the extension, builds the views and starts loader 1200. That loader fills a radio list
 * of machines sorted by name. Picking a machine records its name and the folder name of its
 * location. The copy button then writes the file's bytes into the firmware folder for .cau or the
 * configuration folder for .cas, and closes the screen on success.
 */
package com.talnevex.android.hi;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.talnevex.android.hi.adapter.MachineAdapter;
import com.talnevex.android.hi.database.Provider;
import com.talnevex.android.hi.locations.Machine;
import com.talnevex.android.hi.util.DocumentManager;
import com.talnevex.android.hi.util.FilePathResolver;
import com.talnevex.android.hi.util.FileUtils;

/**
 * Class for handling process of copying file from system to machine folder on
 * physical storage.
 *
 */
public class CopyFileToMachineActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>
{

	private ListView machineList;
	private Button copyButton;
	private TextView fileNameView;
	private MachineAdapter machineAdapter;
	/**
	 * Selected machine name, null until a machine is picked or restored; copyFile refuses to copy
	 * without it.
	 */
	private String checkedMachineName;
	private String fileName;
	private String filePath;
	/**
	 * Folder name of the selected machine's location, from getFolderName; may be null if the
	 * location row is missing.
	 */
	private String locationPath;
	/**
	 * 1000 is firmware (.cau), 1001 is setup (.cas); any other extension leaves the default 0.
	 */
	private int fileType;

	private void copyFile()
	{
		byte[] data = FileUtils.readFileBytes(filePath);
		if (checkedMachineName != null)
		{
			DocumentFile parent = null;
			switch (fileType)
			{
				// Firmware (.cau)
				case 1000:
					parent = DocumentManager.getInstance().getFirmwareFolder(locationPath, checkedMachineName);
					break;
				// Setup (.cas)
				case 1001:
					parent = DocumentManager.getInstance().getConfigurationFolder(locationPath, checkedMachineName);
					break;
			}
			// With fileType 0 no folder is chosen, so parent stays null and no message appears.
			if (parent != null)
			{
				// A non-null result from writeBytes counts as success.
				if (DocumentManager.getInstance().writeBytes(parent, fileName, data) != null)
				{
					Toast.makeText(this, getString(R.string.file_imported), Toast.LENGTH_SHORT).show();
					finish();
				}
				else
				{
					showCopyError();
				}
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.no_machine_selected), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Method for detecting file type
	 */
	private void detectFileType()
	{
		// The text after the last dot: "fw.v2.cau" gives "cau". A name with no dot is taken whole.
		String type = fileName.substring(fileName.lastIndexOf(".") + 1);
		if (type.equals("cau"))
		{
			fileType = 1000;
		}
		else if (type.equals("cas"))
		{
			fileType = 1001;
		}
	}

	/**
	 * Method for showing error if file was not copied
	 */
	private void showCopyError()
	{
		Toast.makeText(this, getString(R.string.file_copy_error), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Looks up the location row by _id and returns its folder_name from the first row, or null if
	 * there is none; the cursor is closed on both paths.
	 */
	private String getFolderName(long locationId)
	{
		String selection = "_id = " + locationId;
		Cursor cursor = getContentResolver().query(Provider.LOCATION_URI, null, selection, null,
				null);
		if (cursor != null && cursor.moveToFirst())
		{
			int folderColumnIndex = cursor.getColumnIndex("folder_name");
			String folderName = cursor.getString(folderColumnIndex);
			cursor.close();
			return folderName;
		}
		if (cursor != null)
		{
			cursor.close();
		}
		return null;
	}

	private void setupViews()
	{
		fileNameView = (TextView) findViewById(R.id.textViewFileName);

		// Only known types get a heading; for others the text view keeps its layout text.
		switch (fileType)
		{
			case 1001:
				fileNameView.setText("Setup Update: " + filePath);
				break;
			case 1000:
				fileNameView.setText("Firmware Update: " + filePath);
				break;
		}
		machineList = (ListView) findViewById(R.id.listViewRadioMachine);
		// The adapter starts without a cursor and is filled when 1200 is reported. checkedMachineName
		// preselects a restored machine.
		machineAdapter = new MachineAdapter(this, null, checkedMachineName);
		machineAdapter.setRadioMode(true);
		machineList.setAdapter(machineAdapter);
		machineList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The click updates the name, the location folder and the highlighted radio row
				// together.
				Machine machine = machineAdapter.getItem(position);
				checkedMachineName = machine.getName();
				locationPath = getFolderName(machine.getLocationId());
				machineAdapter.setSelectedDevice(checkedMachineName);
			}
		});

		copyButton = (Button) findViewById(R.id.buttonCopyFile);
		copyButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				copyFile();
			}
		});
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// On reset the adapter drops its cursor so it no longer reads a closed one.
		if (loader.getId() == 1200)
		{
			machineAdapter.loadFromCursor(null);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		if (loader.getId() == 1200)
		{
			machineAdapter.loadFromCursor(data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_copy_file);
		breakOnPause = false;

		// Without an intent, a URI or a resolvable path, only the layout is shown; the copy button
		// is never wired.
		Intent i = getIntent();
		if (i != null)
		{
			Uri uri = i.getData();
			if (uri != null)
			{
				filePath = FilePathResolver.getFilePath(this, uri);
				if (filePath != null)
				{
					// Initialize the document manager
					DocumentManager.getInstance().initialize(this, getPersistedTreeUri());

					// Extract file name from path
					fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
					// Restore runs before setupViews, which builds the adapter with
					// checkedMachineName.
					if (savedInstanceState != null)
					{
						// Keys match those written in onSaveInstanceState.
						checkedMachineName = savedInstanceState.getString("checked_address", null);
						locationPath = savedInstanceState.getString("location_path", null);
					}
					// fileName must be set first, since the type is read from its extension.
					detectFileType();
					setupViews();
					// Id 1200 makes onCreateLoader build the machine query; results arrive in
					// onLoadFinished.
					getSupportLoaderManager().initLoader(1200, null, this);
				}
				else
				{
					showCopyError();
				}
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		if (id == 1200)
		{
			// Machines are sorted by name, ignoring case.
			return new CursorLoader(this, Provider.MACHINE_URI, null, null, null, "name COLLATE NOCASE ASC");
		}
		// Ids other than 1200 get no loader.
		return null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Keeps the selection across recreation; onCreate reads these keys back before building
		// the adapter.
		outState.putString("checked_address", checkedMachineName);
		outState.putString("location_path", locationPath);
		super.onSaveInstanceState(outState);
	}

}
