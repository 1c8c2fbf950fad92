package com.belsaro.helpers

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.belsaro.Belsaro

internal object EditTextClearer {
  fun attachClearButton(editText: EditText, onFocusChanged: ((View, Boolean) -> Unit)?) =
    editText.attachClearButton(onFocusChanged)
}

/**
 * Add ability to clear EditText content by tapping "x" icon.
 *
 * Idea: set EditText's drawableRight to an "x" icon so the icon occupies end space on the field
 * and clicking on an icon should clear the content of EditText field.
 *
 * This function sets an OnTouchListener, an OnFocusChangeListener and a TextWatcher to the editText to
 *  * change drawableRight visibility
 *  * and clear content when clicked 'x' icon of the drawableRight
 */
internal fun EditText.attachClearButton(
  onFocusChanged: ((View, Boolean) -> Unit)?
) {
  // Get the drawableRight from editText
  val xD = compoundDrawables[2]
    ?: return // Do nothing if editText has no drawableRight

  // Clear button automation
  val xAutomation = object {
    // The icon is shown only while the field has focus, even if it is empty.
    fun clearOrShow() {
      this@attachClearButton.setCompoundDrawables(
        null,
        null,
        if (this@attachClearButton.isFocused) xD else null,
        null
      )
    }
  }

  // Initial clear state
  xAutomation.clearOrShow()

  // If editText field needs more relative event - use {xStateChanged} callback
  val xStateChanged: (() -> Unit)? = null
  // Always refreshes the icon after each edit; xStateChanged is null here, so it has no effect.
  val textChangeHandler: (s: String) -> Unit = { s ->
    if (s.isNotEmpty()) {
      xStateChanged?.invoke()
    }
    xAutomation.clearOrShow()
  }
  addTextChangedListener(object : TextWatcher {
    override fun afterTextChanged(editable: Editable?) {
      textChangeHandler(editable.toString())
    }
    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
      // do nothing
    }
    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
      // do nothing
    }
  })

  // This replaces any focus listener set earlier; the caller's callback runs after the icon is
  // updated.
  onFocusChangeListener =
    View.OnFocusChangeListener { view, hasFocus ->
      xAutomation.clearOrShow()
      onFocusChanged?.invoke(view, hasFocus)
    }

  // Optional callback after the content was cleared; none is set here
  val onCleared: (() -> Unit)? = null

  // Define onClicked event
  val onClicked: (EditText) -> Unit = { editTextBox ->
    val segment = Belsaro.instance.segment
    segment?.trackEvent(TrackEvents.SEARCH_CLEARED, null)

    editTextBox.text.clear()

    editTextBox.setCompoundDrawables(null, null, null, null)

    onCleared?.invoke()

    editTextBox.clearFocus()

    // Hide the keyboard
    val imm = editTextBox.context
      .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(editTextBox.windowToken, 0)
  }

  // on android editText component keeps 'drawableLeft', 'drawableRight', etc. all in one. (not
  // separate component field) So drawableRight onTouch event should be handled with editText
  // full width touch event and check if touched icon is our designated {xD} icon.

  setOnTouchListener { v: View, event: MotionEvent ->
    if ((v is EditText) && (event.x >= (v.width - v.totalPaddingRight))) {
      // Only ACTION_UP clears, so one tap clears once, while DOWN and MOVE are still consumed.
      if (event.action == MotionEvent.ACTION_UP) {
        // Clearing triggers afterTextChanged, which calls clearOrShow while focus is still held;
        // the drawables are removed directly after it.
        onClicked(this)
      }
      return@setOnTouchListener true
    }
    return@setOnTouchListener false
  }

}
