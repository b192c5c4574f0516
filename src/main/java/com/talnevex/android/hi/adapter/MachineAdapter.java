/*
 * Keeps a list of machines and shows each as a row with its name and address. addMachine skips a
 * machine whose name is already present. In radio mode the row whose name matches selectedDevice
 * is checked; otherwise a visibility icon is shown when sortByStatus is on. addMachine,
 * loadFromCursor and setSelectedDevice all end in sort, which reorders the list and notifies the
 * view. Recycled rows keep the layout chosen when they were inflated, so the mode flags should be
 * set before the rows are first built.
 */
package com.talnevex.android.hi.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talnevex.android.hi.R;
import com.talnevex.android.hi.locations.LocationRepository;
import com.talnevex.android.hi.locations.Machine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MachineAdapter extends BaseAdapter {

	private List<Machine> machines;
	private Context context;
	private boolean radioMode;
	private boolean sortByStatus;
	private String selectedDevice;
	private int layoutRes;

	private class MachineHolder
	{
		public TextView nameView;
		public TextView addressView;
		public RadioButton radioButton;
		public ImageView visibilityIcon;
	}

	public MachineAdapter(Context context, List<Machine> machines, String selectedDevice)
	{
		init(context, machines, selectedDevice);
	}

	/**
	 * A null list becomes an empty ArrayList, so getCount and sort never see null. A non-null list
	 * is kept as given.
	 */
	private void init(Context context, List<Machine> machines, String selectedDevice) {

		layoutRes = R.layout.item_machine;
		this.selectedDevice = selectedDevice;
		radioMode = false;
		sortByStatus = false;
		this.context = context;
		if(machines != null)
			this.machines = machines;
		else
			this.machines = new ArrayList<Machine>();
	}

	/**
	 * Matches by name only. A machine with a null name is never found, so it is always added.
	 */
	private boolean containsDevice(Machine machine)
	{
		int count = machines.size();
		for(int i = 0; i < count; i++) {
			String name = machines.get(i).getName();
			if(name != null && name.equals(machine.getName())) return true;
		}
		return false;
	}

	public void addMachine(Machine machine)
	{
		if(containsDevice(machine)) return;
		machines.add(machine);
		sort();
	}

	@Override
	public int getCount() {
		return machines.size();
	}

	@Override
	public Machine getItem(int position) {
		return machines.get(position);
	}

	/**
	 * Affects only rows inflated after the call. A recycled view keeps the holder fields of the
	 * mode it was built in.
	 */
	public void setRadioMode(boolean radioMode)
	{
		this.radioMode = radioMode;
	}

	public void setSortByStatus(boolean sortByStatus) {
		this.sortByStatus = sortByStatus;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		MachineHolder holder;

		if(rowView == null)
		{
			holder = new MachineHolder();

			// Non-radio holders get only visibilityIcon and radio holders get only radioButton;
			// the other field stays null.
			if(!radioMode)
			{
				rowView = LayoutInflater.from(context).inflate(layoutRes, null);
				holder.visibilityIcon = (ImageView)rowView.findViewById(R.id.imageViewMachineVisible);
			}
			else
			{
				rowView = LayoutInflater.from(context).inflate(R.layout.item_radio_machine, null);
				holder.radioButton = (RadioButton)rowView.findViewById(R.id.radioButtonMachine);
			}

			holder.nameView = (TextView)rowView.findViewById(R.id.txt_device_name);
			holder.addressView = (TextView)rowView.findViewById(R.id.txt_device_addr);

			rowView.setTag(holder);
		}
		holder = (MachineHolder) rowView.getTag();
		Machine machine = getItem(position);
		holder.nameView.setText(machine.getName());

		// An empty address shows the address_unknown string instead. A null address would fail on
		// isEmpty.
		if(holder.addressView != null)
		{
			String address = machine.getAddress();
			holder.addressView.setText(address.isEmpty() ? context.getString(R.string.address_unknown) : address);
		}

		if(radioMode)
		{
			if(selectedDevice != null && selectedDevice.equals(machine.getName()))
				holder.radioButton.setChecked(true);
			else
				holder.radioButton.setChecked(false);
		}
		else
		{
			if(sortByStatus)
			{
				if(machine != null)
				{

					// The repository looks up visibility by name. NONE hides the icon,
					// VISIBLE_BONDED shows the blue image and VISIBLE shows the plain one.
					switch(LocationRepository.visibilityOf(machine.getName()))
					{
					case NONE:
						holder.visibilityIcon.setVisibility(View.GONE);
						break;
					case VISIBLE_BONDED:
						holder.visibilityIcon.setImageResource(R.drawable.list_bt_blue);
						holder.visibilityIcon.setVisibility(View.VISIBLE);
						break;
					case VISIBLE:
						holder.visibilityIcon.setImageResource(R.drawable.list_bt);
						holder.visibilityIcon.setVisibility(View.VISIBLE);
						break;
					}
				}
				else
				{
					holder.visibilityIcon.setVisibility(View.GONE);
				}
			}
			else
			{
				holder.visibilityIcon.setVisibility(View.GONE);
			}
		}
		return rowView;
	}

	public void loadFromCursor(Cursor cursor)
	{
		List<Machine> machinesList = new ArrayList<Machine>();

		if(cursor != null)
		{
			// Reads forward from the cursor's current position, so a cursor already at its end
			// adds nothing. The cursor is left open.
			while(cursor.moveToNext())
			{
				Machine machine = Machine.fromCursor(cursor);
				machinesList.add(machine);
			}
		}
		// Replaces the whole list, so machines added earlier through addMachine are dropped.
		machines = machinesList;
		sort();
	}

	public void sort()
	{
		if(machines.size() > 1)
		{
			// Machines with equal visibility, or all machines without sortByStatus, are ordered by
			// upper-cased name. With sortByStatus, the higher visibility ordinal comes first
			// (compare returns rhs minus lhs).
			Collections.sort(machines, new Comparator<Machine>() {

				@Override
				public int compare(Machine lhs, Machine rhs) {

					try
					{
						Machine.MachineVisibility visibility1 = LocationRepository.visibilityOf(lhs.getName());
						Machine.MachineVisibility visibility2 = LocationRepository.visibilityOf(rhs.getName());

						if(visibility1 == visibility2 || !sortByStatus)
						{
							// Names are compared upper-cased. Example: "beta" and "Alpha" become
							// "BETA" and "ALPHA", so Alpha sorts first.
							return lhs.getName().toUpperCase().compareTo(rhs.getName().toUpperCase());
						}

						// Example: lhs ordinal 2 and rhs ordinal 1 give 1 - 2 = -1, so lhs sorts
						// first.
						if(sortByStatus) return visibility2.ordinal() - visibility1.ordinal();

					}catch(Exception ex)
					{
					}

					// Reached only when an exception was caught; the pair is then treated as
					// equal.
					return 0;
				}
			});
		}

		// Notifies even when there was nothing to sort (zero or one machine).
		notifyDataSetChanged();
	}

	public void setSelectedDevice(String selectedDevice)
	{
		this.selectedDevice = selectedDevice;
		// The order does not depend on selectedDevice, but the notify inside sort redraws the
		// radio states.
		sort();
	}
}
