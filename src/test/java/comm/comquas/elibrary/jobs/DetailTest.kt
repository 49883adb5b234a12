/*
 * These Robolectric tests drive the resource detail screen for a guest and for a signed-in
 * student, checking its views, dialogs, toasts, started intents and what the stub server records.
 * Most tests reset the shared LibraryServer, open a resource from the home's featured list with
 * openFromHome, then act through toolbar menu items or buttons. Every button press goes through
 * tap or clickLater, which move the main looper's clock two seconds ahead first. Review, favourite
 * and download state lives on the server, so later checks read it back through the review list or
 * a freshly opened profile.
 */
package comm.comquas.elibrary.jobs

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ui.PlayerView
import comm.comquas.elibrary.R
import comm.comquas.elibrary.Screens
import comm.comquas.elibrary.act.DetailActivity
import comm.comquas.elibrary.act.MainActivity
import comm.comquas.elibrary.act.SamplePlayerActivity
import comm.comquas.elibrary.act.login.LoginActivity
import comm.comquas.elibrary.act.profile.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.LibraryServer
import java.io.File
import java.net.URL
import java.time.Duration

/** Resource detail (job 8): guest and member detail, reviews, report, favourite, related, preview, download, share. */
@RunWith(RobolectricTestRunner::class)
class DetailTest {

    /**
     * The student's seeded resource; sevenReviews posts to resource 1 and the download fetches
     * resource-1.pdf, both while this title is the one under test.
     */
    private val reading = "Teaching Reading in the Early Grades"

    @Test
    fun guestSeesDetailAndMemberActionsSendToLogin() {
        // The server keeps reviews, favourites and reports across tests, so each test that uses it
        // starts from the seeded state.
        LibraryServer.reset()
        val detail = openFromHome(Screens.guest(), "Community Helpers")
        val shown = Screens.texts(detail.window.decorView)
        // The collected texts are the failure message, so a mismatch prints everything the screen
        // showed.
        assertTrue(shown.toString(), shown.containsAll(listOf("Community Helpers", "0.0", "Social Studies", "Year 2", "CC BY-SA 4.0",
            "Community Helpers: a video for Social Studies teachers and student teachers.")))
        // Each label is the string resource followed by the file size, here " 1 KB".
        assertEquals(detail.getString(R.string.btn_preview_text) + " 1 KB", detail.findViewById<Button>(R.id.btnPreview).text.toString())
        assertEquals(detail.getString(R.string.btn_download_text) + " 1 KB", detail.findViewById<Button>(R.id.btnDownload).text.toString())

        // The toolbar's own MenuItem is handed to onOptionsItemSelected, which runs the same
        // handler a menu tap would.
        detail.onOptionsItemSelected(menuItem(detail, R.id.action_favourite))
        assertTrue(dialogTexts().contains("Login Required"))
        detail.onOptionsItemSelected(menuItem(detail, R.id.action_report))
        assertTrue(dialogTexts().contains("Login Required"))
        // For a guest the review button shows a dialog whose positive button sends the user to
        // LoginActivity.
        tap(detail, R.id.btnWriteReview)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the click's posted work run, so the started activity is recorded before it is read.
        Screens.settle(100)
        assertEquals(LoginActivity::class.java.name, shadowOf(detail).nextStartedActivity.component?.className)
    }

    @Test
    fun memberSeesDetailWithTheirFavouriteAndReviewForm() {
        LibraryServer.reset()
        val detail = openFromHome(Screens.loginAs("student", "student123"), reading)
        // Member data arrives asynchronously, so the test polls until the rating, author and
        // seeded review text appear.
        Screens.waitFor { Screens.texts(detail.window.decorView).containsAll(listOf(reading, "3.0", "Myanmar", "Year 2", "CC BY-SA 4.0",
            "Ma Hnin Wai", "Useful for my class (12).")) }
        // The filled star shows this resource starts out as one of the student's favourites.
        assertEquals(R.drawable.baseline_star_24, shadowOf(menuItem(detail, R.id.action_favourite).icon).createdFromResId)
        tap(detail, R.id.btnWriteReview)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.etReview) != null)
    }

    @Test
    fun writtenReviewsShowAndTheNextPageFollows() {
        LibraryServer.reset()
        val detail = openFromHome(Screens.loginAs("student", "student123"), reading)
        // An empty comment is rejected and its error appears in a dialog.
        writeReview(detail, 4, "")
        Screens.waitFor { dialogTexts().any { it.contains("The comment field is required.") } }
        // Each review is awaited before the next is written, so the seven posts land in order.
        for (n in 1..7) {
            writeReview(detail, 5, "Review $n")
            Screens.waitFor { "Review $n" in Screens.texts(detail.findViewById(R.id.recyclerView)) }
        }
        val reviews = detail.findViewById<RecyclerView>(R.id.recyclerView)
        // The list holds 10 items on its first page even though more reviews exist.
        assertEquals(10, reviews.adapter!!.itemCount)
        tap(detail, R.id.btnViewMore)
        Screens.waitFor { "Useful for my class (3)." in Screens.texts(reviews) }
        tap(detail, R.id.btnViewMore)
        // The second press finds nothing more: the button is hidden, a toast appears and the count
        // stays at 11.
        Screens.waitFor { detail.findViewById<View>(R.id.btnViewMore).visibility == View.GONE }
        assertEquals("No More Data", ShadowToast.getTextOfLatestToast())
        assertEquals(11, reviews.adapter!!.itemCount)
    }

    @Test
    fun reportWithTypeAndCommentIsSent() {
        LibraryServer.reset()
        val detail = openFromHome(Screens.loginAs("student", "student123"), reading)
        detail.onOptionsItemSelected(menuItem(detail, R.id.action_report))
        Screens.waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.llReportType) != null }
        val dialog = ShadowDialog.getLatestDialog()
        // The spinner is the first child of llReportType, not a view with its own id.
        val spinner = dialog.findViewById<LinearLayoutCompat>(R.id.llReportType).getChildAt(0) as Spinner
        assertEquals(listOf("-Choose-", "Inappropriate content", "Copyright problem", "Broken file", "Wrong information"),
            (0 until spinner.count).map { spinner.getItemAtPosition(it).toString() })
        // Saving while "-Choose-" is selected is refused with a toast.
        dialog.findViewById<View>(R.id.btnSave).performClick()
        assertEquals("The report type field is required.", ShadowToast.getTextOfLatestToast())
        // Position 3 is "Broken file" in the list checked above.
        spinner.setSelection(3)
        Screens.settle(100)
        val comment = dialog.findViewById<EditText>(R.id.etComment)
        // The earlier save was a plain performClick, so the clock must move past the one-second
        // guard or this click would be ignored.
        clickLater(dialog.findViewById(R.id.btnSave))
        // A missing comment is flagged on the field itself, not in a toast.
        assertEquals("The comment field is required.", comment.error)
        comment.setText("The file does not open.")
        clickLater(dialog.findViewById(R.id.btnSave))
        Screens.waitFor { ShadowToast.getTextOfLatestToast() == "Report sent successfully." }
        // The recorded report ends with the chosen spinner position 3 and the comment text.
        assertEquals("1 3 The file does not open.", LibraryServer.lastReport)
    }

    @Test
    fun favouriteOffAndOnFollowsTheProfileList() {
        LibraryServer.reset()
        val main = Screens.loginAs("student", "student123")
        val detail = openFromHome(main, reading)
        // The resource starts favourited, so the first toggle removes it.
        detail.onOptionsItemSelected(menuItem(detail, R.id.action_favourite))
        Screens.waitFor { ShadowToast.getTextOfLatestToast() == "Removed from your favourites." }
        assertEquals(R.drawable.round_star_border_24, shadowOf(menuItem(detail, R.id.action_favourite).icon).createdFromResId)
        var profile = openProfile(main)
        // Waiting for another favourite first proves the list has loaded, so the assertFalse below
        // cannot pass on an empty, unloaded list.
        Screens.waitFor { "Simple Machines Around Us" in Screens.texts(profile.findViewById(R.id.rvFavourite)) }
        assertFalse(reading in Screens.texts(profile.findViewById(R.id.rvFavourite)))
        // A new profile is opened after each toggle, so each check reads the list as it stands
        // then.
        profile.finish()

        detail.onOptionsItemSelected(menuItem(detail, R.id.action_favourite))
        Screens.waitFor { ShadowToast.getTextOfLatestToast() == "Added to your favourites." }
        profile = openProfile(main)
        Screens.waitFor { reading in Screens.texts(profile.findViewById(R.id.rvFavourite)) }
    }

    @Test
    fun relatedResourcesShowAndOpenTheirDetail() {
        LibraryServer.reset()
        val detail = openFromHome(Screens.guest(), reading)
        val related = detail.findViewById<RecyclerView>(R.id.rvRelated)
        Screens.waitFor { Screens.texts(related).containsAll(listOf("Myanmar Poems for Children", "Story Writing Workshop")) }
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.tvRelatedResource).visibility)
        // The related item reloads the same DetailActivity, so the test waits on this detail's
        // title, not on a new activity.
        Screens.click(related, "Story Writing Workshop")
        Screens.waitFor { detail.findViewById<TextView>(R.id.tvTitle).text.toString() == "Story Writing Workshop" }
        Screens.waitFor { "Story Writing Workshop: a presentation for Myanmar teachers and student teachers." in Screens.texts(detail.window.decorView) }
    }

    @Test
    fun previewOpensThePlayerWithThePreviewUrl() {
        LibraryServer.reset()
        val detail = openFromHome(Screens.guest(), "Community Helpers")
        tap(detail, R.id.btnPreview)
        val player = Screens.next(detail, SamplePlayerActivity::class.java).get()
        val view = player.findViewById<PlayerView>(R.id.playerView)
        // The media item's URI carries the preview file for resource 21, the same id the share
        // link ends with.
        assertTrue(view.player!!.currentMediaItem!!.playbackProperties!!.uri.toString().endsWith("/files/preview-21.mp4"))
    }

    @Test
    fun downloadAsksPermissionQueuesTheFileAndListsItInTheProfile() {
        LibraryServer.reset()
        val main = Screens.loginAs("student", "student123")
        val detail = openFromHome(main, reading)
        tap(detail, R.id.btnDownload)
        // No permission is granted yet, so the first tap only shows a toast and records a
        // permission request.
        assertEquals("permission not granted", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(detail).lastRequestedPermission.requestedPermissions.contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))

        // Permissions are granted on the shadow application, so the second tap passes the check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE)
        tap(detail, R.id.btnDownload)
        val manager = shadowOf(detail.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // Exactly one request means the first tap queued nothing.
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertTrue(request.uri.toString().endsWith("/files/resource-1.pdf"))

        // what Android's DownloadManager does: fetch the file, then announce its completion
        File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(URL(request.uri.toString()).readBytes())
        // The broadcast carries the request's id, so the completion can be matched to the download
        // the app queued.
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.id))
        Screens.settle(100)
        val profile = openProfile(main)
        Screens.waitFor { reading in Screens.texts(profile.findViewById(R.id.rvDownloaded)) }
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.tvDownloaded).visibility)
    }

    @Test
    fun shareOpensTheChooserWithTheLink() {
        LibraryServer.reset()
        val detail = openFromHome(Screens.guest(), "Community Helpers")
        detail.onOptionsItemSelected(menuItem(detail, R.id.action_share))
        val chooser = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real SEND intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/resources/21"))
    }

    @Test
    fun playerWithoutUrlShowsTheErrorInsteadOfPlaying() {
        // The player is built directly with a title but no URL extra, and setup runs it through
        // create, start and resume.
        val player = Robolectric.buildActivity(SamplePlayerActivity::class.java, Intent().putExtra("title", "Community Helpers")).setup().get()
        assertTrue(dialogTexts().contains("Error In pass data."))
        // A null player confirms that nothing was prepared for playback.
        assertNull(player.findViewById<PlayerView>(R.id.playerView).player)
    }

    @Test
    fun aReviewPageThatFailedIsAskedForAgain() {
        LibraryServer.reset()
        val main = Screens.guest()
        // The reviews are posted before the detail opens, so its first page is already full when
        // it loads.
        sevenReviews()
        val detail = openFromHome(main, reading)
        val reviews = detail.findViewById<RecyclerView>(R.id.recyclerView)
        Screens.waitFor { reviews.adapter!!.itemCount == 10 }
        // With the server stopped the next-page request fails, and the list keeps its 10 items.
        LibraryServer.stop()
        tap(detail, R.id.btnViewMore)
        Screens.settle(300)
        assertEquals(10, reviews.adapter!!.itemCount)
        Screens.startServer()
        // The reviews are posted again so the restarted server has the reviews that fill a second
        // page.
        sevenReviews()
        tap(detail, R.id.btnViewMore)
        // The page that failed is requested again, not skipped, so the review that was due on it
        // now appears.
        Screens.waitFor { "Useful for my class (3)." in Screens.texts(reviews) }
    }

    // ---- helpers

    /** Student writes seven reviews of [reading] as another client would, so its reviews fill a second page. */
    private fun sevenReviews() {
        // The token authorises the direct API calls below, which bypass the app's screens.
        val token = Screens.token("student", "student123")
        for (n in 1..7) Screens.call("POST", "api/resources/1/reviews", token, "rating" to "5", "comment" to "Review $n")
    }

    /** Opens [title] from the home's featured list (scrolling it as a finger would), and waits for its detail. */
    private fun openFromHome(main: MainActivity, title: String): DetailActivity {
        val featured = main.findViewById<RecyclerView>(R.id.rvFeature)
        // Polls until the featured list has items; a missing adapter counts as zero.
        Screens.waitFor { (featured.adapter?.itemCount ?: 0) > 0 }
        var position = 0
        // Only laid-out items yield texts, so the list is scrolled one position at a time; for a
        // title at position 4 it scrolls to 1, 2, 3 and 4. The bound on itemCount ends the loop
        // when the title is absent.
        while (title !in Screens.texts(featured) && position < featured.adapter!!.itemCount) {
            featured.scrollToPosition(++position)
            Screens.settle(50)
        }
        Screens.click(featured, title)
        val detail = Screens.next(main, DetailActivity::class.java).get()
        // The title is awaited, then 300 ms lets the rest of the detail load.
        Screens.waitFor { detail.findViewById<TextView>(R.id.tvTitle).text.toString() == title }
        Screens.settle(300)
        return detail
    }

    private fun openProfile(main: MainActivity): ProfileActivity {
        // The profile is reached through the navigation item carrying the profile label.
        Screens.click(main.findViewById(R.id.llNavigationView), main.getString(R.string.home_nav_profile))
        return Screens.next(main, ProfileActivity::class.java).get()
    }

    private fun writeReview(detail: DetailActivity, rating: Int, comment: String) {
        tap(detail, R.id.btnWriteReview)
        val dialog = ShadowDialog.getLatestDialog()
        // The rating bar takes a float, so 4 becomes 4.0.
        dialog.findViewById<AppCompatRatingBar>(R.id.ratingBar).rating = rating.toFloat()
        dialog.findViewById<EditText>(R.id.etReview).setText(comment)
        dialog.findViewById<View>(R.id.btnFeedbackSend).performClick()
        // Gives the review request time to finish before the caller checks the result.
        Screens.settle(200)
    }

    /**
     * Items come from the toolbar's menu, so the screen's options menu must already be inflated.
     */
    private fun menuItem(activity: Activity, id: Int) = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)

    /** Taps a button; the app's buttons ignore a second tap within a second, so the clock moves on first. */
    private fun tap(activity: Activity, id: Int) = clickLater(activity.findViewById(id))

    private fun clickLater(view: View) {
        // Two seconds is past the one-second guard, and idling also runs any main-looper tasks
        // that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        view.performClick()
        Screens.settle(100)
    }

    /**
     * Reads the texts of the most recent dialog and fails if no dialog has been shown.
     */
    private fun dialogTexts() = Screens.texts(ShadowDialog.getLatestDialog().window!!.decorView)
}
