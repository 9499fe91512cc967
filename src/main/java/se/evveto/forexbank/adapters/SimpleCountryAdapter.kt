/*
 * Lists country names in a RecyclerView backed by a mutable list that the caller passes in and
 * keeps sharing. removeItem and restoreItem change that list and notify the adapter of just that
 * one position, so a removed country can be put back at the same index. The holder keeps its
 * foreground and background layouts as fields so code outside bindItems can reach them.
 */
package se.evveto.forexbank.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import se.evveto.forexbank.R
import se.evveto.forexbank.data.model.Country

import timber.log.Timber

class SimpleCountryAdapter( val countries: MutableList<Country>) :
    RecyclerView.Adapter<SimpleCountryAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val foregroundView = itemView.findViewById<RelativeLayout>(R.id.foreground_view)
        val backgroundView = itemView.findViewById<RelativeLayout>(R.id.background_view)

        fun bindItems(country: Country){
            Timber.d("country: $country")
            val name = itemView.findViewById(R.id.country_name) as TextView
            name.text = country.name
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.listitem_simple_country,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(countries[position])
    }

    override fun getItemCount(): Int {
        Timber.d("getItemCount: ${countries.size}")
        return countries.size
    }

    /**
     * position must be in 0 until size. The list is changed before the notification, so
     * RecyclerView reads the new count.
     */
    fun removeItem(position: Int) {
        countries.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * position may be anywhere from 0 to size. Adding at the index a country was removed from
     * restores the order: removing index 2 from [A, B, C] and then restoring C at 2 gives [A, B,
     * C] again.
     */
    fun restoreItem(country: Country, position: Int) {
        countries.add(position, country)
        notifyItemInserted(position)
    }
}
