/*
 * Connects ItemTouchHelper gestures to a listener. A long-press drag reports each step as a
 * from/to position pair, and a horizontal swipe reports the swiped position. The callback never
 * changes data itself; the listener must update the adapter.
 */
package com.seltelor.reorder;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class SwipeMoveCallback extends ItemTouchHelper.Callback {

    public interface OnSwipeMoveListener{
        void onItemMoved(int fromPosition, int toPosition);
        void onItemSwiped(int position);
    }

    private final OnSwipeMoveListener listener;

    public SwipeMoveCallback(final OnSwipeMoveListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Dragging is allowed in all four directions, which also suits grids. Swiping uses start
        // and end, which follow the layout direction.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper the move happened, so it fires again for each
        // neighbour passed. The listener must move the item and notify in step.
        listener.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The swiped row stays off screen unless the listener removes the item or notifies a
        // change.
        listener.onItemSwiped(viewHolder.getAdapterPosition());
    }
}
