/*
 * Robolectric tests of a teacher contributing resources: a two-step upload with files, related
 * links, submitting for approval, editing, new versions and deleting, each run against the stub
 * library server. Every test logs in as the teacher and opens the profile through teacherProfile,
 * then steps through screens with the ContributeSteps helpers. Robolectric does not hand a
 * finished activity's result to its parent by itself, so returnResult passes it along wherever the
 * app waits for one. After acting in the UI, tests ask the server directly with get, which sends
 * the app's current authorization header, and check the stored resource. Hawk look-up lists are
 * read and overwritten to make licence or format lists empty.
 */
package comm.comquas.elibrary.jobs

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.orhanobut.hawk.Hawk
import comm.comquas.elibrary.R
import comm.comquas.elibrary.Screens
import comm.comquas.elibrary.act.DetailActivity
import comm.comquas.elibrary.act.MyBaseActivity
import comm.comquas.elibrary.act.SubmitResourceActivity
import comm.comquas.elibrary.act.UploadResource1Activity
import comm.comquas.elibrary.act.UploadResource2Activity
import comm.comquas.elibrary.act.profile.ManageResourceActivity
import comm.comquas.elibrary.act.profile.ProfileActivity
import comm.comquas.elibrary.act.related.ResourceRelatedListActivity
import comm.comquas.elibrary.act.related.SearchResourceForRelatedActivity
import comm.comquas.elibrary.jobs.ContributeSteps.alert
import comm.comquas.elibrary.jobs.ContributeSteps.bytes
import comm.comquas.elibrary.jobs.ContributeSteps.chip
import comm.comquas.elibrary.jobs.ContributeSteps.choose
import comm.comquas.elibrary.jobs.ContributeSteps.clickRow
import comm.comquas.elibrary.jobs.ContributeSteps.get
import comm.comquas.elibrary.jobs.ContributeSteps.ok
import comm.comquas.elibrary.jobs.ContributeSteps.pickItem
import comm.comquas.elibrary.jobs.ContributeSteps.returnResult
import comm.comquas.elibrary.jobs.ContributeSteps.rowOf
import comm.comquas.elibrary.jobs.ContributeSteps.spinnerIn
import comm.comquas.elibrary.jobs.ContributeSteps.storage
import comm.comquas.elibrary.jobs.ContributeSteps.touch
import comm.comquas.elibrary.model.LicenseListModel
import comm.comquas.elibrary.model.ResourceFormatListModel
import comm.comquas.elibrary.uty.FilterEnum
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import stubs.server.LibraryServer
import java.io.File
import java.time.Duration
import java.util.Calendar

/** Job 9: a teacher educator uploads a resource, links related ones, submits it, edits, versions and deletes own resources. */
@RunWith(RobolectricTestRunner::class)
class ContributeTest {

    /**
     * Starts the stub server, then resets it, before every test, so fixed ids such as 26 and 17
     * refer to the same resources each time.
     */
    @Before
    fun seed() {
        Screens.startServer()
        stubs.server.LibraryServer.reset()
    }

    @Test
    fun uploadInTwoStepsWithFilesReachesServer() {
        val profile = teacherProfile()
        Screens.tap(profile.findViewById(R.id.btnUploadResource))
        val step1 = Screens.next(profile, UploadResource1Activity::class.java).get()

        // empty fields stop step 1 at the first one
        Screens.tap(step1.findViewById(R.id.btnNext))
        assertTrue(step1.findViewById<EditText>(R.id.etTitle).error != null)
        assertNull(shadowOf(step1).nextStartedActivity)

        mapOf(R.id.etTitle to "Fractions with Paper Strips", R.id.etStrand to "Numbers", R.id.etLesson to "Lesson 7",
            R.id.etSubStrand to "Fractions", R.id.etAuthor to "Daw Thida", R.id.etPublisher to "EC Press",
            R.id.etDescription to "Folding paper strips to see halves and quarters.", R.id.etKeyword to "fractions")
            .forEach { (id, text) -> step1.findViewById<EditText>(id).setText(text) }
        // Touching the year field opens a picker; accepting its default gives the current year,
        // which the server later stores as publishing_year.
        touch(step1.findViewById(R.id.etPublishingYear))
        ok(alert())
        val year = Calendar.getInstance().get(Calendar.YEAR)
        assertEquals("$year", step1.findViewById<EditText>(R.id.etPublishingYear).text.toString())
        // Month index 1 reaches the server as publishing_month 1.
        spinnerIn(step1.findViewById(R.id.llPublishingMonth)).setSelection(1)
        touch(step1.findViewById(R.id.etSuitableYear))
        // List item 2 of the suitable-year dialog is "Year 3".
        alert().apply { pickItem(this, 2); ok(this) }
        assertEquals("Year 3", step1.findViewById<EditText>(R.id.etSuitableYear).text.toString())
        // Licence index 2 is stored as CC BY-SA 4.0, as the server body checked below shows.
        spinnerIn(step1.findViewById(R.id.llLicenseType)).setSelection(2)
        Screens.tap(step1.findViewById(R.id.btnNext))
        val step2 = Screens.next(step1, UploadResource2Activity::class.java).get()

        Screens.click(step2.findViewById(R.id.llSubject), "Mathematics")
        Screens.click(step2.findViewById(R.id.llAccessibleRight), "Student Teacher")
        spinnerIn(step2.findViewById(R.id.llResourceFormat)).setSelection(1)
        // Toggling the switch turns download on, which the server stores as allow_download 1.
        step2.findViewById<View>(R.id.switchAllowDownload).performClick()
        // The cover is copied from the test tree, so its bytes can be compared with what the
        // server serves later.
        val cover = File("stubs/server/cover.png").copyTo(storage("cover.png"), true)
        storage("sample.pdf").writeText("%PDF-1.4 preview")
        storage("lesson.mp4").writeText("full version video")
        choose(step2, R.id.cvCoverImage, "cover.png")
        choose(step2, R.id.cvPreviewImage, "sample.pdf")
        choose(step2, R.id.cvMediaImage, "lesson.mp4")

        // back to step 1 and on again: step 2 comes back with what was chosen, and uploads it
        Screens.tap(step2.findViewById(R.id.ll1))
        returnResult(step2, step1)
        Screens.tap(step1.findViewById(R.id.btnNext))
        val again = Screens.next(step1, UploadResource2Activity::class.java).get()
        assertTrue(chip(again.findViewById(R.id.llSubject), "Mathematics")!!.isChecked)
        assertEquals("lesson.mp4", again.findViewById<TextView>(R.id.tvMediaImage).text.toString())
        Screens.tap(again.findViewById(R.id.btnUploadResource))
        Screens.waitFor { again.isFinishing }
        // After uploading, the related-links list starts; its id extra is the new resource's id on
        // the server.
        val related = Screens.next(again, ResourceRelatedListActivity::class.java).get()
        // Returning step 2's result to step 1 makes step 1 finish too, and step 1's result then
        // refreshes the profile.
        returnResult(again, step1)
        assertTrue(step1.isFinishing)
        returnResult(step1, profile)

        // the profile's uploaded list now shows it; its detail comes from the server with the files
        Screens.waitFor { "Fractions with Paper Strips" in Screens.texts(profile.findViewById(R.id.rvUpload)) }
        val id = related.intent.getIntExtra("id", 0)
        clickRow(profile.findViewById(R.id.rvUpload), "Fractions with Paper Strips")
        val detail = Screens.next(profile, DetailActivity::class.java).get()
        assertEquals(id, detail.intent.getIntExtra("id", 0))
        Screens.waitFor { "Fractions with Paper Strips" in Screens.texts(detail.window.decorView) }
        val body = get("http://127.0.0.1:8089/api/member/resources/$id")
        // Each fragment must appear in the server's JSON; approved 0 shows that a new upload is
        // not yet approved.
        listOf("\"publishing_year\":$year", "\"publishing_month\":1", "CC BY-SA 4.0", "Mathematics", "Year 3",
            "\"student_teacher\"", "\"allow_download\":1", "sample.pdf", "lesson.mp4", "\"approved\":0").forEach {
            assertTrue("$it in $body", body.contains(it))
        }
        // The first "medium" URL in the body is the cover; its bytes must equal the local file.
        val coverUrl = Regex("\"medium\":\"([^\"]+)\"").find(body)!!.groupValues[1]
        assertTrue(bytes(coverUrl).contentEquals(cover.readBytes()))
    }

    @Test
    fun profileUploadedListShowsMembersResources() {
        val profile = teacherProfile()
        val rows = profile.findViewById<RecyclerView>(R.id.rvUpload)
        Screens.waitFor { rows.adapter!!.itemCount > 0 }
        val shown = Screens.texts(rows)
        assertTrue(shown.containsAll(listOf("Pending: Songs for English", "Draft: Reading Corners")))
        // Only the member's own resources are listed: another member's upload is absent.
        assertFalse("Inclusive Classrooms" in shown) // teacher2's
    }

    @Test
    fun relatedLinksSearchAddRemoveHeldByServer() {
        val detail = ownDetail(teacherProfile(), "Draft: Reading Corners")
        // The related action is visible only on the member's own resource.
        assertTrue(menu(detail).findItem(R.id.action_related).isVisible)
        shadowOf(detail).clickMenuItem(R.id.action_related)
        val related = Screens.next(detail, ResourceRelatedListActivity::class.java).get()
        val existing = related.findViewById<TextView>(R.id.tvExistingRelatedResource)
        // Text starting with "No " means the resource has no related links yet.
        Screens.waitFor { existing.text.startsWith("No ") }

        Screens.tap(related.findViewById(R.id.btnAddRelatedResource))
        val search = Screens.next(related, SearchResourceForRelatedActivity::class.java).get()
        val found = search.findViewById<RecyclerView>(R.id.recyclerView)
        // The search screen first loads an unfiltered list before a term is typed.
        Screens.waitFor { found.childCount > 0 }
        search.findViewById<EditText>(R.id.etSearch).setText("Measuring")
        Screens.tap(search.findViewById(R.id.tvSearch))
        Screens.waitFor { Screens.texts(found).let { "Measuring Time" in it && "Community Helpers" !in it } }
        rowOf(found, "Measuring Time").findViewById<View>(R.id.tvAdd).performClick()
        Screens.waitFor { ShadowToast.getTextOfLatestToast() == "The related resource has been added." }
        // Going back and returning the result makes the related list reload from the server.
        search.onBackPressed()
        returnResult(search, related)

        val list = related.findViewById<RecyclerView>(R.id.recyclerView)
        Screens.waitFor { "Measuring Time" in Screens.texts(list) }
        // The server now holds a link from resource 26, the draft opened here, to resource 25.
        assertTrue(get("http://127.0.0.1:8089/api/resources/26/related-links").contains("\"related_resource_id\":25"))
        rowOf(list, "Measuring Time").findViewById<View>(R.id.tvRemove).performClick()
        // Removal asks for confirmation first.
        ok(alert())
        Screens.waitFor { existing.text.startsWith("No ") && list.childCount == 0 }
        // An empty data array shows that the server dropped the link, not only the screen.
        assertEquals("{\"data\":[]}", get("http://127.0.0.1:8089/api/resources/26/related-links"))
    }

    @Test
    fun submitForApprovalWithDescriptionWaitsAmongRequests() {
        val profile = teacherProfile()
        val detail = ownDetail(profile, "Draft: Reading Corners")
        shadowOf(detail).clickMenuItem(R.id.action_related)
        val related = Screens.next(detail, ResourceRelatedListActivity::class.java).get()
        val next = related.findViewById<TextView>(R.id.btnClose)
        // Reached from the detail's related action, the close button reads Next and leads on to
        // the submit screen.
        assertEquals("Next", next.text.toString())
        Screens.tap(next)
        val submit = Screens.next(related, SubmitResourceActivity::class.java).get()
        // Submitting with an empty description sets an error on the field.
        Screens.tap(submit.findViewById(R.id.btnSubmitResource))
        val description = submit.findViewById<EditText>(R.id.etDescription)
        assertTrue(description.error != null)
        description.setText("Ready for the Year 2 reading module.")
        Screens.tap(submit.findViewById(R.id.btnSubmitResource))
        Screens.waitFor { submit.isFinishing }
        // The submit result also finishes the related list.
        returnResult(submit, related)
        assertTrue(related.isFinishing)

        Screens.tap(profile.findViewById(R.id.btnApprovalRequest))
        val requests = Screens.next(profile, ManageResourceActivity::class.java).get()
        Screens.waitFor { "Draft: Reading Corners" in Screens.texts(requests.window.decorView) }
        assertTrue(Screens.texts(rowOf(requests.findViewById(R.id.recyclerView), "Draft: Reading Corners")).contains("Pending"))
        // approval_status 0 marks the submitted resource as pending.
        assertTrue(get("http://127.0.0.1:8089/api/member/resources/26").contains("\"approval_status\":0"))
    }

    @Test
    fun editOwnResourceFromProfileDetail() {
        val profile = teacherProfile()
        val detail = ownDetail(profile, "Draft: Reading Corners")
        assertTrue(menu(detail).findItem(R.id.action_edit).isVisible)
        shadowOf(detail).clickMenuItem(R.id.action_edit)
        val step1 = Screens.next(detail, UploadResource1Activity::class.java).get()
        val title = step1.findViewById<EditText>(R.id.etTitle)
        // Step 1 opens filled with the resource's stored values.
        assertEquals("Draft: Reading Corners", title.text.toString())
        assertEquals("Year 2", step1.findViewById<EditText>(R.id.etSuitableYear).text.toString())
        title.setText("Reading Corners in Every Class")
        Screens.tap(step1.findViewById(R.id.btnNext))
        val step2 = Screens.next(step1, UploadResource2Activity::class.java).get()
        val button = step2.findViewById<TextView>(R.id.btnUploadResource)
        assertEquals(step2.getString(R.string.upload_resource_edit_resource), button.text.toString())
        Screens.tap(button)
        Screens.waitFor { step2.isFinishing }
        returnResult(step2, step1)
        returnResult(step1, detail)

        Screens.waitFor { "Reading Corners in Every Class" in Screens.texts(detail.window.decorView) }
        val body = get("http://127.0.0.1:8089/api/member/resources/26")
        // Fields the test did not touch, such as keywords, licence, year and month, come back from
        // the server unchanged.
        listOf("Reading Corners in Every Class", "\"keywords\":[{\"id\":\"myanmar\"", "\"license_id\":2", "Year 2", "\"publishing_month\":2")
            .forEach { assertTrue("$it in $body", body.contains(it)) }
    }

    @Test
    fun newVersionThenDeleteOwnResource() {
        val profile = teacherProfile()
        val detail = ownDetail(profile, "Draft: Reading Corners")
        assertTrue(menu(detail).findItem(R.id.action_new_version).isVisible)
        shadowOf(detail).clickMenuItem(R.id.action_new_version)
        // Step 1 is not started at once for a new version, so the test waits until an activity is
        // pending.
        Screens.waitFor { shadowOf(detail).peekNextStartedActivity() != null }
        val step1 = Screens.next(detail, UploadResource1Activity::class.java).get()
        step1.findViewById<EditText>(R.id.etTitle).setText("Reading Corners, second edition")
        Screens.tap(step1.findViewById(R.id.btnNext))
        val step2 = Screens.next(step1, UploadResource2Activity::class.java).get()
        // a new version needs its own cover
        Screens.tap(step2.findViewById(R.id.btnUploadResource))
        // A new version needs its own cover: without one the upload stops with this toast.
        assertEquals("Please select Upload Cover Image.", ShadowToast.getTextOfLatestToast())
        File("stubs/server/cover.png").copyTo(storage("v2.png"), true)
        choose(step2, R.id.cvCoverImage, "v2.png")
        Screens.tap(step2.findViewById(R.id.btnUploadResource))
        Screens.waitFor { step2.isFinishing }
        returnResult(step2, step1)
        returnResult(step1, detail)
        Screens.waitFor { "Reading Corners, second edition" in Screens.texts(detail.window.decorView) }
        val mine = get("http://127.0.0.1:8089/api/me/resources")
        // Both the new version and the original resource belong to the member.
        assertTrue(mine.contains("Reading Corners, second edition") && mine.contains("Draft: Reading Corners"))

        // delete the new version: the detail closes and the profile list follows the server
        shadowOf(detail).clickMenuItem(R.id.action_delete)
        // Deleting asks for confirmation; the detail finishes once the server has deleted the
        // resource.
        ok(alert())
        Screens.waitFor { detail.isFinishing }
        returnResult(detail, profile)
        val rows = profile.findViewById<RecyclerView>(R.id.rvUpload)
        // The profile list follows the server: the original stays and the deleted version goes.
        Screens.waitFor { Screens.texts(rows).let { "Draft: Reading Corners" in it && "Reading Corners, second edition" !in it } }
        assertFalse(get("http://127.0.0.1:8089/api/me/resources").contains("second edition"))
    }

    @Test
    fun relatedSearchRetriesAFailedPageAndShowsOnlyTheLastSearch() {
        val detail = ownDetail(teacherProfile(), "Draft: Reading Corners")
        shadowOf(detail).clickMenuItem(R.id.action_related)
        val related = Screens.next(detail, ResourceRelatedListActivity::class.java).get()
        Screens.tap(related.findViewById(R.id.btnAddRelatedResource))
        val search = Screens.next(related, SearchResourceForRelatedActivity::class.java).get()
        val found = search.findViewById<RecyclerView>(R.id.recyclerView)
        val nsv = search.findViewById<NestedScrollView>(R.id.nsv)
        Screens.waitFor { found.adapter!!.itemCount == 10 }

        // page 2 fails; the next scroll asks for it again
        LibraryServer.stop()
        Screens.scrollToEnd(nsv)
        Screens.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        ok(alert())
        Screens.startServer()
        // Back to the top and down to the end again triggers a new request for page 2.
        nsv.scrollTo(0, 0)
        Screens.scrollToEnd(nsv)
        Screens.waitFor { "Traditional Music Instruments" in Screens.texts(found) }

        // a search started while another is loading shows only its own rows
        search.findViewById<EditText>(R.id.etSearch).setText("Measuring")
        Screens.tap(search.findViewById(R.id.tvSearch))
        // The clock is moved 2 s on while the "Measuring" search may still be loading, then a
        // second search starts.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        search.findViewById<EditText>(R.id.etSearch).setText("Community")
        search.findViewById<View>(R.id.tvSearch).performClick()
        Screens.waitFor { "Community Helpers" in Screens.texts(found) }
        Screens.settle()
        // After settling, no row from the first search may remain.
        assertFalse("Measuring Time" in Screens.texts(found))
    }

    @Test
    fun ownDetailWithoutYearEditsAndRelatedOnesShowTheirOwnMenuAndButtons() {
        val profile = teacherProfile()
        // as another client may: the draft loses its year and links to 17 (download off), 17 links to teacher2's 24
        val token = Screens.token("teacher", "teacher123")
        // Screens.call changes the server directly, without the UI: the draft's year is cleared,
        // resource 17 stops downloads, and links 26 to 17 and 17 to 24 are added.
        Screens.call("PUT", "api/resources/26", token, "publishing_year" to "")
        Screens.call("PUT", "api/resources/17", token, "allow_download" to "0")
        Screens.call("POST", "api/resources/26/related-links/17", token)
        Screens.call("POST", "api/resources/17/related-links/24", token)
        val detail = ownDetail(profile, "Draft: Reading Corners")
        shadowOf(detail).clickMenuItem(R.id.action_edit)
        val step1 = Screens.next(detail, UploadResource1Activity::class.java).get()
        // A missing year leaves the year field empty instead of filled with a value.
        assertEquals("", step1.findViewById<EditText>(R.id.etPublishingYear).text.toString())

        val related = detail.findViewById<RecyclerView>(R.id.rvRelated)
        Screens.click(related, "Story Writing Workshop")
        Screens.waitFor { detail.findViewById<TextView>(R.id.tvTitle).text.toString() == "Story Writing Workshop" }
        // Resource 17 has downloads off, so its download button is gone.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.btnDownload).visibility)
        Screens.click(related, "Team Games and Fair Play")
        Screens.waitFor { detail.findViewById<TextView>(R.id.tvTitle).text.toString() == "Team Games and Fair Play" }
        // Settling lets the toolbar menu update for resource 24, which belongs to another member,
        // so none of the owner actions show.
        Screens.settle(100)
        listOf(R.id.action_edit, R.id.action_delete, R.id.action_related, R.id.action_new_version)
            .forEach { assertFalse(menu(detail).findItem(it).isVisible) }
    }

    @Test
    fun uploadStopsAtLicenceAndFormatWhenTheirListsAreEmpty() {
        val profile = teacherProfile()
        // The real licence list is kept so it can be put back for the second half of the test.
        val licences = Hawk.get<ArrayList<LicenseListModel>>(FilterEnum.FilterLicense.toString())
        // the server offered no licences: step 1 stays at the licence
        Hawk.put(FilterEnum.FilterLicense.toString(), arrayListOf<LicenseListModel>())
        var step1 = filledStep1(profile)
        Screens.tap(step1.findViewById(R.id.btnNext))
        // With no licences to choose, Next starts nothing.
        assertNull(shadowOf(step1).nextStartedActivity)

        // licences but no formats: step 2 asks for the format
        Hawk.put(FilterEnum.FilterLicense.toString(), licences)
        // Licences are back but formats are empty, so step 1 passes and step 2 reports the missing
        // format.
        Hawk.put(FilterEnum.FilterResourceFormat.toString(), arrayListOf<ResourceFormatListModel>())
        step1 = filledStep1(profile)
        spinnerIn(step1.findViewById(R.id.llLicenseType)).setSelection(2)
        Screens.tap(step1.findViewById(R.id.btnNext))
        val step2 = Screens.next(step1, UploadResource2Activity::class.java).get()
        Screens.click(step2.findViewById(R.id.llSubject), "Mathematics")
        Screens.click(step2.findViewById(R.id.llAccessibleRight), "Student Teacher")
        File("stubs/server/cover.png").copyTo(storage("cover.png"), true)
        choose(step2, R.id.cvCoverImage, "cover.png")
        Screens.tap(step2.findViewById(R.id.btnUploadResource))
        assertEquals("Please select Resource Format", ShadowToast.getTextOfLatestToast())
        // The failed check leaves step 2 open.
        assertFalse(step2.isFinishing)
    }

    // ---------------------------------------------------------------------------------------------

    /** Opens upload step 1 from the profile and fills its required fields. */
    private fun filledStep1(profile: ProfileActivity): UploadResource1Activity {
        Screens.tap(profile.findViewById(R.id.btnUploadResource))
        val step1 = Screens.next(profile, UploadResource1Activity::class.java).get()
        // Fills only the fields the upload requires; publisher and keyword stay empty.
        mapOf(R.id.etTitle to "Shapes", R.id.etStrand to "Geometry", R.id.etLesson to "Lesson 1",
            R.id.etSubStrand to "Shapes", R.id.etAuthor to "Daw Thida", R.id.etDescription to "Shapes around us.")
            .forEach { (id, text) -> step1.findViewById<EditText>(id).setText(text) }
        touch(step1.findViewById(R.id.etPublishingYear))
        ok(alert())
        touch(step1.findViewById(R.id.etSuitableYear))
        // Item 0 of the suitable-year dialog is picked.
        alert().apply { pickItem(this, 0); ok(this) }
        return step1
    }

    /** teacher logs in, waits for the look-up lists, opens the profile from the drawer. */
    private fun teacherProfile(): ProfileActivity {
        val main = Screens.loginAs("teacher", "teacher123")
        // Both stored look-ups must be present before the profile opens, since the upload screens
        // read their lists from Hawk.
        Screens.waitFor { Hawk.contains(FilterEnum.AccessibleRight.toString()) && Hawk.contains("LJKW4nDrCnkfjQKD") }
        Screens.click(main.findViewById(R.id.llNavigationView), main.getString(R.string.home_nav_profile))
        return Screens.next(main, ProfileActivity::class.java).get()
    }

    /** Opens the member's own resource [title] from the profile's uploaded list. */
    private fun ownDetail(profile: ProfileActivity, title: String): DetailActivity {
        val rows = profile.findViewById<RecyclerView>(R.id.rvUpload)
        Screens.waitFor { title in Screens.texts(rows) }
        clickRow(rows, title)
        val detail = Screens.next(profile, DetailActivity::class.java).get()
        // The visible delete action shows the detail has recognised the resource as the member's
        // own.
        Screens.waitFor { title in Screens.texts(detail.window.decorView) && menu(detail).findItem(R.id.action_delete).isVisible }
        return detail
    }

    /**
     * The toolbar's menu is read so tests can check which actions are visible.
     */
    private fun menu(activity: Activity) = activity.findViewById<Toolbar>(R.id.toolbar).menu

}

/** Steps through the upload and resource screens, for other job tests too. */
object ContributeSteps {
    /** The last dialog shown, as an androidx AlertDialog. */
    fun alert(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** The chip showing [text] under [group]. */
    fun chip(group: View, text: String): Chip? = when (group) {
        is Chip -> group.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until group.childCount).firstNotNullOfOrNull { chip(group.getChildAt(it), text) }
        else -> null
    }


    /** Presses the dialog's positive button (its click arrives through the main looper). */
    fun ok(dialog: AlertDialog) {
        // The click is handled through the main looper, so settling lets it take effect before the
        // caller goes on.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.settle(20)
    }

    /** Ticks or picks item [index] of the dialog's list as a tap does. */
    fun pickItem(dialog: AlertDialog, index: Int) {
        // The item must be on screen, because its row is looked up among the list's children by
        // the same index.
        val list = dialog.listView
        list.performItemClick(list.getChildAt(index), index, list.adapter.getItemId(index))
    }

    /** A finger lifted on [view] (fields that open a picker on touch). */
    fun touch(view: View) {
        // DOWN and UP share one timestamp and sit at 1,1 inside the view, which is enough for
        // fields that react to the lifted finger.
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }

    /** The first Spinner placed under [group]. */
    fun spinnerIn(group: ViewGroup): Spinner = (0 until group.childCount).map { group.getChildAt(it) }.first { it is Spinner } as Spinner

    /** A file [name] on the device's external storage, where the file chooser looks. */
    fun storage(name: String) = File(Environment.getExternalStorageDirectory().apply { mkdirs() }, name)

    /** Taps [card], allows storage access and picks [name] in the file chooser dialog that opens. */
    fun choose(activity: Activity, card: Int, name: String) {
        // Storage permissions are granted before the tap, so the chooser opens without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
        )
        Screens.tap(activity.findViewById(card))
        Screens.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = alert()
        val list = dialog.listView
        // first throws if no entry of the chooser shows [name].
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == name }
        list.performItemClick(list.getChildAt(index), index, list.adapter.getItemId(index))
        Screens.settle(50)
    }

    /** Hands the result [child] finished with to [parent], as Android does. */
    fun returnResult(child: Activity, parent: Activity) {
        val s = shadowOf(child)
        // The child's own intent is passed as the request, together with the result code and data
        // the child set.
        shadowOf(parent).receiveResult(child.intent, s.resultCode, s.resultIntent)
        Screens.settle(50)
    }

    /** Clicks the row of [list] that shows [text]. */
    fun clickRow(list: RecyclerView, text: String) = rowOf(list, text).performClick()

    /**
     * Matches only rows bound as children; first throws if no row shows [text].
     */
    fun rowOf(list: RecyclerView, text: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.first { text in Screens.texts(it) }

    /** What the server answers the logged-in member at [url]. */
    fun get(url: String): String = OkHttpClient().newCall(Request.Builder().url(url).apply {
        // Without a login the request is sent with no Authorization header.
        tokenHeader()?.let { header("Authorization", it) }
    }.build()).execute().body()!!.string()

    /**
     * Fetches raw bytes without authorization, as used for the cover URL.
     */
    fun bytes(url: String): ByteArray = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body()!!.bytes()

    /**
     * Takes the first value held in authorizationH, or null when it is empty.
     */
    private fun tokenHeader(): String? = MyBaseActivity.authorizationH.values.firstOrNull()
}
