/*
 * Shows partner items in a list that scrolls without end: getItemCount reports Int.MAX_VALUE
 * whenever items is non-empty, and onBindViewHolder maps each position back into items with a
 * modulo. Each row shows the partner's name and logo, and tapping the row hands that item to
 * onDataPartnerClicked. items is a public mutable field that callers replace or fill.
 * ListDiffCallback compares two lists of the same item type, first by position and partner id,
 * then by status.
 */
package com.belsaro.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.belsaro.R
import com.belsaro.helpers.PartnerLogoHelper
import com.belsaro.viewmodel.ItemListViewModel

internal class AnimatedListAdapter(private val listModel: ItemListViewModel, private val onDataPartnerClicked: (DataPartnersAdapter.PartnerItem) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: ArrayList<DataPartnersAdapter.PartnerItem> = ArrayList()



    class AnimatedListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dataPartnerLogoImageView = itemView.findViewById<ImageView>(R.id.largeItemIcon)
        val partnerNameTextView = itemView.findViewById<TextView>(R.id.animatedListText)
        val partnerItemLayout =
            itemView.findViewById<ConstraintLayout>(R.id.animatedListItemView)

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only creates AnimatedListViewHolder. With 3
        // items, position 7 binds items[7 % 3], which is items[1].
        val viewHolder = holder as AnimatedListViewHolder
        // Positions wrap around so the list scrolls endlessly
        val item = items[position % items.size]

        viewHolder.apply {
            this.partnerNameTextView.text = item.dataPartner.name
            PartnerLogoHelper.setPartnerLogo(this.dataPartnerLogoImageView, item.dataPartner, null, null)
            // The listener is set again on every bind, so a recycled row reports the item it now
            // shows.
            this.partnerItemLayout.setOnClickListener {
                onDataPartnerClicked(item)
            }
        }


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val layoutInflator = LayoutInflater.from(parent.context).inflate(
            R.layout.arg_animated_list_item,
            parent, false
        )

        return AnimatedListViewHolder(layoutInflator)


    }

    override fun getItemCount(): Int {
        // A non-empty list reports Int.MAX_VALUE rows, so scrolling never reaches an end. An empty
        // list reports 0 rows, so onBindViewHolder is not called with a zero divisor.
        if (items.size > 0) {
            return Int.MAX_VALUE
        } else {
            return 0;
        }
    }

    /**
     * The constructor takes the new list first and the old list second, so callers must pass them
     * in that order.
     */
    class ListDiffCallback(
        private val newList: List<DataPartnersAdapter.PartnerItem>,
        private val oldList: List<DataPartnersAdapter.PartnerItem>
    ) : DiffUtil.Callback() {
        override fun getOldListSize() = oldList.size

        override fun getNewListSize() = newList.size

        /**
         * The same position is also required, so a partner that moves to another index counts as
         * removed and inserted rather than moved.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldItemPosition == newItemPosition && oldList[oldItemPosition].dataPartner.id == newList[newItemPosition].dataPartner.id

        /**
         * Only status is compared, so a change to the name or logo with the same status is not
         * reported as changed.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = oldList[oldItemPosition].status == newList[newItemPosition].status

    }
}
