/* A small stand-in for the SectionedRecyclerViewAdapter library, written for this app: only the members it calls. */
package io.github.luizgrp.sectionedrecyclerviewadapter

/** The layouts of a section's items and of its header (none when not given). */
class SectionParameters private constructor(val itemResourceId: Int, val headerResourceId: Int?) {

    class Builder {
        private var itemResourceId: Int? = null
        private var headerResourceId: Int? = null

        fun itemResourceId(id: Int) = apply { itemResourceId = id }

        fun headerResourceId(id: Int) = apply { headerResourceId = id }

        fun build() = SectionParameters(itemResourceId!!, headerResourceId)
    }

    companion object {
        fun builder() = Builder()
    }
}
