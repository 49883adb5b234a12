/*
 * Robolectric tests that drive the app's real browsing screens against a local stub library
 * server, which every test starts and resets first. A test enters through Screens, either by
 * logging in or as a guest, and gets the MainActivity. It then clicks or scrolls views and polls
 * with Screens.waitFor until lists, fragments or dialogs reach the expected state. The top, view
 * and shown helpers read whatever fragment currently sits in the body container, so they must be
 * called again after each navigation. Paging is tested by scrolling a NestedScrollView to its end
 * and counting adapter items, with pages of 10. A failed page is made by stopping the server and
 * later restarting it. Hawk storage is shared with the app: tests read the look-up lists it caches
 * and write download and licence entries into it before starting screens.
 */
package comm.comquas.elibrary.jobs

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.orhanobut.hawk.Hawk
import comm.comquas.elibrary.R
import comm.comquas.elibrary.Screens
import comm.comquas.elibrary.Screens.texts
import comm.comquas.elibrary.act.DetailActivity
import comm.comquas.elibrary.act.MainActivity
import comm.comquas.elibrary.act.NewAndAnnouncementDetail
import comm.comquas.elibrary.act.SearchableActivity
import comm.comquas.elibrary.act.login.LoginActivity
import comm.comquas.elibrary.act.othergroup.AboutUsActivity
import comm.comquas.elibrary.act.othergroup.ContactUsActivity
import comm.comquas.elibrary.act.othergroup.DisclaimerActivity
import comm.comquas.elibrary.act.othergroup.FAQActivity
import comm.comquas.elibrary.frag.ELibraryFragment
import comm.comquas.elibrary.frag.FeatureResourceMoreFragment
import comm.comquas.elibrary.frag.FilterFragment
import comm.comquas.elibrary.frag.HomeFragment
import comm.comquas.elibrary.frag.NewsAndAnnouncementMoreFragment
import comm.comquas.elibrary.model.LicenseListModel
import comm.comquas.elibrary.uty.FilterEnum
import comm.comquas.elibrary.uty.download.DownloadedDataModel
import comm.comquas.elibrary.uty.download.MyDownloadEnum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Browsing: home pages and "more" lists, the drawer, the e-library with its filters, advanced search. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {

    @Before
    fun seed() {
        // The server is started before reset is called on it, and this runs before every test, so
        // item counts and ids below assume the same starting data each time.
        Screens.startServer()
        stubs.server.LibraryServer.reset()
    }

    @Test
    fun homeNextPagesMoreListsAndItemsOpen() {
        // loginAs returns the MainActivity reached after logging in; later steps read its
        // fragments and started intents.
        val main = Screens.loginAs("student", "student123")
        val home = view(main)
        // The first pages of the home rows arrive asynchronously, so counts are only read once
        // these titles are on screen.
        Screens.waitFor { texts(home).containsAll(listOf("Mobile app update", "Measuring Time")) }

        // the news row asks for page 2 once swiped to its end
        val news = home.findViewById<RecyclerView>(R.id.rvAnnouncement)
        // A first page holds 10 items; the count of 12 after paging means page 2 of the news added
        // 2.
        assertEquals(10, news.adapter!!.itemCount)
        // A 100 px swipe stays short of the row's end, so no page request is made; idling 3 s lets
        // the smooth scroll and any request finish before the count is checked.
        news.smoothScrollBy(100, 0) // a short swipe loads nothing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        Screens.settle()
        assertEquals(10, news.adapter!!.itemCount)
        // 100000 px overshoots to the row's end, which triggers the page-2 request.
        news.smoothScrollBy(100000, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        Screens.waitFor { news.adapter!!.itemCount == 12 }
        // texts only sees rows that are bound as children, so position 11 is scrolled into view
        // before its title is looked for.
        news.scrollToPosition(11)
        Screens.waitFor { texts(news).contains("New resources for Year 1") }

        // and the latest row
        val latest = home.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(10, latest.adapter!!.itemCount)
        // Reaching the last of the 10 items asks for page 2; a full second page brings the count
        // to 20.
        latest.scrollToPosition(9)
        Screens.waitFor { latest.adapter!!.itemCount == 20 }
        latest.scrollToPosition(14)
        Screens.waitFor { texts(latest).contains("Place Value Practice") }

        // items open what they show
        Screens.click(news, "New resources for Year 1")
        // opened takes the next intent the activity started, so each click is checked against its
        // own intent; 1, 21 and 11 are the ids the stub data gives these items.
        assertEquals(1, opened(main, NewAndAnnouncementDetail::class.java).getIntExtra("id", 0))
        Screens.click(home.findViewById(R.id.rvFeature), "Community Helpers")
        assertEquals(21, opened(main, DetailActivity::class.java).getIntExtra("id", 0))
        Screens.click(latest, "Place Value Practice")
        assertEquals(11, opened(main, DetailActivity::class.java).getIntExtra("id", 0))

        // "more" of featured: the paged list, page 2 on scrolling to the end
        home.findViewById<View>(R.id.tvFeatureResourceMore).performClick()
        // view settles first, so the fragment that replaced the home fragment has a view by now.
        val more = view(main)
        assertTrue(top(main) is FeatureResourceMoreFragment)
        val moreList = more.findViewById<RecyclerView>(R.id.recyclerView)
        Screens.waitFor { moreList.adapter!!.itemCount == 10 && texts(moreList).contains("Listening Practice Set") }
        // Place Value Practice is not on the first page of this list; it only appears after page 2
        // arrives, which makes it a marker for paging.
        assertFalse(texts(moreList).contains("Place Value Practice"))
        Screens.scrollToEnd(more.findViewById(R.id.nsv))
        Screens.waitFor { moreList.adapter!!.itemCount == 20 && texts(moreList).containsAll(listOf("Place Value Practice", "Phonics Cards")) }
        Screens.click(moreList, "Phonics Cards")
        assertEquals(10, opened(main, DetailActivity::class.java).getIntExtra("id", 0))

        // "more" of news: paged, then one category
        main.onBackPressed()
        // Back pops the featured list, and the earlier home view is used again below.
        Screens.waitFor { top(main) is HomeFragment }
        home.findViewById<View>(R.id.tvLatestNewAnnouncementMore).performClick()
        Screens.waitFor { top(main) is NewsAndAnnouncementMoreFragment }
        val newsMore = view(main)
        val newsList = newsMore.findViewById<RecyclerView>(R.id.recyclerView)
        // llCategory gets exactly one child, the category Spinner, once the categories have
        // loaded.
        Screens.waitFor { newsList.adapter!!.itemCount >= 10 && newsMore.findViewById<ViewGroup>(R.id.llCategory).childCount == 1 }
        newsList.scrollToPosition(9)
        Screens.waitFor { newsList.adapter!!.itemCount == 12 }
        val spinner = newsMore.findViewById<ViewGroup>(R.id.llCategory).getChildAt(0) as Spinner
        // The adapter's first entry is a placeholder, so the real categories start at index 1.
        assertEquals(listOf("-Select Category-", "News", "Announcements", "Events"), (0 until spinner.count).map { spinner.getItemAtPosition(it).toString() })
        // Index 3 is "Events" in the list asserted just above.
        spinner.setSelection(3)
        newsMore.findViewById<View>(R.id.tvSearch).performClick()
        val events = listOf("Updated licences", "New video lessons", "E-library training for staff", "Library opening hours")
        Screens.waitFor { newsList.adapter!!.itemCount == 4 }
        // titles scrolls through every adapter position, because rows off screen are not children
        // and would be missed otherwise.
        assertEquals(events, titles(newsList))
        newsList.scrollToPosition(1)
        // Scrolling to position 1 and settling binds the row, so the click below can find its
        // text.
        Screens.settle(50)
        Screens.click(newsList, "New video lessons")
        val detail = Screens.next(main, NewAndAnnouncementDetail::class.java).get()
        // The detail names the category in a line ending in "in Events", which shows that the
        // category from the filtered list reached the detail.
        Screens.waitFor { texts(detail.window.decorView).let { t -> t.contains("New video lessons") && t.any { it.endsWith("in Events") } } }
    }

    @Test
    fun drawerSubjectsAndFormatsFilterTheListAndMenuEntriesOpenTheirScreens() {
        // guest enters the main screen without logging in; the menu entries checked at the end
        // depend on that.
        val main = Screens.guest()
        val drawer = main.findViewById<View>(R.id.llNavigationView)
        // These clicks expand the subject and format groups of the drawer, so their entries become
        // clickable texts.
        Screens.click(drawer, main.getString(R.string.home_nav_resource_subject))
        Screens.click(drawer, main.getString(R.string.home_nav_resource_format))
        Screens.waitFor { texts(drawer).containsAll(listOf("Science", "Video", "Document")) }

        // a subject: only its resources
        Screens.click(drawer, "Science")
        Screens.waitFor { top(main) is FilterFragment && shown(main).size == 3 }
        assertEquals(setOf("Plants and Their Parts", "Simple Machines Around Us", "The Water Cycle"), shown(main).toSet())
        // and a format as well
        Screens.click(drawer, "Video")
        Screens.waitFor { top(main) is FilterFragment && shown(main) == listOf("The Water Cycle") }
        // the subject off, two formats: 13 resources, page 2 on scrolling
        Screens.click(drawer, "Science")
        Screens.click(drawer, "Document")
        Screens.waitFor { top(main) is FilterFragment && shown(main).size == 10 }
        Screens.scrollToEnd(view(main).findViewById(R.id.nsv))
        Screens.waitFor { shown(main).size == 13 }
        assertTrue(shown(main).containsAll(listOf("Teaching Reading in the Early Grades", "Fractions with Paper Strips", "Community Helpers")))
        // The click searches the whole fragment view, not just the list, for the title.
        Screens.click(view(main), "Fractions with Paper Strips")
        assertEquals(3, opened(main, DetailActivity::class.java).getIntExtra("id", 0))

        // menu entries
        listOf(
            R.string.home_nav_about_us to AboutUsActivity::class.java, R.string.home_nav_faq to FAQActivity::class.java,
            R.string.home_nav_contact_us to ContactUsActivity::class.java, R.string.home_nav_disclaimer to DisclaimerActivity::class.java
        ).forEach { (text, screen) ->
            Screens.click(drawer, main.getString(text))
            // Each drawer entry starts its activity; nextStartedActivity consumes the intent, so
            // each iteration checks only its own.
            opened(main, screen)
        }
        Screens.click(drawer, main.getString(R.string.home_nav_e_library))
        Screens.waitFor { top(main) is ELibraryFragment }
        Screens.click(drawer, main.getString(R.string.home_nav_news_ann))
        Screens.waitFor { top(main) is NewsAndAnnouncementMoreFragment }
        Screens.click(drawer, main.getString(R.string.home_nav_home))
        Screens.waitFor { top(main) is HomeFragment }
        // a guest is asked to log in for the profile and the notifications
        listOf(R.string.home_nav_profile, R.string.home_nav_notification).forEach {
            Screens.click(drawer, main.getString(it))
            // A guest gets a Login Required dialog instead of the screen; it is dismissed so the
            // next entry's dialog becomes the latest one.
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(texts(dialog.window!!.decorView).contains("Login Required"))
            dialog.dismiss()
        }
        Screens.click(drawer, main.getString(R.string.home_nav_logout))
        // Logout finishes the main activity and starts the login screen.
        Screens.waitFor { main.isFinishing }
        opened(main, LoginActivity::class.java)
    }

    @Test
    fun interruptedDownloadIsOfferedAgainOnNextStart() {
        Screens.loginAs("teacher", "teacher123")
        val url = "http://127.0.0.1:8089/files/resource-1.pdf"
        // A download that looks mid-way is seeded in Hawk: a current model plus the DOWNLOADING
        // state.
        Hawk.put(MyDownloadEnum.CURRENT_DOWNLOADING_DATA_MODEL.toString(), DownloadedDataModel(id = 7, resourceId = 1, title = "Teaching Reading", url = url))
        Hawk.put(MyDownloadEnum.DOWNLOAD_STATE.toString(), MyDownloadEnum.DOWNLOADING.state())
        // Creating and destroying MainActivity turns the stored DOWNLOADING state into
        // INTERRUPTED, as the next assertion checks.
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        assertEquals(MyDownloadEnum.INTERRUPTED.state(), Hawk.get<Int>(MyDownloadEnum.DOWNLOAD_STATE.toString()))

        // "No" leaves it be
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The next start of MainActivity finds INTERRUPTED and asks whether to download again.
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(texts(dialog.window!!.decorView).contains("Download Interrupted"))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Screens.settle(50)
        // Answering "No" sets the state to READY and enqueues nothing.
        assertEquals(MyDownloadEnum.READY.state(), Hawk.get<Int>(MyDownloadEnum.DOWNLOAD_STATE.toString()))

        // "Yes" downloads it again
        Hawk.put(MyDownloadEnum.DOWNLOAD_STATE.toString(), MyDownloadEnum.INTERRUPTED.state())
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.settle(50)
        // Robolectric's shadow DownloadManager counts enqueued requests; exactly one means that
        // "Yes" started a single download.
        val dm = shadowOf(again.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, dm.requestCount)
        val current = Hawk.get<DownloadedDataModel>(MyDownloadEnum.CURRENT_DOWNLOADING_DATA_MODEL.toString())
        // The stored model's id is looked up as a DownloadManager request, so it must hold the new
        // request's id, and that request points at the seeded URL.
        assertEquals(url, shadowOf(dm.getRequest(current.id!!)).uri.toString())
        assertEquals(MyDownloadEnum.DOWNLOADING.state(), Hawk.get<Int>(MyDownloadEnum.DOWNLOAD_STATE.toString()))
    }

    @Test
    fun eLibrarySearchAndFilterChips() {
        val main = Screens.loginAs("teacher", "teacher123")
        // The AccessibleRight look-up list appears in Hawk once the filter data has loaded; the
        // e-library is opened only after that.
        Screens.waitFor { Hawk.contains(FilterEnum.AccessibleRight.toString()) }
        val drawer = main.findViewById<View>(R.id.llNavigationView)
        Screens.waitFor { texts(drawer).contains(main.getString(R.string.home_nav_e_library)) }
        Screens.click(drawer, main.getString(R.string.home_nav_e_library))
        Screens.waitFor { top(main) is ELibraryFragment && shown(main).size == 10 }
        val lib = view(main)
        Screens.scrollToEnd(lib.findViewById(R.id.nsv))
        // Scrolling to the end loaded page 2, so 20 rows are shown.
        Screens.waitFor { shown(main).size == 20 }

        // the search box
        lib.findViewById<EditText>(R.id.edSearch).setText("water")
        lib.findViewById<View>(R.id.tvSearch).performClick()
        Screens.waitFor { shown(main) == listOf("The Water Cycle") }
        // The box is cleared so that the chip results below depend on the chips alone: Science
        // alone gives 3 titles, not only the water one.
        lib.findViewById<EditText>(R.id.edSearch).setText("")

        // subject chips
        lib.findViewById<View>(R.id.fab).performClick()
        lib.findViewById<View>(R.id.fab1).performClick()
        var dialog = ShadowDialog.getLatestDialog()
        Screens.click(dialog.window!!.decorView, "Science")
        dialog.findViewById<View>(R.id.tvApply).performClick()
        Screens.waitFor { shown(main).toSet() == setOf("Plants and Their Parts", "Simple Machines Around Us", "The Water Cycle") }

        // format chips on top of the subject
        lib.findViewById<View>(R.id.fab).performClick()
        lib.findViewById<View>(R.id.fab2).performClick()
        dialog = ShadowDialog.getLatestDialog()
        Screens.click(dialog.window!!.decorView, "Presentation")
        dialog.findViewById<View>(R.id.btnPositive).performClick()
        // The format is added on top of the subject still applied: Science plus Presentation
        // leaves one resource, id 4.
        Screens.waitFor { shown(main) == listOf("Simple Machines Around Us") }
        Screens.click(lib, "Simple Machines Around Us")
        assertEquals(4, opened(main, DetailActivity::class.java).getIntExtra("id", 0))
    }

    @Test
    fun advancedSearchByTitleYearSubjectLicenceAndFormat() {
        val main = Screens.guest()
        Screens.waitFor { Hawk.contains(FilterEnum.AccessibleRight.toString()) }
        // Calling onOptionsItemSelected directly stands in for tapping the toolbar search action,
        // which starts SearchableActivity.
        main.onOptionsItemSelected(RoboMenuItem(R.id.action_search))
        val search = Screens.next(main, SearchableActivity::class.java).get()
        val list = search.findViewById<RecyclerView>(R.id.recyclerView)

        // no fields: every resource, paged
        search.findViewById<View>(R.id.btnSearch).performClick()
        Screens.waitFor { list.adapter?.itemCount == 10 }
        Screens.scrollToEnd(search.findViewById(R.id.nsv))
        Screens.waitFor { list.adapter?.itemCount == 20 }

        // title plus year, subject, licence and format
        fun find(title: String, licence: String): List<String> {
            search.findViewById<EditText>(R.id.etTitle).setText(title)
            Screens.later()
            search.findViewById<View>(R.id.btnMoreFilter).performClick()
            val sheet = ShadowDialog.getLatestDialog()
            val root = sheet.window!!.decorView
            Screens.click(root, "Year 1"); Screens.click(root, "Science"); Screens.click(root, "Video")
            // all flattens the sheet's view tree; single() throws unless the sheet holds exactly
            // one Spinner, the licence one.
            val spinner = sheet.findViewById<View>(R.id.filterRootLinearLayout).let { all(it).filterIsInstance<Spinner>().single() }
            // first throws if the licence text is missing from the spinner.
            spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == licence })
            sheet.findViewById<View>(R.id.tvApply).performClick()
            Screens.settle(300)
            // Waiting for the progress bar to hide makes sure the rows read next belong to this
            // search, not to the one before.
            Screens.waitFor { list.adapter?.itemCount != null && search.findViewById<View>(R.id.pbProgressBar).visibility != View.VISIBLE }
            return (0 until list.childCount).flatMap { texts(list.getChildAt(it)).take(1) }
        }
        assertEquals(listOf("The Water Cycle"), find("water", "CC BY 4.0"))

        // nothing found says so
        Screens.later()
        search.findViewById<View>(R.id.btnMoreFilter).performClick()
        // The sheet is cleared first, so the chip clicks in find select the chips again rather
        // than meeting the earlier choices.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvClear).performClick()
        // The same title and filters with a different licence match nothing, so the list is empty
        // and a "No Resource Found" dialog follows.
        assertEquals(listOf<String>(), find("water", "CC BY-SA 4.0"))
        Screens.waitFor { texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("No Resource Found") }
        ShadowDialog.getLatestDialog().dismiss()

        // a result opens its detail
        Screens.later()
        search.findViewById<View>(R.id.btnMoreFilter).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvClear).performClick()
        assertEquals(listOf("The Water Cycle"), find("water", "CC BY 4.0"))
        Screens.click(list, "The Water Cycle")
        val detail = Screens.next(search, DetailActivity::class.java).get()
        assertEquals(12, detail.intent.getIntExtra("id", 0))
        Screens.waitFor { texts(detail.window.decorView).contains("The Water Cycle") }
    }

    @Test
    fun advancedSearchWithoutLicencesRetriesAFailedPageAndDropsAPageOfAnEarlierSearch() {
        val main = Screens.guest()
        Screens.waitFor { Hawk.contains(FilterEnum.AccessibleRight.toString()) }
        // An empty licence list in Hawk makes the sheet show no licence choice; applying with no
        // fields set still searches everything.
        Hawk.put(FilterEnum.FilterLicense.toString(), arrayListOf<LicenseListModel>()) // the server offered no licences
        main.onOptionsItemSelected(RoboMenuItem(R.id.action_search))
        val search = Screens.next(main, SearchableActivity::class.java).get()
        val list = search.findViewById<RecyclerView>(R.id.recyclerView)
        val nsv = search.findViewById<NestedScrollView>(R.id.nsv)
        search.findViewById<View>(R.id.btnMoreFilter).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvApply).performClick()
        Screens.waitFor { list.adapter?.itemCount == 10 }

        // page 2 fails: its loading row goes, and the next scroll asks for page 2 again
        stubs.server.LibraryServer.stop()
        Screens.scrollToEnd(nsv)
        Screens.waitFor { texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Error") }
        ShadowDialog.getLatestDialog().dismiss()
        assertEquals(10, list.adapter!!.itemCount)
        Screens.startServer()
        // Scrolling back to the top first makes the second scroll reach the end anew, so the
        // scroll listener asks for page 2 again.
        nsv.scrollTo(0, 0)
        Screens.scrollToEnd(nsv)
        Screens.waitFor { list.adapter!!.itemCount == 20 }

        // a new search while page 3 is on its way shows only its own first page
        Screens.scrollToEnd(nsv)
        search.findViewById<View>(R.id.btnSearch).performClick()
        Screens.waitFor { list.adapter!!.itemCount >= 10 && search.findViewById<View>(R.id.pbProgressBar).visibility != View.VISIBLE }
        // The extra settle gives a late page-3 reply time to land; the count still being 10 shows
        // it was dropped.
        Screens.settle(500)
        assertEquals(10, list.adapter!!.itemCount)
    }

    @Test
    fun eLibrarySearchWhileALaterPageLoadsShowsOnlyTheSearch() {
        val main = Screens.guest()
        Screens.waitFor { Hawk.contains(FilterEnum.AccessibleRight.toString()) }
        Screens.click(main.findViewById(R.id.llNavigationView), main.getString(R.string.home_nav_e_library))
        Screens.waitFor { top(main) is ELibraryFragment && shown(main).size == 10 }
        val lib = view(main)
        // Page 2 is requested here, and the search below is started before its reply comes.
        Screens.scrollToEnd(lib.findViewById(R.id.nsv)) // asks for page 2; its reply is still to come
        lib.findViewById<EditText>(R.id.edSearch).setText("water")
        lib.findViewById<View>(R.id.tvSearch).performClick()
        Screens.waitFor { shown(main).isNotEmpty() }
        Screens.settle()
        // No dialog may be showing, so the stale page did not raise an error.
        assertEquals(null, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })
        assertEquals(listOf("The Water Cycle"), shown(main))
    }

    @Test
    fun aFailedLaterPageOfTheELibraryAndFilterListsIsAskedForAgain() {
        val main = Screens.guest()
        Screens.waitFor { Hawk.contains(FilterEnum.AccessibleRight.toString()) }
        val drawer = main.findViewById<View>(R.id.llNavigationView)
        Screens.click(drawer, main.getString(R.string.home_nav_e_library))
        Screens.waitFor { top(main) is ELibraryFragment && shown(main).size == 10 }
        // The e-library list should reach 20 after the retry.
        failPage2ThenAgain(main, 20)

        // the list of two formats from the drawer, 13 resources
        Screens.click(drawer, main.getString(R.string.home_nav_resource_format))
        Screens.click(drawer, "Video")
        Screens.click(drawer, "Document")
        Screens.waitFor { top(main) is FilterFragment && shown(main).size == 10 }
        // The drawer's Video and Document filter list has 13 resources in all.
        failPage2ThenAgain(main, 13)
    }

    /**
     * The body fragment is null while no fragment has been committed to flBody.
     */
    private fun top(main: MainActivity): Fragment? = main.supportFragmentManager.findFragmentById(R.id.flBody)

    private fun view(main: MainActivity): View {
        // Settling first lets pending fragment transactions commit; requireView then throws if the
        // top fragment has no view.
        Screens.settle(50)
        return top(main)!!.requireView()
    }

    /** Titles of the resources the top fragment's list shows. */
    private fun shown(main: MainActivity): List<String> {
        // If there is no top fragment or list, the result is empty rather than an error.
        val list = top(main)?.view?.findViewById<RecyclerView>(R.id.recyclerView) ?: return listOf()
        // Only rows bound as children are read, not every adapter item; rows whose first text is
        // empty are dropped.
        return (0 until list.childCount).flatMap { texts(list.getChildAt(it)).take(1) }.filter { it.isNotEmpty() }
    }

    /** Page 2 of the top list fails: no loading row stays, and the next scroll to the end loads it, [total] rows in all. */
    private fun failPage2ThenAgain(main: MainActivity, total: Int) {
        // Both views are looked up once, before the server stops, and kept for the retry.
        val nsv = view(main).findViewById<NestedScrollView>(R.id.nsv)
        val list = view(main).findViewById<RecyclerView>(R.id.recyclerView)
        stubs.server.LibraryServer.stop()
        Screens.scrollToEnd(nsv)
        // The failed page shows a dialog; the test waits for it to show and then dismisses it.
        Screens.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().dismiss()
        Screens.settle(50)
        // Still 10 items means the failed page left no loading row in the list.
        assertEquals(10, list.adapter!!.itemCount)
        Screens.startServer()
        // Scrolling to the top and back to the end triggers a new end-of-list event, which
        // requests page 2 again.
        nsv.scrollTo(0, 0)
        Screens.scrollToEnd(nsv)
        Screens.waitFor { list.adapter!!.itemCount == total }
    }
}

/** The activity [from] started last, checked to be [cls]. */
private fun opened(from: Activity, cls: Class<*>): Intent {
    // nextStartedActivity removes the intent it returns, so a repeated call sees the following
    // start.
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(cls.name, intent?.component?.className)
    return intent
}

/** The first text of every row of [list], scrolling it through. */
private fun titles(list: RecyclerView): List<String> = (0 until list.adapter!!.itemCount).map { i ->
    list.scrollToPosition(i)
    Screens.settle(30)
    texts(list.findViewHolderForAdapterPosition(i)!!.itemView).first()
}


/**
 * Collects the view and all its descendants depth-first, each parent before its children.
 */
private fun all(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: listOf())
