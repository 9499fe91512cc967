/*
 * Shows a SelectableItemList in a RecyclerView where tapping an enabled row makes it the list's
 * selected item and passes it on to the caller. onCreateViewHolder inflates one row layout for
 * every row, and onBindViewHolder fetches the item by position and hands it, with itemClicked, to
 * ViewHolder.bindItems, which fills every view of the row. A click goes through itemClicked, which
 * updates the shared list's selection, redraws all rows and only then calls clickListener.
 */
package se.evveto.forexbank.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import se.evveto.forexbank.R
import se.evveto.forexbank.data.model.SelectableItem
import se.evveto.forexbank.data.model.SelectableItemList

import timber.log.Timber

class SelectableItemsAdapter (var selectableItemList: SelectableItemList, val clickListener: (SelectableItem) -> Unit):

    RecyclerView.Adapter<SelectableItemsAdapter.ViewHolder>() {

    /**
     * bindItems sets both branches of every text, visibility and listener, because a recycled
     * holder keeps whatever the previous item left on its views.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(selectableItem: SelectableItem, onItemClicked: (SelectableItem) -> Unit) {
            val title = itemView.findViewById(R.id.title) as TextView
            title.text = selectableItem.title
            if (selectableItem.subtitle.isNullOrBlank()){
                (itemView.findViewById(R.id.subtitle) as TextView).text = selectableItem.subtitle
                (itemView.findViewById(R.id.subtitle) as TextView).visibility = View.GONE
            } else {
                (itemView.findViewById(R.id.subtitle) as TextView).text = selectableItem.subtitle
                (itemView.findViewById(R.id.subtitle) as TextView).visibility = View.VISIBLE
            }

            val priceTag = selectableItem.price
            // The amount is cut to an int, so a price of 12.9 EUR shows as "12 EUR". With no price
            // the text is cleared, so a recycled row shows no stale price.
            if (priceTag != null) {
                (itemView.findViewById(R.id.price_text) as TextView).text = (
                        "${priceTag.amount.toInt()} ${priceTag.currencyCode}")
            } else {
                (itemView.findViewById(R.id.price_text) as TextView).text = null
            }

            val iconId = selectableItem.iconId
            if (iconId != null) {
                (itemView.findViewById(R.id.selector_icon) as ImageView).visibility = View.VISIBLE
                (itemView.findViewById(R.id.selector_icon) as ImageView).setImageDrawable(
                    itemView.resources.getDrawable(iconId, null)
                )
            } else {
                (itemView.findViewById(R.id.selector_icon) as ImageView).visibility = View.GONE
            }

            (itemView.findViewById(R.id.checked_indicator) as ImageView).visibility =
                if (!selectableItem.isChecked) {
                    // INVISIBLE rather than GONE keeps the indicator's space in the layout when
                    // the item is unchecked.
                    View.INVISIBLE
                } else {
                    View.VISIBLE
                }
            if (selectableItem.isEnabled) {
                itemView.setOnClickListener {
                    Timber.d("Item clicked!!! $selectableItem")
                    onItemClicked(selectableItem)
                }
                itemView.alpha = 1.0f
            } else {
                // This no-op listener replaces any listener set when this holder last bound an
                // enabled item, so taps on a disabled row do nothing; the row is also faded to 20%
                // opacity.
                itemView.setOnClickListener { Unit }
                itemView.alpha = 0.2f
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.listitem_methodselector,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val selectableItem = selectableItemList.itemAt(position)
        // itemAt must return an item for every position below size(), otherwise the !! throws.
        holder.bindItems(selectableItem!!, ::itemClicked)
        Timber.d("onBindViewHolder: pos = $position selectableItem = ${selectableItemList.itemAt(position)}")
    }

    override fun getItemCount(): Int {
        Timber.d("getItemCount: ${selectableItemList.size()}")
        return selectableItemList.size()
    }

    /**
     * notifyDataSetChanged rebinds every visible row, so each one re-reads isChecked after the
     * selection changes. clickListener runs last and sees the list already updated.
     */
    fun itemClicked(selectableItem: SelectableItem) {
        selectableItemList.setSelectedItem(selectableItem.id)
        notifyDataSetChanged()
        clickListener(selectableItem)
    }


}
