/*
 * Swipe callback for cart rows: the base class slides only the foregroundView of a
 * CartCurrencyAdapter.ViewHolder, and a row of any other holder type is not drawn as it is swiped.
 */
package se.evveto.forexbank.util

import androidx.recyclerview.widget.RecyclerView

import se.evveto.forexbank.adapters.CartCurrencyAdapter

/**
 * Reports swiped cart rows to the listener with their adapter position.
 */
class CartCurrencyTouchHelper(dragDirs: Int, swipeDirs: Int, private val listener: RecyclerItemTouchHelperListener) :
    ForegroundSwipeCallback(dragDirs, swipeDirs, { (it as? CartCurrencyAdapter.ViewHolder)?.foregroundView }) {

    interface RecyclerItemTouchHelperListener {
        fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int)
    }

    // The position is read when the swipe ends, and it is -1 (NO_POSITION) if the row has already
    // left the adapter.
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) =
        listener.onSwiped(viewHolder, direction, viewHolder.adapterPosition)
}
