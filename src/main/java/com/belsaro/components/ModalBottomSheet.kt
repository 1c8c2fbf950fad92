/*
 * Shows a bottom sheet listing the actions held by the activity's FilterViewModel, with the
 * model's query as title and an optional label as subtitle. Both view models come from the
 * activity, so the sheet reads state the activity prepared before showing it. Cancelling the sheet
 * while the filter model is loading asks that model to refresh.
 */
package com.belsaro.components

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.R
import com.belsaro.adapters.ActionSheetAdapter
import com.belsaro.viewmodel.FilterViewModel
import com.belsaro.viewmodel.LinkViewModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ModalBottomSheet: BottomSheetDialogFragment() {
    private lateinit var viewModel: FilterViewModel
    private lateinit var appModel: LinkViewModel
    private var adapter : ActionSheetAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.arg_action_sheet_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Activity scope shares these instances with the host activity and with its other
        // fragments.
        viewModel = ViewModelProvider(requireActivity()).get(FilterViewModel::class.java)
        appModel = ViewModelProvider(requireActivity()).get(LinkViewModel::class.java)
        // dismiss is handed to the adapter so a tapped item can close the sheet.
        adapter = ActionSheetAdapter(viewModel.items, ::dismiss, appModel.colorThemes)

        val titleView : TextView = requireView().findViewById(R.id.actionSheetTitle)
        titleView.text = viewModel.query
        val labelView : TextView = requireView().findViewById(R.id.subtitleText)
        // A blank label hides the subtitle entirely instead of leaving an empty line.
        if (!viewModel.label.isBlank()) {
            labelView.text = viewModel.label
            labelView.visibility = View.VISIBLE
        } else {
            labelView.visibility = View.GONE
        }

        val recyclerView : RecyclerView = requireView().findViewById(R.id.actionRecyclerVIew)
        // A span count of 1 makes the grid a single vertical column.
        recyclerView.layoutManager = GridLayoutManager(recyclerView.context, 1, GridLayoutManager.VERTICAL, false)
        recyclerView.adapter  = adapter
        adapter?.notifyDataSetChanged()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        if (viewModel.loading) {
            viewModel.onRefresh()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
