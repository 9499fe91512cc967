/*
 * Groups destination currencies under one titled header for a sectioned RecyclerView adapter,
 * which asks this section for header and item holders and then binds them with positions inside
 * the section. Each row shows the currency code in parentheses, the destination and country names,
 * a large flag from the currency flag code and, where it differs, a small flag from the country
 * flag code. Rows whose code is missing from sellableCurrencies are dimmed, and tapping any row
 * hands its DestinationCurrency to clickListener.
 */
package se.evveto.forexbank.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import se.evveto.forexbank.R
import se.evveto.forexbank.data.source.local.DestinationCurrency
import se.evveto.forexbank.util.ImageUtil

import timber.log.Timber

class DestinationCurrencySection(
    val title: String,
    val destinationCurrencies: List<DestinationCurrency>,
    val context: Context,
    sectionParameters: SectionParameters?,
    val clickListener: (DestinationCurrency) -> Unit,
    val sellableCurrencies: ArrayList<String>? = null
) : StatelessSection(sectionParameters) {

    /**
     * Positions passed to onBindItemViewHolder run from 0 to this size minus one and index
     * destinationCurrencies directly.
     */
    override fun getContentItemsTotal(): Int = destinationCurrencies.size

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        // The cast relies on the holder coming from getHeaderViewHolder; a null or different
        // holder throws here.
        val headerHolder = holder as HeaderViewHolder
        headerHolder.sectionTitle.text = title
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val destinationCurrency = destinationCurrencies[position]
        val itemHolder = holder as ItemViewHolder
        itemHolder.currencyCode.text = "(${destinationCurrency.currencyCode})"
        itemHolder.destinationName.text = destinationCurrency.destinationName
        itemHolder.countryName.text = destinationCurrency.countryName

        // Starts as null so a recycled row loses its old small flag unless the country flag
        // differs from the currency flag and a country code is present; equal flag codes leave the
        // small flag empty.
        var countryFlagDrawable: Drawable? = null
        Timber.d("Getting flag for: ${destinationCurrency.countryCode} flagCode: ${destinationCurrency.currencyFlagCode}")
        if (destinationCurrency.countryFlagCode != destinationCurrency.currencyFlagCode &&
            !destinationCurrency.countryCode.isNullOrEmpty()) {
            countryFlagDrawable = ImageUtil.getFlag(context, destinationCurrency.countryFlagCode)
        }
        val currencyFlagDrawable = ImageUtil.getFlag(context, destinationCurrency.currencyFlagCode)
        itemHolder.smallFlag.setImageDrawable(countryFlagDrawable)
        itemHolder.flag.setImageDrawable(currencyFlagDrawable)
        // The listener is replaced on every bind, so a recycled row reports the currency it
        // currently shows.
        itemHolder.rootView.setOnClickListener {
            Timber.d("Item clicked!!! $destinationCurrency")
            clickListener(destinationCurrency)
        }
        // Without a list of sellable currencies every currency counts as sellable
        val sellable = sellableCurrencies?.contains(destinationCurrency.currencyCode) ?: true
        Timber.d("bindItems: sellableCurrencies = $sellableCurrencies")
        Timber.d("bindItems: ${destinationCurrency.currencyCode}, sellable = true")
        // Both branches set all five views, so a row reused from a dimmed item is fully restored,
        // and the reverse; unsellable rows drop to 30% opacity.
        if (sellable) {
            itemHolder.countryName.alpha = 1f
            itemHolder.currencyCode.alpha = 1f
            itemHolder.flag.alpha = 1f
            itemHolder.smallFlag.alpha = 1f
            itemHolder.destinationName.alpha = 1f
        } else {
            itemHolder.countryName.alpha = 0.3f
            itemHolder.currencyCode.alpha = 0.3f
            itemHolder.flag.alpha = 0.3f
            itemHolder.smallFlag.alpha = 0.3f
            itemHolder.destinationName.alpha = 0.3f
        }
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return ItemViewHolder(view)
    }

    /**
     * Holds the row's views once, so binding does not repeat findViewById; the item layout must
     * contain all five ids.
     */
    inner class ItemViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val countryName: TextView = rootView.findViewById(R.id.country_name)
        val currencyCode: TextView = rootView.findViewById(R.id.currency_code)
        val flag: ImageView = rootView.findViewById(R.id.flagImage)
        val smallFlag: ImageView = rootView.findViewById(R.id.flagImageSmall)
        val destinationName: TextView = rootView.findViewById(R.id.destination_name)
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val sectionTitle: TextView = view.findViewById(R.id.section_title)
    }
}
