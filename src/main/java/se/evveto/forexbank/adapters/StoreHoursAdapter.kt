/*
 * Feeds store opening hours to a list view through the older BaseAdapter interface. getView builds
 * each row from the StoreHours at that position: its text label, its hours and the colour of the
 * hours text.
 */
package se.evveto.forexbank.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import se.evveto.forexbank.R
import se.evveto.forexbank.data.model.StoreHours

class StoreHoursAdapter(
    private val context: Context,
    private val dataSource: ArrayList<StoreHours>
): BaseAdapter() {

    private val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return dataSource.size
    }

    override fun getItem(position: Int): StoreHours {
        return dataSource[position]
    }

    /**
     * The id is the position itself, so an item's id changes if the list is reordered or
     * shortened.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A new row is inflated on every call and convertView is ignored, so no row view is
        // reused.
        val view: View = inflater.inflate(R.layout.listitem_storehours, parent, false)

        val openingHoursText: TextView = view.findViewById(R.id.opening_hours_text)
        openingHoursText.text = getItem(position).text

        val openingHours: TextView = view.findViewById(R.id.opening_hours)
        openingHours.text = getItem(position).hours

        // hoursColor is used directly as a colour int, not a resource id.
        openingHours.apply {
            setTextColor(getItem(position).hoursColor)
        }

        return view
    }

}
