/*
 * Stand-in for the MaterialBanner library's holder creator (com.freegeek.android.materialbanner,
 * not served by the registries this build uses): MaterialBanner.setPages takes one and asks it for
 * a Holder per page. The app's MySimpleHolderCreator implements it.
 */
package com.freegeek.android.materialbanner.holder

interface ViewHolderCreator<VH> {
    fun createHolder(): VH
}
