/*
 * Base for adapters that list Node objects. It holds the list, an inflater and the context. It
 * answers count and item lookups from the list and leaves row building to subclasses through
 * getView. setItems and clearItems both notify observers so attached views refresh.
 */
package dk.daltario.dialognet.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import dk.daltario.dialognet.data.entity.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base adapter class
 */
public abstract class NodeAdapter extends BaseAdapter{
    /**
     * List of items
     */
    protected List<Node> items;

    /**
     * Inflater
     */
    protected LayoutInflater inflater;

    protected int selected;

    protected Context context;

    /**
     * setItems runs in the constructor, so items is never null afterwards.
     */
    public NodeAdapter(Context context, List<Node> items){
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        setItems(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Node getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids cannot tell items apart.
        return 0;
    }

    /**
     * Sets new items into adapter
     * @param items - new items
     */
    public void setItems(List<Node> items){
        // A null list is replaced with an empty one. A non-null list is kept by reference, so
        // later outside changes need another notifyDataSetChanged.
        this.items = items == null ? new ArrayList<Node>() : items;
        notifyDataSetChanged();
    }

    /**
     * Removes all items from DataSet
     */
    public void clearItems(){
        // This empties the list object the caller passed in, not a copy.
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public abstract View getView(final int position, final View view, final ViewGroup parent);
}
