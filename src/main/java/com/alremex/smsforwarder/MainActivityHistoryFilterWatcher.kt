/*
 * Re-renders MainActivity's filtered history on every text change in the watched field. The before
 * and after callbacks do nothing, so filtering runs once per edit.
 */
package com.alremex.smsforwarder

import android.text.Editable
import android.text.TextWatcher

internal class MainActivityHistoryFilterWatcher(private val activity: MainActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = activity.renderFilteredHistory()
    override fun afterTextChanged(s: Editable?) = Unit
}
