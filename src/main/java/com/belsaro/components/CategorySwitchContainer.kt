package com.belsaro.components

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Holds the category tab buttons of the list screen (All, Employers, Gig, Payroll). It is a
 * ConstraintLayout because the tab helpers take the same id as one.
 */
class CategorySwitchContainer(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs)
