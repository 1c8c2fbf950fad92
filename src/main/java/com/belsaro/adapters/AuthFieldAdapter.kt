/*
 * Drives the login form's RecyclerView. authFields supplies one row per entry, and getItemViewType
 * picks a phone, option-button, password or text view from each field's type and values.
 * onBindViewHolder hides the rows that isShown rejects. Text and phone edits go through
 * onValueChanged into values, which is mirrored into searchModel, and only rows whose shown state
 * flipped are rebound. Option buttons load their list into imageListModel before opening the
 * picker, and take their label from selections.
 */
package com.belsaro.adapters

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.belsaro.R
import com.belsaro.api.model.ItemSearchResponse
import com.belsaro.components.PhoneInput
import com.belsaro.viewmodel.AccountViewModel
import com.belsaro.viewmodel.CountryListViewModel
import com.belsaro.viewmodel.ItemSelectionViewModel
import com.belsaro.viewmodel.LinkViewModel
import com.belsaro.viewmodel.LoginFormViewModel

/**
 * The login form: one row per sign-in field of the link item, in the order the login screen puts
 * into authFields. A "phone" field is a PhoneInput with the country picker, a field with values is
 * a button that opens the option list, a "password" field hides its text, and any other field is a
 * plain text input. A field is shown while its visibility entry is true and its show_when
 * conditions match the current values. Typed values are kept in searchModel under the current
 * link item id, so they survive a trip to the country or option list.
 */
internal class AuthFieldAdapter(
    val searchModel: LoginFormViewModel,
    private val accountModel: AccountViewModel,
    val appModel: LinkViewModel,
    private val countryModel: CountryListViewModel,
    private val imageListModel: ItemSelectionViewModel,
    private val activity: FragmentActivity,
    var country: CountryAdapter.Country?,
    image: ImageListAdapter.AuthFieldOption?,
    private val openCountryList: () -> Unit,
    private val openImageList: () -> Unit,
    private val hideKeyboard: () -> Unit
) : RecyclerView.Adapter<AuthFieldAdapter.FieldViewHolder>() {

    /**
     * Field key paired with its definition. The key indexes values, selections and visibility, and
     * list order is row order, so indexes here are the adapter positions given to
     * notifyItemChanged.
     */
    val authFields: MutableList<Pair<String, ItemSearchResponse.Item.AuthField>> = mutableListOf()
    /**
     * Current text per field key; a missing or blank entry makes a shown field fail isValid.
     */
    var values: MutableMap<String, String> = mutableMapOf()
    /**
     * Chosen option per select field; a missing or null entry leaves the button showing the field
     * label.
     */
    var selections: MutableMap<String, ImageListAdapter.AuthFieldOption?> = mutableMapOf()
    /**
     * Only an explicit false hides a field; a key absent from the map counts as visible.
     */
    var visibility: Map<String, Boolean> = emptyMap()

    /**
     * Every shown field needs a value.
     */
    fun isValid(): Boolean =
        authFields.filter { isShown(it) }.all { (key) -> !values[key].isNullOrBlank() }

    /**
     * Both checks must pass, so a field with visibility true is still hidden when its matches
     * check against the current values fails.
     */
    private fun isShown(field: Pair<String, ItemSearchResponse.Item.AuthField>): Boolean =
        visibility[field.first] != false && field.matches(values)

    override fun getItemCount(): Int = authFields.size

    /**
     * The order of checks decides the row type: a phone field with values stays a phone input, and
     * a password field with values becomes an option button.
     */
    override fun getItemViewType(position: Int): Int {
        val field = authFields[position].second
        return when {
            field.type == "phone" -> TYPE_PHONE
            !field.values.isNullOrEmpty() -> TYPE_SELECT
            field.type == "password" -> TYPE_PASSWORD
            else -> TYPE_TEXT
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FieldViewHolder {
        val view: View = when (viewType) {
            // On a flag tap the keyboard is hidden before the country list opens.
            TYPE_PHONE -> PhoneInput(parent.context).also { input ->
                input.countryModel = countryModel
                input.phoneFieldState = accountModel
                input.activity = activity
                input.setOnFlagClickListener {
                    hideKeyboard()
                    openCountryList()
                }
                // The inner text field gets PhoneInput's watcher once, at creation; binding never
                // swaps it.
                input.findViewById<EditText>(R.id.phoneTextInput)
                    .addTextChangedListener(PhoneInput.PhoneTextWatcher(input, countryModel))
            }
            // Label and click handler are set at bind time, because a recycled button may serve
            // another field.
            TYPE_SELECT -> Button(parent.context)
            else -> AppCompatEditText(parent.context).also { input ->
                input.isSingleLine = true
                input.inputType = if (viewType == TYPE_PASSWORD) {
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                } else {
                    InputType.TYPE_CLASS_TEXT
                }
            }
        }
        // onBindViewHolder later rewrites this height, so the params must exist before the first
        // bind.
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return FieldViewHolder(view)
    }

    override fun onBindViewHolder(holder: FieldViewHolder, position: Int) {
        val field = authFields[position]
        val (key, authField) = field
        // Listeners read holder.key when they fire, so after recycling they report under the field
        // now bound.
        holder.key = key

        val shown = isShown(field)
        holder.itemView.visibility = if (shown) View.VISIBLE else View.GONE
        holder.itemView.layoutParams.height = if (shown) ViewGroup.LayoutParams.WRAP_CONTENT else 0

        when (val view = holder.itemView) {
            is PhoneInput -> {
                // With a null country the input keeps the country it already shows.
                country?.let { view.setSelectedCountry(it) }
                view.setOnValueChangedListener { value -> holder.key?.let { onValueChanged(it, value) } }
            }
            is Button -> {
                view.text = selections[key]?.title ?: authField.label
                view.setOnClickListener { openOptions(key, authField) }
            }
            is EditText -> {
                view.hint = authField.label
                // The watcher goes while the stored value is written back, so it only reports typing.
                holder.watcher?.let { view.removeTextChangedListener(it) }
                // A field with no stored value gets empty text, which clears whatever a recycled
                // view still showed.
                view.setText(values[key] ?: "")
                holder.watcher = ValueWatcher(this, holder).also { view.addTextChangedListener(it) }
            }
        }
    }

    /**
     * Shown states are captured before the value is stored, so flips can be detected. For example,
     * if field B shows only when A is "x", typing x into A turns B from hidden to shown, and B's
     * row alone is rebound.
     */
    private fun onValueChanged(key: String, value: String) {
        val shownBefore = authFields.map { isShown(it) }
        values[key] = value
        // query becomes the current step's data partner id, or null when there is no step.
        searchModel.fieldValues = values
        searchModel.query = appModel.step.value?.dataPartner?.id
        // Fields whose show_when depends on this value are rebound, the edited one is left alone.
        authFields.forEachIndexed { index, field ->
            if (field.first != key && isShown(field) != shownBefore[index]) {
                notifyItemChanged(index)
            }
        }
    }

    /**
     * Hands the field's options to the option list; the pick comes back through
     * imageListModel.selectedItem under the field name kept in imageListModel.query.
     */
    private fun openOptions(key: String, authField: ItemSearchResponse.Item.AuthField) {
        // Options are sorted by their order field, and an option without a value uses its key as
        // title. A field without values yields an empty list.
        val options = authField.values.orEmpty().entries
            .sortedBy { it.value.order }
            .map { (optionKey, option) ->
                ImageListAdapter.AuthFieldOption(optionKey, option.value ?: optionKey, option.image, null)
            }
        // Each open resets and refills the model with this field's options before the list is
        // shown.
        imageListModel.reset()
        imageListModel.provideItems(options.toMutableList())
        imageListModel.query = key
        imageListModel.selectedCategory = authField.label
        hideKeyboard()
        openImageList()
    }

    /**
     * For text rows, watcher is the listener currently attached, kept so the next bind can detach
     * it.
     */
    class FieldViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var key: String? = null
        var watcher: TextWatcher? = null
    }

    private class ValueWatcher(private val adapter: AuthFieldAdapter, private val holder: FieldViewHolder) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            holder.key?.let { adapter.onValueChanged(it, s.toString()) }
        }
    }

    private companion object {
        const val TYPE_TEXT = 0
        const val TYPE_PASSWORD = 1
        const val TYPE_PHONE = 2
        const val TYPE_SELECT = 3
    }
}
