/*
 * Shows a list of options, each with a title, an optional subtitle and an optional remote image,
 * and reports a tapped option through onItemClicked. filterQuery alone decides which list backs
 * the rows: null means items, anything else means filteredItems. Images load through
 * PartnerLogoHelper while a progress bar shows, and both success and failure hide the bar.
 */
package com.belsaro.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.R
import com.belsaro.helpers.PartnerLogoHelper

/**
 * @constructor Creates an instance
 * @param onItemClicked Callback for when an item is clicked
 */
class ImageListAdapter(
    private val onItemClicked: (authFieldItem: AuthFieldOption) -> Unit
) : RecyclerView.Adapter<ImageListAdapter.ImageViewHolder>() {

    /**
     * Full list, shown while filterQuery is null.
     */
    var items: ArrayList<AuthFieldOption> = ArrayList()
    /**
     * Not derived from items here; whoever sets filterQuery fills this list.
     */
    var filteredItems: ArrayList<AuthFieldOption> = ArrayList()
    /**
     * Any non-null value, even an empty string, makes filteredItems the shown list.
     */
    var filterQuery: String? = null

    /**
     * Inflated without attaching, because RecyclerView adds the row to parent itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(
          R.layout.arg_image_list_item,
          parent,
          false
        )
        return ImageViewHolder(view)
    }

    /**
     * Must choose the same list as onBindViewHolder so every bound position exists.
     */
    override fun getItemCount(): Int {
        // filterQuery is the only switch, so a non-null query with an empty filteredItems shows no
        // rows at all.
        return if (filterQuery == null) {
            items.size
        } else {
            filteredItems.size
        }
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val itemHolder = holder
        var content = items[position]
        if (filterQuery != null) {
            content = filteredItems[position]
        }

        // The title is set on every bind, so a recycled row never keeps an old title.
        itemHolder.title.text = content.title
        // A null or blank subtitle sets the row to GONE, so it takes no space.
        if (!content.subtitle.isNullOrBlank()) {
            itemHolder.subtitle.text = content.subtitle
            itemHolder.subtitle.visibility = View.VISIBLE
        } else {
            itemHolder.subtitle?.visibility = View.GONE
        }

        // A row with a URL shows the image and the spinner until the loader reports an outcome.
        if (!content.imageUrl.isNullOrBlank()) {
            itemHolder.image.visibility = View.VISIBLE
            itemHolder.holderProgress.visibility = View.VISIBLE
            // The check above rules out null, so the assertion holds here.
            PartnerLogoHelper.loadImageInto(
                content.imageUrl!!,
                itemHolder.image,
                onSuccess = { itemHolder.holderProgress.visibility = View.GONE },
                onFailure = { itemHolder.holderProgress.visibility = View.GONE }
            )
        } else {
            // With no URL nothing will load, so the spinner and the image are both hidden at once.
            itemHolder.holderProgress.visibility = View.GONE
            itemHolder.image.visibility = View.GONE
        }

        // Reassigned on each bind so a recycled row reports its current option.
        itemHolder.itemView.setOnClickListener { onItemClicked(content) }
    }

    /**
     * The login form builds these with the option key as id and the option's value, or its key
     * when there is none, as title.
     */
    class AuthFieldOption(
        val id: String,
        val title: String,
        val imageUrl: String?,
        private val tag: String?
    ) {
        // Never set; the subtitle row stays hidden
        val subtitle: String? = null
    }

    /**
     * Views are found once per holder, and binding only updates them.
     */
    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The layout must contain all four ids, since binding uses these views without null
         * checks.
         */
        val image = itemView.findViewById<AppCompatImageView>(R.id.imageListImage)
        val title = itemView.findViewById<AppCompatTextView>(R.id.imageListTitle)
        val subtitle = itemView.findViewById<AppCompatTextView>(R.id.imageListSubtitle)
        val holderProgress = itemView.findViewById<ProgressBar>(R.id.imageProgress)
    }
}
