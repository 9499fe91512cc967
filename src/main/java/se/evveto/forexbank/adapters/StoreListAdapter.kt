/*
 * Shows stores as rows of a RecyclerView and passes a tapped store to clickListener.
 * onCreateViewHolder inflates a row, and onBindViewHolder passes the store at that position, with
 * the fixed showOpeningHours flag, to ViewHolder.bindItems, which fills in the row's text.
 * Filtering goes to a StoreFilter built with this adapter.
 */
package se.evveto.forexbank.adapters

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import se.evveto.forexbank.R
import se.evveto.forexbank.StoreFilter
import se.evveto.forexbank.data.model.SearchableStore
import se.evveto.forexbank.util.DateUtil
import se.evveto.forexbank.util.FlatEarthDist

import timber.log.Timber

class StoreListAdapter(
    var searchableStores: List<SearchableStore>,
    val showOpeningHours: Boolean,
    val clickListener: (SearchableStore) -> Unit
) : androidx.recyclerview.widget.RecyclerView.Adapter<StoreListAdapter.ViewHolder>(), Filterable {

    /**
     * Built once, from the list held at construction, with a reference back to this adapter.
     */
    val storeFilter = StoreFilter(searchableStores, this)

    override fun getFilter(): Filter = storeFilter


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(
            searchableStore: SearchableStore,
            showOpeningHours: Boolean,
            clickListener: (SearchableStore) -> Unit
        ) {
            val listLocality: TextView = itemView.findViewById(R.id.list_locality)
            // A name starting with "FOREX Bank", ignoring case, shows only the locality. Any other
            // name is added in brackets: for example, locality "Lund" with name "Centralen" gives
            // "Lund (Centralen)".
            if (searchableStore.locationName != null && searchableStore.locationName.startsWith(
                    "FOREX Bank",
                    true
                )
            ) {
                listLocality.text = searchableStore.locality
            } else {
                listLocality.text = searchableStore.locality + " (" + searchableStore.locationName + ")"
            }
            val listAddress: TextView = itemView.findViewById(R.id.list_address)
            listAddress.text = searchableStore.address
            val listDistance: TextView = itemView.findViewById(R.id.list_distance)
            listDistance.text = FlatEarthDist.formatDist(searchableStore.distance)
            val listOpenStatus: TextView = itemView.findViewById(R.id.list_open_status)
            if (showOpeningHours) {
                val openStatus = DateUtil.storeOpenStatus(searchableStore.store, itemView.context)
                listOpenStatus.text = openStatus.openText
                // Context.getColor exists only from API 23, so on older devices the text keeps the
                // layout's colour.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    listOpenStatus.setTextColor(itemView.context.getColor(openStatus.color))
                }
            } else {
                // showOpeningHours is fixed for each adapter, so every row takes the same branch
                // and a recycled row never needs to be made visible again.
                listOpenStatus.visibility = View.GONE
            }

            // Set on every bind so that a recycled row reports the store it now shows.
            itemView.setOnClickListener {
                Timber.d("Item clicked!!! $searchableStore")
                clickListener(searchableStore)
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): StoreListAdapter.ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself, while parent still
        // supplies the layout params.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.listitem_store, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: StoreListAdapter.ViewHolder, position: Int) {
        holder.bindItems(searchableStores[position], showOpeningHours, clickListener)
        Timber.d("onBindViewHolder: pos = $position store = ${searchableStores[position]}")
    }

    override fun getItemCount(): Int {
        Timber.d("getItemCount: ${searchableStores.size}")
        return searchableStores.size
    }
}
