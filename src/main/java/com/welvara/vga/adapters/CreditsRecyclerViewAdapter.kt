/*
 * Shows a list of credits as rows with a title and a license label, and tapping the license opens
 * the credit's link with a view intent. The list may start null and is replaced whole through
 * setCredits, which redraws every row. Each holder keeps the credit last bound to it, so the one
 * click listener set when the row is created acts on the current item.
 */
package com.welvara.vga.adapters

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvara.vga.R
import com.welvara.vga.model.Credit

class CreditsRecyclerViewAdapter(private var credits: List<Credit>?) :
        RecyclerView.Adapter<CreditsRecyclerViewAdapter.ViewHolder>() {

    fun setCredits(creditsList: List<Credit>) {
        this.credits = creditsList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_holder_credits, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        with (holder) {
            // Stored so the license listener, set only once in init, opens the link of the credit
            // this recycled row shows now.
            credit = credits?.get(position)
            view.findViewById<TextView>(R.id.tvTitle).text = credits?.get(position)?.title ?: ""
            view.tag = credits?.get(position)?.title ?: ""
        }
    }

    /**
     * A null list gives zero rows, so nothing is bound until setCredits supplies one.
     */
    override fun getItemCount(): Int = credits?.size ?: 0

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var credit: Credit? = null

        init {
            with (view) {
                findViewById<TextView>(R.id.tvLicense).setOnClickListener {
                    with (it.context) {
                        // Uses the clicked view's context to start the intent.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(credit?.link)))
                    }
                }
            }
        }

        override fun toString(): String {
            // Appends the title on screen, e.g. for log output.
            return super.toString() + " '" + view.findViewById<TextView>(R.id.tvTitle).text + "'"
        }
    }
}
