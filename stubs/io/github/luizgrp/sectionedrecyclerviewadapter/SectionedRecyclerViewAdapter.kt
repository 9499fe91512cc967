/* A small stand-in for the SectionedRecyclerViewAdapter library, written for this app: only the members it calls. */
package io.github.luizgrp.sectionedrecyclerviewadapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter made of sections in the order they were added, each showing its header
 * (when it has a header layout) followed by its items.
 */
class SectionedRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val sections = ArrayList<Section>()

    fun addSection(section: Section) {
        sections.add(section)
    }

    override fun getItemCount() = sections.sumOf { headerCount(it) + it.getContentItemsTotal() }

    /** Two view types per section: 2 × its index for the header, one more for its items. */
    override fun getItemViewType(position: Int): Int {
        val (section, item) = locate(position)
        return 2 * section + if (item < 0) 0 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val section = sections[viewType / 2]
        val isHeader = viewType % 2 == 0
        val layout = if (isHeader) section.parameters.headerResourceId!! else section.parameters.itemResourceId
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return if (isHeader) section.getHeaderViewHolder(view) else section.getItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (section, item) = locate(position)
        if (item < 0) sections[section].onBindHeaderViewHolder(holder) else sections[section].onBindItemViewHolder(holder, item)
    }

    private fun headerCount(section: Section) = if (section.parameters.headerResourceId != null) 1 else 0

    /** The index of the section that holds [position], and the item's position in it (-1 for its header). */
    private fun locate(position: Int): Pair<Int, Int> {
        var start = 0
        sections.forEachIndexed { index, section ->
            val end = start + headerCount(section) + section.getContentItemsTotal()
            if (position < end) return Pair(index, position - start - headerCount(section))
            start = end
        }
        throw IndexOutOfBoundsException("No section holds position $position")
    }
}
