/*
 * Holds one action sheet entry: title, tap callback, position and destructive flag.
 */
package com.belsaro.components

class ActionSheetItem(
        val title: String,
        val action: (Int) -> Unit,
        val position: Int,
        val destructive: Boolean?)
