package com.belsaro.helpers

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * The phone input's text field; pasted text reaches the same text watcher as typed text.
 */
class EditTextWithPasteListener(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs)
