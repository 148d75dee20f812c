package dk.daltario.dialognet.ui.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.daltario.dialognet.DialogNetApplication;
import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.Node;
import dk.daltario.dialognet.data.entity.NodeStyle;

import java.util.ArrayList;

/**
 * Chooser dialog.
 * This dialog can be used for presenting some list of items with titles 
 * user has to select one of them.
 */

public class ChooserListDialogFragment extends BaseDialogFragment {

	/** Tag of ChooserListDialogFragment fragment. */
	public static final String TAG = "ChooserListDialogFragment";
	/** Callback. */
	public static final String CALLBACK = "callback";
	//Private data	
	private ChooserDialogListener listener;
	/**
	 * These fields are restored from the bundle on recreation; the listener is not and must be set
	 * again.
	 */
	private String title, type;
	private ArrayList<Node> items;
	private NodeStyle style;

	/**
	 * Initialize dialog.
	 * @param text title text.
	 * @param type type.
	 * @param items dialog items.
	 * @param listener action listener.
	 * @return instance of ChooserListDialogFragment fragment.
	 */
	public static ChooserListDialogFragment newInstanse(String text,
			String type, ArrayList<Node> items, ChooserDialogListener listener) {
		ChooserListDialogFragment dialog = new ChooserListDialogFragment();
		dialog.setListener(listener);
		dialog.setData(text, type, items, null);
		return dialog;
	}

	/**
	 * Initialize dialog.
	 * @param text title text.
	 * @param type type.
	 * @param items dialog items.
	 * @param style style.
	 * @param listener dialog listener.
	 * @return instance of ChooserListDialogFragment fragment.
	 */
	public static ChooserListDialogFragment newInstanse(String text,
			String type, ArrayList<Node> items, NodeStyle style, ChooserDialogListener listener) {
		ChooserListDialogFragment dialog = new ChooserListDialogFragment();
		dialog.setListener(listener);
		dialog.setData(text, type, items, style);
		return dialog;
	}

	/**
	 * Define action listener.
	 * @param listener action listener.
	 */
	public void setListener(ChooserDialogListener listener) {
		this.listener = listener;
	}

	/** 
	 * Set the chooser title, and what action type 
	 * this dialog is called with 
	 * @param text - title 
	 * @param type - action type
	 * @param items - items to select 
	 * @param style style.
	 */
	private void setData(String text, String type, ArrayList<Node> items, NodeStyle style) {
		this.title = text;
		this.type = type;
		this.items = items;
		this.style = style;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// dialog is not assigned in this class, so this super call must run before it is used.
		super.onCreateDialog(savedInstanceState);
		if (savedInstanceState != null) {
			this.title = savedInstanceState.getString("title");
			this.type = savedInstanceState.getString("type");
			// The cast is unchecked. Node and NodeStyle must be Serializable for
			// onSaveInstanceState to store them.
			this.items = (ArrayList<Node>) savedInstanceState.getSerializable("items");
			this.style = (NodeStyle) savedInstanceState.getSerializable("style");
		}
		//Set dialog content
		dialog.setContentView(R.layout.dialog_chooser_list);
		Drawable background = getResources().getDrawable(R.drawable.title_round_corners_shape);
		if (style != null) {
			background.setColorFilter(Color.parseColor(style.getColor()), PorterDuff.Mode.MULTIPLY);
		}
		else {
			// Without a style the title falls back to the default list title colour.
			background.setColorFilter(
					getResources().getColor(R.color.default_dialog_list_title_color), PorterDuff.Mode.MULTIPLY);
		}
		//Title
		TextView chooserTitleTextView = (TextView) dialog.findViewById(R.id.chooser_title);
		chooserTitleTextView.setText(title);
		chooserTitleTextView.setBackgroundDrawable(background);
		//Fill the list with items
		ListView listView = (ListView) dialog.findViewById(R.id.chooser_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Without a listener, taps do nothing and the dialog stays open.
				if (listener != null) {
					// position indexes items directly, because names is filled in the same order
					// as items.
					listener.onDialogListSelected(type, position);
					dismiss();
				}
			}
		});
		try { 
			// A null items list throws here. It is caught below, leaving the list without an
			// adapter.
			String[] names = new String[items.size()]; 
			int i = 0; 
			for (Node item : items) { 
				names[i++] = item.getName(); 
			} 
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), 
					android.R.layout.simple_list_item_1, names); 
			listView.setAdapter(adapter); 
		} catch (NullPointerException npe) { 
			Log.e(DialogNetApplication.TAG, npe.toString()); 
		} 	

		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys must match those read in onCreateDialog.
		super.onSaveInstanceState(outState);
		outState.putString("title", title);
		outState.putString("type", type);
		outState.putSerializable("items", items);
		outState.putSerializable("style", style);
	}

	/** Interface used to transfer user actions from chooser dialog to the activity. */
	public interface ChooserDialogListener {
		
		/**
		 * This function will be called while user selects item from dialog list.
		 * @param type item type.
		 * @param index selected item index.
		 */
		public void onDialogListSelected(String type, int index);
	}

}
