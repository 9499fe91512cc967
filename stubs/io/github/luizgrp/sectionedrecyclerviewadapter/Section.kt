/* A small stand-in for the SectionedRecyclerViewAdapter library, written for this app: only the members it calls. */
package io.github.luizgrp.sectionedrecyclerviewadapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A part of a SectionedRecyclerViewAdapter: an optional header and getContentItemsTotal() items,
 * whose view holders the section makes from the inflated layouts and binds.
 */
abstract class Section(sectionParameters: SectionParameters?) {
    internal val parameters = sectionParameters!!

    abstract fun getContentItemsTotal(): Int

    abstract fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder

    abstract fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?)

    abstract fun getItemViewHolder(view: View): RecyclerView.ViewHolder

    /** [position] counts from 0 within this section's items. */
    abstract fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int)
}
