/*
 * Binds a nullable list of ActionSheetItem entries to a RecyclerView, one button per item.
 * onCreateViewHolder inflates each row and keeps its button, and onBindViewHolder sets the title,
 * the colors and the click handler. A click passes the item's own position to its action and then
 * calls dismiss, so the sheet closes after every choice. A null or empty list gives zero rows.
 */
package com.belsaro.adapters

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

import com.belsaro.R
import com.belsaro.components.ActionSheetItem
import com.belsaro.helpers.ColorThemes

internal class ActionSheetAdapter(
    private val items: List<ActionSheetItem>?,
    private val dismiss: () -> Unit,
    private val colorThemes: ColorThemes
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ActionSheetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val button: Button = itemView.findViewById(R.id.actionItemButton)

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever returns ActionSheetViewHolder.
        val actionSheetViewHolder = holder as ActionSheetViewHolder

        val item = items?.get(position)

        item?.apply {
            actionSheetViewHolder.button.text = title
            actionSheetViewHolder.button.setOnClickListener {
                // Inside apply, this is the item, so this.position is the item's own field and not
                // the adapter position. The action runs before dismiss.
                action.invoke(this.position)
                dismiss.invoke()
            }
            // Both branches below tint this background with SRC_ATOP, which paints the filter
            // color only over the drawable's own pixels and so keeps its rounded shape.
            actionSheetViewHolder.button.setBackgroundResource(R.drawable.arg_rounded_corners_bg)


            // The comparison with true sends a null destructive flag to the default styling.
            if (this.destructive == true) {
                actionSheetViewHolder.button.setTextColor(Color.parseColor("#E72842"))
                actionSheetViewHolder.button.background.apply {
                    setColorFilter(
                        Color.parseColor("#1AE72842"),
                        PorterDuff.Mode.SRC_ATOP
                    )
                }
            } else {
                actionSheetViewHolder.button.setTextColor(Color.parseColor("#000000"))
                actionSheetViewHolder.button.background.apply {
                    setColorFilter(
                        Color.parseColor("#80CECECE"),
                        PorterDuff.Mode.SRC_ATOP
                    )
                }
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.arg_action_sheet_item,
            parent,
            false
        )
        return ActionSheetViewHolder(view)
    }

    override fun getItemCount(): Int {
        // isNullOrEmpty smart-casts items to non-null, which lets the else branch read items.size
        // with no null check.
        return if (items.isNullOrEmpty()) {
            0;
        } else {
            items.size;
        }
    }
}
