package se.evveto.forexbank.util

import android.graphics.Canvas
import android.view.View

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Swipes move only the row's foreground view, so the background view behind it shows through.
 * Rows cannot be dragged to a new place.
 */
abstract class ForegroundSwipeCallback(
    dragDirs: Int,
    swipeDirs: Int,
    private val foregroundOf: (RecyclerView.ViewHolder) -> View?
) : ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        foregroundOf(viewHolder)?.let {
            ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView, it, dX, dY, actionState, isCurrentlyActive)
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        foregroundOf(viewHolder)?.let { ItemTouchHelper.Callback.getDefaultUIUtil().clearView(it) }
    }
}
