/*
 * Shows a fixed list of slip items in a RecyclerView, with one row per item holding its label,
 * formatted amount and currency code. The list is typed as read-only, so the adapter never changes
 * it and sends no change notifications. onBindViewHolder picks the item by position, and bindItems
 * fills the three text views of the row.
 */
package se.evveto.forexbank.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import se.evveto.forexbank.R
import se.evveto.forexbank.data.model.SlipItem
import se.evveto.forexbank.util.NumberFormatUtil

import timber.log.Timber

class SlipCurrencyAdapter( val slipItems: List<SlipItem>) :
    RecyclerView.Adapter<SlipCurrencyAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(slipItem: SlipItem){
            Timber.d("bindItems: $slipItem")
            val label = itemView.findViewById(R.id.item_label) as TextView
            label.text = slipItem.label

            val amount = itemView.findViewById(R.id.item_amount) as TextView
            // The amount goes through NumberFormatUtil with 2 and the row's context, and the
            // currency code is shown in its own view rather than inside the amount text.
            amount.text = NumberFormatUtil.formatCurrency(slipItem.amount, 2, itemView.context)

            val currencyCode = itemView.findViewById(R.id.item_currency_code) as TextView
            currencyCode.text = slipItem.currencyCode
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.listitem_slip,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(slipItems[position])
    }

    override fun getItemCount(): Int {
        Timber.d("getItemCount: ${slipItems.size}")
        return slipItems.size
    }

}
