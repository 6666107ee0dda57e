/*
 * Lists the didactic units of one level as numbered cards with German and Spanish titles, and
 * starts DidacticUnitActivity for the tapped unit. The level is fixed per adapter and sets the
 * number and status text colors once per row. The unit list may be null and is replaced whole
 * through setIndex, whose order decides both the numbering and the unit number passed on. One flag
 * shared by all rows lets a single tap start the activity, and the caller must pass true to
 * setCanStartDidacticUnit before another tap can.
 */
package com.welvara.vga.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.welvara.vga.R
import com.welvara.vga.didacticunit.DidacticUnitActivity
import com.welvara.vga.extensions.levelColor
import com.welvara.vga.extensions.levelDarkColor
import com.welvara.vga.model.DidacticUnit

class IndexRecyclerViewAdapter(private val level: String, private var didacticUnits: List<DidacticUnit>?) :
        RecyclerView.Adapter<IndexRecyclerViewAdapter.ViewHolder>() {

    /**
     * Starts true so the first tap works; every holder reads and clears this same adapter-wide
     * field.
     */
    private var canStartDidacticUnit = true

    fun setCanStartDidacticUnit(can: Boolean) {
        canStartDidacticUnit = can
    }

    companion object {
        /**
         * Compared exactly and case-sensitively with each unit's status.
         */
        const val DIDACTIC_UNIT_STATUS_COMING_SOON = "coming_soon"
    }

    fun setIndex(index: List<DidacticUnit>) {
        didacticUnits = index
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_holder_index_didactic_unit, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        with (holder) {
            // Kept on the holder so the click listener reads requiresResources of the unit bound
            // now.
            didacticUnit = didacticUnits?.get(position)
            // Shows a 1-based number, so position 0 reads "1".
            view.findViewById<TextView>(R.id.tvOrder).text = (adapterPosition + 1).toString()
            view.findViewById<TextView>(R.id.tvTitleDe).text = didacticUnits?.get(position)?.titleDE ?: ""
            view.findViewById<TextView>(R.id.tvTitleEs).text = didacticUnits?.get(position)?.titleES ?: ""
            view.findViewById<TextView>(R.id.tvStatusMessage).text = didacticUnits?.get(position)?.statusMessage ?: ""
            // Only units with status "coming_soon" are disabled, show the status message and get
            // the status background. Other units get the layout defaults back, because a recycled
            // row may have shown a coming-soon unit before.
            if (didacticUnit?.status == DIDACTIC_UNIT_STATUS_COMING_SOON) {
                view.isEnabled = false
                view.findViewById<TextView>(R.id.tvStatusMessage).visibility = View.VISIBLE
                view.findViewById<CardView>(R.id.cvDidacticUnit).setCardBackgroundColor(
                        ContextCompat.getColor(view.context, R.color.didacticUnitStatusBackground))
            } else {
                view.isEnabled = true
                view.findViewById<TextView>(R.id.tvStatusMessage).visibility = View.GONE
                view.findViewById<CardView>(R.id.cvDidacticUnit).setCardBackgroundColor(
                        ContextCompat.getColor(view.context, R.color.cardview_light_background))
            }
            // The tag is the German title, or empty text if the list or unit is null.
            view.tag = didacticUnits?.get(position)?.titleDE ?: ""
        }
    }

    /**
     * A null list gives zero rows until setIndex is called.
     */
    override fun getItemCount(): Int = didacticUnits?.size ?: 0

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var didacticUnit: DidacticUnit? = null

        init {
            with (view) {
                // Colors depend only on the adapter's level, so they are set once per created row,
                // not on each bind.
                findViewById<TextView>(R.id.tvOrder).setTextColor(
                        ContextCompat.getColor(context, levelColor(level)))

                findViewById<TextView>(R.id.tvStatusMessage).setTextColor(
                        ContextCompat.getColor(context, levelDarkColor(level)))

                // Set once per holder; adapterPosition and didacticUnit are read at tap time, so a
                // recycled row sends its current unit.
                setOnClickListener { view ->
                    if (canStartDidacticUnit) {
                        canStartDidacticUnit = false // dispatch only once until re-enabled via setCanStartDidacticUnit
                        val context = view.context

                        val intent = Intent(context, DidacticUnitActivity::class.java)
                        intent.putExtra(DidacticUnitActivity.ARG_LEVEL, level)
                        // The unit number is 0-based, so the card labelled "3" sends 2.
                        intent.putExtra(DidacticUnitActivity.ARG_DIDACTIC_UNIT_NUMBER, adapterPosition)
                        intent.putExtra(DidacticUnitActivity.ARG_DIDACTIC_UNIT_REQUIRES_RESOURCES,
                                java.lang.Boolean.parseBoolean(didacticUnit?.requiresResources))
                        context.startActivity(intent)
                    }
                }
            }
        }

        override fun toString(): String {
            // Appends the German title on screen, e.g. for log output.
            return super.toString() + " '" + view.findViewById<TextView>(R.id.tvTitleDe).text + "'"
        }
    }
}
