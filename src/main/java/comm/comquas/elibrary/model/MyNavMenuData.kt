/*
 * Builds the two item lists for a navigation menu of expandable rows, resolving every title from
 * string resources through the given Context, so the text follows the current configuration's
 * language. The top list holds up to seven items, two of them parents whose children are copied
 * from lists the caller passes in. The bottom list always holds the same five items. Both methods
 * keep no state and return a new list on each call, so they can be called again whenever the child
 * lists change. Every tag across both lists is distinct.
 */
package comm.comquas.elibrary.model

import android.content.Context

import comm.comquas.elibrary.R
import comm.comquas.elibrary.uty.ui.expandable.MyExpandableAdapter.MyItemExpandable

object MyNavMenuData {

    /**
     * Returns six items, or seven when addMedia is true, in a fixed order: three plain entries,
     * the subject parent, the format parent, the notification entry, and then the optional news
     * entry. For example, addMedia = false gives six items ending with the notification entry.
     */
    fun navigationTopMenuDataList(
        context: Context,
        exp: ArrayList<MyItemExpandable>,
        expF: ArrayList<MyItemExpandable>,
        addMedia: Boolean = true
    ): MutableList<MyItemExpandable> {
        val navList = arrayListOf<MyItemExpandable>()

        navList.add(
            MyItemExpandable(
                0,
                title = context.getString(R.string.home_nav_home),
                tag = "my10",
                icon = R.drawable.round_home_24
            )
        )

        navList.add(
            MyItemExpandable(
                0,
                title = context.getString(R.string.home_nav_e_library),
                tag = "my10and11",
                icon = R.drawable.round_local_library_24
            )
        )

        navList.add(
            MyItemExpandable(
                0,
                title = context.getString(R.string.home_nav_profile),
                tag = "my11",
                icon = R.drawable.baseline_account_circle_24
            )
        )

        navList.add(
            MyItemExpandable(
                0,
                title = context.getString(R.string.home_nav_resource_subject),
                tag = "my12",
                icon = R.drawable.baseline_view_agenda_24,
                isParent = true
            ).also {
                // toList copies exp into a new list, so later changes to the caller's ArrayList do
                // not reach this parent's children; an empty exp gives a parent with no children.
                it.children = exp.toList()
            },
        )

        navList.add(
            MyItemExpandable(
                0,
                title = context.getString(R.string.home_nav_resource_format),
                tag = "my13",
                icon = R.drawable.baseline_style_24,
                isParent = true
            ).also {
                // Copies expF into a new list in the same way, so the format parent's children are
                // fixed when the list is built.
                it.children = expF.toList()
            }
        )

        navList.add(
            MyItemExpandable(
                0,
                title = context.getString(R.string.home_nav_notification),
                tag = "my14",
                icon = R.drawable.baseline_notifications_24
            )
        )

        // Only the last item is optional, so leaving it out never shifts the positions of the six
        // items before it.
        if (addMedia)
            navList.add(
                MyItemExpandable(
                    0,
                    title = context.getString(R.string.home_nav_news_ann),
                    tag = "my15",
                    icon = R.drawable.baseline_notifications_active_24
                )
            )

        return navList
    }

    /**
     * Returns the same five items in the same order on every call; unlike the top list, it takes
     * no child lists or flags.
     */
    fun navigationBottomMenuDataList(context: Context): MutableList<MyItemExpandable> {
        val navList = arrayListOf<MyItemExpandable>()

        navList.add(
            MyItemExpandable(
                0,
                title = context.getString(R.string.home_nav_about_us),
                tag = "my90",
                icon = R.drawable.round_error_outline_24
            )
        )

        navList.add(
            MyItemExpandable(
                0,
                title = context.getString(R.string.home_nav_faq),
                tag = "my91",
                icon = R.drawable.round_live_help_24
            )
        )

        navList.add(
            MyItemExpandable(
                0,
                title = context.getString(R.string.home_nav_contact_us),
                tag = "my92",
                icon = R.drawable.round_drafts_24
            )
        )

        navList.add(
            MyItemExpandable(
                0,
                title = context.getString(R.string.home_nav_disclaimer),
                tag = "my93",
                icon = R.drawable.round_feedback_24
            )
        )

        navList.add(
            MyItemExpandable(
                0,
                title = context.getString(R.string.home_nav_logout),
                tag = "my94",
                icon = R.drawable.baseline_exit_to_app_24
            )
        )

        return navList
    }

}
