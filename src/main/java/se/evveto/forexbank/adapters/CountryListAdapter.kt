/*
 * Lists countries in a RecyclerView, one row per Country showing its name and, if showFlag is set,
 * its flag. The adapter is Filterable and hands out a CountryFilter built from the starting list
 * and the adapter itself. The rows always come from the current countries property, which is a
 * var, and a row click passes its Country to the supplied callback.
 */
package se.evveto.forexbank.adapters

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.hdodenhof.circleimageview.CircleImageView
import se.evveto.forexbank.CountryFilter
import se.evveto.forexbank.R
import se.evveto.forexbank.data.model.Country
import se.evveto.forexbank.util.ImageUtil
import timber.log.Timber

class CountryListAdapter(var countries: List<Country>, val showFlag: Boolean, val clickListener: (Country) -> Unit) : RecyclerView.Adapter<CountryListAdapter.ViewHolder>(), Filterable {

    /**
     * Built once from the list present at construction, so the filter keeps that starting list
     * even if countries is later reassigned.
     */
    val countryFilter = CountryFilter(countries, this)
    override fun getFilter(): Filter {
        return countryFilter
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.listitem_country, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(countries[position], showFlag, clickListener)
        // Logs after binding and reads the same index again, so any position valid for bindItems
        // is valid here too.
        Timber.d("onBindViewHolder: pos = $position store = ${countries[position]}")
    }

    override fun getItemCount(): Int {
        Timber.d("getItemCount: ${countries.size}")
        return countries.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The flag is looked up only when showFlag is true. Otherwise the image view is set to
         * GONE so the row takes no space for it, and the listener is set anew on each bind.
         */
        fun bindItems(country: Country, showFlag: Boolean, clickListener: (Country) -> Unit) {
            itemView.findViewById<TextView>(R.id.country_name).text = country.name
            if (showFlag) {
                val flag: Drawable = ImageUtil.getFlag(itemView.context, country.flagCode)
                itemView.findViewById<CircleImageView>(R.id.flag_image).setImageDrawable(flag)
            } else {
                itemView.findViewById<CircleImageView>(R.id.flag_image).visibility = View.GONE
            }
            itemView.setOnClickListener {
                Timber.d("Item clicked!!! $country")
                clickListener(country)
            }
        }

    }

}
