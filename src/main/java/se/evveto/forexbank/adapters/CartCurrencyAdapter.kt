/*
 * Shows the items of a cart in a RecyclerView, one row per OrderItem with its code, country,
 * currency name, flag and an amount formatted to two decimals. The adapter reads rows straight
 * from the mutable list it was given. removeItem and restoreItem change that same list and then
 * tell the view, and a row click passes its OrderItem to the supplied callback.
 */
package se.evveto.forexbank.adapters

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.hdodenhof.circleimageview.CircleImageView
import se.evveto.forexbank.R
import se.evveto.forexbank.data.model.OrderItem
import se.evveto.forexbank.util.ImageUtil
import se.evveto.forexbank.util.NumberFormatUtil
import timber.log.Timber

class CartCurrencyAdapter(val orderItems: MutableList<OrderItem>, val clickListener: (OrderItem) -> Unit) : RecyclerView.Adapter<CartCurrencyAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.listitem_cart_currency, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(orderItems[position], clickListener)
    }

    override fun getItemCount(): Int {
        Timber.d("getItemCount: ${orderItems.size}")
        return orderItems.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Looked up once per holder and public, so code outside the adapter can reach the row's
         * two stacked layouts without another findViewById.
         */
        val foregroundView: RelativeLayout
        val backgroundView: RelativeLayout

        init {
            foregroundView = itemView.findViewById(R.id.foreground_view)
            backgroundView = itemView.findViewById(R.id.background_view)
        }

        /**
         * Runs on every bind, so the views are looked up again and the click listener is replaced
         * each time; a recycled row never keeps the previous item's listener.
         */
        fun bindItems(orderItem: OrderItem, clickListener: (OrderItem) -> Unit) {
            itemView.findViewById<TextView>(R.id.cart_currency_code).text = orderItem.currencyCode
            itemView.findViewById<TextView>(R.id.cart_country_name).text = orderItem.countryName
            itemView.findViewById<TextView>(R.id.cart_amount).text = NumberFormatUtil.formatCurrency(orderItem.amount, 2, itemView.context)

            itemView.findViewById<TextView>(R.id.cart_currency_name).text = orderItem.currencyName
            Timber.d("Getting flag for flagCode: ${orderItem.flagCode}")
            val flag: Drawable = ImageUtil.getFlag(itemView.context, orderItem.flagCode)
            itemView.findViewById<CircleImageView>(R.id.flag_image).setImageDrawable(flag)
            itemView.setOnClickListener {
                Timber.d("Item clicked!!! $orderItem")
                clickListener(orderItem)
            }
        }

    }

    /**
     * Position must lie in 0..size or the list throws. The list is changed before
     * notifyItemInserted so the view sees the new count, for example restoring at 1 in a list of 3
     * gives 4.
     */
    fun restoreItem(item: OrderItem, position: Int) {
        orderItems.add(position, item)
        notifyItemInserted(position)
    }

    /**
     * Position must be below size or removeAt throws, and the list shrinks before
     * notifyItemRemoved runs.
     */
    fun removeItem(position: Int) {
        orderItems.removeAt(position)
        notifyItemRemoved(position)
    }

}
