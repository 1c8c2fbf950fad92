/*
 * Shows a horizontal list of connections whose adapter is built only when setConnectionClick is
 * called; until then connectionsAdapter is null and the list has no adapter. A tapped item goes
 * through ConnectionSelectionHandler, which runs the caller's onBefore and then onSelected with
 * that item.
 */
package com.belsaro.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.R
import com.belsaro.adapters.ConnectionsAdapter
import com.belsaro.adapters.DataPartnersAdapter

class MyConnections(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    internal var connectionsAdapter : ConnectionsAdapter? = null

    init {
        inflate(context, R.layout.arg_my_connections, this)
        val heading : AppCompatTextView = findViewById(R.id.connectionsHeading)
        // The heading starts hidden; nothing here makes it visible again.
        heading.visibility = View.GONE
    }

    /**
     * Each call replaces the adapter, so callbacks from an earlier call stop receiving taps.
     */
    internal fun setConnectionClick(onSelected: (DataPartnersAdapter.PartnerItem) -> Unit, onBefore: () -> Unit) {
        connectionsAdapter = ConnectionsAdapter(ConnectionSelectionHandler(this, onBefore, onSelected))
        val list: RecyclerView = findViewById(R.id.connectionsList)
        list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        list.adapter = connectionsAdapter
    }

    internal class ConnectionSelectionHandler(private val connections: MyConnections, private val onBefore: () -> Unit, private val onSelected: (DataPartnersAdapter.PartnerItem) -> Unit) : (Any) -> Unit {
        override fun invoke(value: Any) {
            // A value that is not a PartnerItem throws ClassCastException here, before either
            // callback runs.
            val item = value as DataPartnersAdapter.PartnerItem
            onBefore()
            onSelected(item)
        }
    }
}
