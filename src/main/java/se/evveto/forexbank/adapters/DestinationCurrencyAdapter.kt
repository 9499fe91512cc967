/*
 * Lists destination currencies in a RecyclerView with a currency code in brackets, a country name,
 * a destination name, a large currency flag and a small country flag. An optional list of sellable
 * currency codes dims the rows whose code is not in it. Rows come from the mutable list given to
 * the constructor, and a click passes its DestinationCurrency to the callback.
 */
package se.evveto.forexbank.adapters

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.hdodenhof.circleimageview.CircleImageView
import se.evveto.forexbank.R
import se.evveto.forexbank.data.source.local.DestinationCurrency
import se.evveto.forexbank.util.ImageUtil
import timber.log.Timber

/**
 * When sellableCurrencies is null, every row counts as sellable and is drawn at full opacity.
 */
class DestinationCurrencyAdapter(val destinationCurrencies: MutableList<DestinationCurrency>, val clickListener: (DestinationCurrency) -> Unit, val sellableCurrencies: ArrayList<String>? = null) : RecyclerView.Adapter<DestinationCurrencyAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.listitem_country_currency, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(destinationCurrencies[position], clickListener, sellableCurrencies)
    }

    override fun getItemCount(): Int {
        Timber.d("getItemCount: ${destinationCurrencies.size}")
        return destinationCurrencies.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(destinationCurrency: DestinationCurrency, clickListener: (DestinationCurrency) -> Unit, sellableCurrencies: ArrayList<String>?) {
            // A null list gives true, so nothing is dimmed. With ["EUR"], a row for "USD" gets
            // false and alpha 0.3, while a row for "EUR" keeps alpha 1.0.
            val sellable = sellableCurrencies?.contains(destinationCurrency.currencyCode) ?: true
            Timber.d("bindItems: sellableCurrencies = $sellableCurrencies")
            Timber.d("bindItems: ${destinationCurrency.currencyCode}, sellable = $sellable")
            itemView.alpha = if (sellable) 1.0F else 0.3F
            itemView.findViewById<TextView>(R.id.currency_code).text = "(${destinationCurrency.currencyCode})"
            itemView.findViewById<TextView>(R.id.country_name).text = destinationCurrency.countryName
            itemView.findViewById<TextView>(R.id.destination_name).text = destinationCurrency.destinationName

            // The small country flag is loaded only when its flag code differs from the currency
            // flag code and countryCode is neither null nor empty. Otherwise it is null, which
            // clears any drawable a recycled row still shows. For example, country flag "se" with
            // currency flag "eu" shows both flags.
            val countryFlag: Drawable? = run {
                Timber.d("Getting flag for: ${destinationCurrency.countryCode} flagCode: ${destinationCurrency.currencyFlagCode}")
                if (!destinationCurrency.countryFlagCode.equals(destinationCurrency.currencyFlagCode) && !destinationCurrency.countryCode.isNullOrEmpty()) ImageUtil.getFlag(itemView.context, destinationCurrency.countryFlagCode) else null
            }
            val flag: Drawable = ImageUtil.getFlag(itemView.context, destinationCurrency.currencyFlagCode)
            itemView.findViewById<CircleImageView>(R.id.flag_image).setImageDrawable(flag)
            itemView.findViewById<CircleImageView>(R.id.home_small_flag_image).setImageDrawable(countryFlag)
            // The click reaches the callback for dimmed rows too, since sellable only changes
            // alpha.
            itemView.setOnClickListener {
                Timber.d("Item clicked!!! $destinationCurrency")
                clickListener(destinationCurrency)
            }
        }

    }

}
