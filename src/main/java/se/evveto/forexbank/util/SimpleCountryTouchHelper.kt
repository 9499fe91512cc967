/*
 * Swipe callback for country rows: the base class slides only the foregroundView of a
 * SimpleCountryAdapter.ViewHolder, and a row of any other holder type is not drawn as it is
 * swiped.
 */
package se.evveto.forexbank.util

import androidx.recyclerview.widget.RecyclerView

import se.evveto.forexbank.adapters.SimpleCountryAdapter

/**
 * Reports swiped country rows to the listener with their adapter position.
 */
class SimpleCountryTouchHelper(dragDirs: Int, swipeDirs: Int, private val listener: RecyclerItemTouchHelperListener) :
    ForegroundSwipeCallback(dragDirs, swipeDirs, { (it as? SimpleCountryAdapter.ViewHolder)?.foregroundView }) {

    interface RecyclerItemTouchHelperListener {
        fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int)
    }

    // The position is read when the swipe ends, and it is -1 (NO_POSITION) if the row has already
    // left the adapter.
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) =
        listener.onSwiped(viewHolder, direction, viewHolder.adapterPosition)
}
