/*
 * Stand-in for the MaterialBanner library's page holder (com.freegeek.android.materialbanner,
 * not served by the registries this build uses): builds one page view and fills it with an item.
 */
package com.freegeek.android.materialbanner.holder

import android.content.Context
import android.view.View

interface Holder<T> {
    fun createView(context: Context): View
    fun updateUI(context: Context, position: Int, data: T)
}
