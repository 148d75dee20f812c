/*
 * Supplies one image cell for each SmileName constant, in the order SmileName.values() returns
 * them, to an AdapterView. Each cell shows the drawable whose resource name equals the constant's
 * getValue() string. The drawable is looked up by name at runtime in the app's own package.
 */
package dk.daltario.dialognet.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import dk.daltario.dialognet.data.entity.extension.SmileName;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class IconAdapter extends BaseAdapter {
	private Context context;
	private List<SmileName> smileNameList;
	
	/**
	 * The list is filled once here, so getCount is fixed at the number of SmileName constants.
	 */
	public IconAdapter(Context c){
		context = c;
		smileNameList = new ArrayList<SmileName>();
		for (SmileName smileName : SmileName.values()) {
			smileNameList.add(smileName);
		}
	}
	
	public int getCount() {
		return smileNameList.size();
	}
	
	public SmileName getItem(int position) {
		return smileNameList.get(position);
	}
	
	public long getItemId(int position) {
		return 0;
	}
	
	public View getView(int position, View convertView,	ViewGroup parent) {
		// A recycled convertView is reused as it is. Only when there is none is a new ImageView
		// created and given wrap_content layout params.
		ImageView imageView = (ImageView) convertView;
		if (convertView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,AbsListView.LayoutParams.WRAP_CONTENT));
			convertView = imageView;
		}
		// getIdentifier returns 0 when no drawable has that name, and in that case the cell's
		// image is left unchanged.
		int id = context.getResources().getIdentifier(smileNameList.get(position).getValue(),"drawable",context.getPackageName());
		if (id != 0){
			imageView.setImageResource(id);
		}
		return convertView;
	}
}
