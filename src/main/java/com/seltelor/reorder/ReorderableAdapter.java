/*
 * RecyclerView adapter over an untyped list; a pluggable ItemFactory supplies the holders and
 * handles clicks, so setFactory must come before the RecyclerView asks for holders. Rows bind
 * through ItemViewHolder.bindItem. moveItem and removeItem change the list and notify the view.
 */
package com.seltelor.reorder;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;

public class ReorderableAdapter extends RecyclerView.Adapter {

    private ArrayList items;
    private ItemFactory factory;


    public interface ItemFactory {
        ItemViewHolder createViewHolder(ViewGroup parent, int viewType);
        void onItemClick(Object object);
    }

    public ReorderableAdapter()
    {
        this.items = new ArrayList<>();
    }

    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return factory.createViewHolder(parent, viewType);
    }

    public Object getItemAt(int position){
        return this.items.get(position);
    }

    public ArrayList getItems() {
        return items;
    }

    /**
     * Adjacent swaps move the item one step at a time. Moving 0 to 3 on [A,B,C,D] gives [B,C,D,A],
     * the same as removing and inserting, which is what notifyItemMoved expects.
     */
    public void moveItem(int fromPosition, int toPosition)
    {
        if (fromPosition < toPosition)
        {
            for (int i = fromPosition; i < toPosition; i++)
                Collections.swap(items, i, i + 1);
        } else
        {
            for (int i = fromPosition; i > toPosition; i--)
                Collections.swap(items, i, i - 1);
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    public void setFactory(ItemFactory factory){
        this.factory = factory;
    }


    public void bindViewHolder(ItemViewHolder viewHolder, int index) {
        viewHolder.bindItem(items.get(index));
    }


    /**
     * Copies into the existing list, so a list already returned by getItems stays the live one.
     */
    public void setItems(ArrayList items)
    {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public ItemFactory getFactory() {
        return factory;
    }

    public void removeItem(int i)
    {
        items.remove(i);
        // Notifies a full data change instead of a single removal, so every row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items==null?0:items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

}
