/*
 * Shows a list of menu elements and lets the user browse sections and edit values, in one of two
 * modes chosen by whether the intent carries a config file URI. With a file, the whole
 * configuration is parsed into a tree, sections are looked up locally, and the tree can be saved
 * back over the document. Without one (standalone), each section is asked for by posting a
 * CodeHolder event, and the list is filled when a Frame event arrives. While it waits, a
 * touch-swallowing overlay is shown. sectionStack holds the path of section codes, with the
 * current one on top. An editor asked for while the overlay is up is held in pendingItem and
 * opened once the overlay hides.
 */
package com.talnevex.android.hi;

import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.talnevex.android.hi.breasyconfiguration.BreasyConfigCodec;
import com.talnevex.android.hi.dialog.ButtonDialogFragment;
import com.talnevex.android.hi.dialog.DialogFactory;
import com.talnevex.android.hi.element.Element;
import com.talnevex.android.hi.element.ElementAdapter;
import com.talnevex.android.hi.element.ElementList;
import com.talnevex.android.hi.element.ElementListener;
import com.talnevex.android.hi.element.ValueEditDialog;
import com.talnevex.android.hi.locations.LocationRepository;
import com.talnevex.android.hi.protocol.ResponseMessages;
import com.talnevex.android.hi.protocol.model.CommandData;
import com.talnevex.android.hi.protocol.model.Frame;
import com.talnevex.android.hi.protocol.model.SectionWritten;
import com.talnevex.android.hi.protocol.events.CodeHolder;
import com.talnevex.android.hi.protocol.request.ExitRequest;
import com.talnevex.android.hi.menu.TreeNode;
import com.talnevex.android.hi.util.DocumentManager;
import com.talnevex.android.hi.util.FileUtils;
import com.talnevex.android.hi.util.Logger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class CashlessMenuActivity extends CommonActivity implements ElementListener,
		ButtonDialogFragment.ActionListener, ValueEditDialog.ValueFilterListener
{

	/**
	 * Last element list parsed from a Frame, set only in standalone mode.
	 */
	private ElementList menuParser;
	private ListView listView;
	private ElementAdapter adapter;
	private ButtonDialogFragment dialog;
	private View modalView;

	/**
	 * While true, back presses are ignored and a queued editor waits.
	 */
	private boolean modalVisible = false;
	/**
	 * Section codes from the root to the current section; onCreate pushes the root, and back pops
	 * only while more than one entry remains, so peek always finds a code.
	 */
	private Stack<Integer> sectionStack = new Stack<>();
	/**
	 * Set only in file mode; stays null in standalone mode.
	 */
	private TreeNode<Element> rootTree = null;
	private TreeNode<Element> currentTree = null;
	/**
	 * Elements now in the adapter; list positions and ids are looked up here.
	 */
	private List<Element> items = new ArrayList<>();
	private String configPath = null;
	private boolean standalone = false;
	/**
	 * Editor requested while the overlay was visible, opened later by showPendingEditor.
	 */
	private Element pendingItem;

	/**
	 * Opens the queued editor at most once, then clears it; if the overlay is up it stays queued
	 * until setModalVisible(false) calls this again.
	 */
	private void showPendingEditor()
	{
		if (!modalVisible && pendingItem != null)
		{
			showEditDialog(pendingItem);
			pendingItem = null;
		}
	}

	/**
	 * Takes only the direct children of the node, in their order, not deeper descendants.
	 */
	private ArrayList<Element> collectItems(TreeNode<Element> root)
	{
		ArrayList<Element> result = new ArrayList<>();
		for (int i=0; i<root.getChildren().size(); i++)
		{
			result.add(root.getChildren().get(i).getValue());
		}
		return result;
	}

	/**
	 * Matches a node whose element id, cast to int, equals the code; only reached in file mode,
	 * where rootTree is set.
	 */
	private TreeNode<Element> findSection(int code)
	{
		return rootTree.find(node -> (int) node.getValue().id == code);
	}

	/**
	 * Each visibility change also retries the queued editor, so hiding the overlay opens it.
	 */
	private void setModalVisible(boolean visible)
	{
		modalVisible = visible;
		modalView.setVisibility(visible ? View.VISIBLE : View.GONE);
		showPendingEditor();
	}

	private void showEditDialog(Element item)
	{
		ValueEditDialog.newInstance(item).show(getFragmentManager(), "edit_value_dialog");
	}

	private void pushSection(int code)
	{
		sectionStack.push(code);
		loadCurrentSection();
	}

	/**
	 * Standalone mode requests the section and raises the overlay until its Frame arrives; file
	 * mode fills the list from the tree at once and lowers the overlay.
	 */
	private void loadCurrentSection()
	{
		Logger.warn(String.format("Read section %d", sectionStack.peek()));
		if (standalone)
		{
			EventBus.getDefault().post(new CodeHolder(sectionStack.peek()));
			setModalVisible(true);
		}
		else
		{
			currentTree = findSection(sectionStack.peek());
			items = collectItems(currentTree);
			adapter.setItems(items);
			setModalVisible(false);
		}
	}

	/**
	 * Finds the element by id among the shown items; ids missing from the list are ignored, and
	 * nothing changes unless setValue reports true.
	 */
	@Override
	public void onValueChanged(String newValue, long id, boolean refresh)
	{
		Element element = null;
		for (int i=0; i<items.size(); i++)
		{
			if (items.get(i).id == (int) id)
			{
				element = items.get(i);
				break;
			}
		}
		if (element != null)
		{
			if (element.setValue(newValue, sectionStack.peek(), standalone))
			{
				if (standalone)
				{
					// In standalone mode the modal blocks input until a SectionWritten or Frame event
					// arrives.
					setModalVisible(true);
				}
				if (refresh)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * 102011 is the command-rejected case: the overlay is lowered first so onBackPressed is not
	 * ignored, then one section level is left.
	 */
	@Override
	public void onPositiveClick(int requestCode, String extra)
	{
		// Command rejected dialog
		if (requestCode == 102011)
		{
			setModalVisible(false);
			onBackPressed();
		}
	}

	@Override
	public void onNegativeClick(int requestCode)
	{

	}

	@Override
	public void onNeutralClick(int requestCode)
	{

	}

	@Override
	public void onValueFiltered()
	{
		DialogFactory.createInvalidInputDialog(this).show(getSupportFragmentManager(), "generic_dialog");
	}

	/**
	 * Example: stack [0, 5, 12] pops to [0, 5] and reloads section 5; with only [0] left the
	 * activity closes, in standalone mode after posting ExitRequest.
	 */
	@Override
	public void onBackPressed()
	{
		if (!modalVisible)
		{
			if (sectionStack.size() > 1)
			{
				sectionStack.pop();
				loadCurrentSection();
			}
			else
			{
				if (standalone)
				{
					EventBus.getDefault().post(new ExitRequest());
				}
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cashless_menu);
		modalView = findViewById(R.id.modal_view);
		// Swallow touches while the modal view is shown
		modalView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});

		// The action bar shows the current machine code.
		final String machineCode = LocationRepository.getInstance().getMachineCode();
		setActionBarTitle(machineCode);

		breakOnPause = false;

		listView = (ListView) findViewById(R.id.list);
		adapter = new ElementAdapter(this, this);
		listView.setAdapter(adapter);

		// The root section code defaults to 0 when the extra is absent.
		int root = getIntent().getIntExtra("ROOT", 0);
		String configUri = getIntent().getStringExtra("CONFIG_FILE_URI");
		// A missing config URI selects standalone mode.
		if (configUri == null)
		{
			standalone = true;
		}
		else
		{
			standalone = false;
			Uri uri = Uri.parse(configUri);
			// The document's name is kept for the save button, which writes a file of this name.
			configPath = FileUtils.toDocumentFile(this, uri).getName();
			// The file bytes are decoded with the platform charset and parsed into the element
			// tree.
			rootTree = BreasyConfigCodec.parseConfiguration(new String(FileUtils.readUriBytes(this, uri)));
		}


		Button exitButton = (Button) findViewById(R.id.exitButton);
		// Exit and save apply only to file mode.
		exitButton.setVisibility(standalone ? View.GONE : View.VISIBLE);
		exitButton.setOnClickListener((v) ->
		{
			// Calls the superclass directly, closing without saving and without the
			// section-popping back logic.
			super.onBackPressed();
		});

		Button saveButton = (Button) findViewById(R.id.saveButton);
		saveButton.setVisibility(standalone ? View.GONE : View.VISIBLE);
		saveButton.setOnClickListener((v) ->
		{
			// Save file, ending in the file name tag that parseConfiguration skips
			final String content = BreasyConfigCodec.serializeConfiguration(rootTree) + "<" + configPath + ">";
			if (configPath != null)
			{
				// Saving and closing happen only when the document path resolved. Otherwise the
				// button does nothing. The file is replaced: a new one of the same name would be
				// given another name.
				FileUtils.toDocumentFile(this, Uri.parse(configUri)).delete();
				// The new file goes into the configured Breasy folder under the original name.
				DocumentManager.getInstance().writeBytes(LocationRepository.getInstance().getBreasyConfigFolder(),
						configPath,
						content.getBytes());
				super.onBackPressed();
			}
		});

		// Loads the first section after the adapter exists; in standalone mode this posts the
		// first request.
		pushSection(root);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Positions index items, which always holds what the adapter shows because both
				// are set together.
				Element item = items.get(position);
				// Plain values are edited here, remote items open their section
				if (!item.isRemote)
				{
					int viewType = adapter.getItemViewType(position);
					// View type 0 opens the value editor; type 2 is a toggle, so a checked item
					// sends "0" and an unchecked one "1", with a refresh.
					if (viewType == 0)
					{
						showEditDialog(item);
					}
					else if (viewType == 2)
					{
						onValueChanged(item.isChecked() ? "0" : "1", item.id, true);
					}
				}
				else
				{
					// Navigate
					pushSection((int) item.id);
				}
			}
		});
	}

	/**
	 * A section's data in standalone mode: lowering the overlay may open a queued editor, then the
	 * bytes are parsed into the new item list.
	 */
	public void onEvent(Frame frame)
	{
		setModalVisible(false);
		Logger.debug(String.format("Data from section %d. Size %d", frame.code, frame.data.length));
		menuParser = ElementList.parse(new String(frame.data));
		items = menuParser.getElements();
		adapter.setItems(items);
	}

	@Override
	public void onNextElement(long id)
	{
		// Queues the element after the given id; it opens now unless the overlay is up.
		pendingItem = adapter.findNextById(id);
		showPendingEditor();
	}

	/**
	 * After a write, the current section is loaded again, which in standalone mode requests it
	 * anew.
	 */
	public void onEvent(SectionWritten event)
	{
		loadCurrentSection();
	}

	/**
	 * The rejection type and payload are turned into a message shown in a dialog.
	 */
	public void onEvent(CommandData commandData)
	{
		dialog = DialogFactory.createCommandRejectedDialog(this,
				ResponseMessages.describeRejection(this, commandData.type, commandData.payload));
		dialog.show(getSupportFragmentManager(), "generic_dialog");
	}

}
