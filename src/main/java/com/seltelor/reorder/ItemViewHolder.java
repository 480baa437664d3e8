/*
 * Base RecyclerView holder for ReorderableAdapter. Subclasses override bindView to find child
 * views at construction and bindItem to fill them for each position. A row click passes the item
 * at the holder's current position to the adapter's factory.
 */
package com.seltelor.reorder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    ReorderableAdapter adapter;

    public ItemViewHolder(View view, ReorderableAdapter adapter)
    {
        super(view);
        this.adapter = adapter;

        view.setOnClickListener(clickListener);
        bindView(view);
    }

    public void bindView(View view){

    }

    public void bindItem(Object object){

    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int p = getAdapterPosition();
            // NO_POSITION occurs while the item is removed or waiting for layout; the click is
            // then ignored.
            if (p != RecyclerView.NO_POSITION){
                Object object = adapter.getItemAt(p);
                adapter.getFactory().onItemClick(object);
            }
        }
    };


}
