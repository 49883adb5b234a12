/*
 * Robolectric tests drive the app's profile-area screens against a local stub library server: each
 * test starts and resets the server, signs in as one role, opens the profile from the drawer and
 * walks into the approval-request, manage-user or view-user screens. Assertions read both the
 * on-screen texts and the server's own state through API calls, so each test checks what a screen
 * shows and what it actually sent. The file-level helpers at the bottom seed extra requests and
 * members, find item rows and nested spinners in the view tree, and hand a finished child screen's
 * result back to its parent. Each test that stops the server starts it again as its last step.
 */
package comm.comquas.elibrary.jobs

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import comm.comquas.elibrary.R
import comm.comquas.elibrary.Screens
import comm.comquas.elibrary.act.MainActivity
import comm.comquas.elibrary.act.UploadResource1Activity
import comm.comquas.elibrary.act.profile.ApprovalDetailActivity
import comm.comquas.elibrary.act.profile.ManageResourceActivity
import comm.comquas.elibrary.act.profile.MangeUserActivity
import comm.comquas.elibrary.act.profile.ProfileActivity
import comm.comquas.elibrary.act.profile.UserDetailActivity
import comm.comquas.elibrary.act.profile.ViewUserActivity
import comm.comquas.elibrary.act.profile.ViewUserDetailActivity
import comm.comquas.elibrary.uty.ResourceEnum
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import stubs.server.LibraryServer

/** Jobs 11 and 12, from the profile: manage resources, approval detail, manage users, view users; the profile entries each role gets. */
@RunWith(RobolectricTestRunner::class)
class AdminTest {

    /**
     * Admin path through the approval list: the three seeded requests load, the pending filter
     * narrows them to one row, approving that row removes it from the filtered list, and the
     * server then reports approval status 1 for request 1.
     */
    @Test
    fun adminFiltersApprovalRequestsAndApprovesOneFromTheList() {
        Screens.startServer()
        LibraryServer.reset()
        // Admin gets the approval and manage-user entries but not the view-user entry; the manager
        // and teacher tests below check the other role combinations.
        val profile = profile(Screens.loginAs("admin", "admin123"))
        assertTrue(shown(profile, R.id.btnApprovalRequest) && shown(profile, R.id.btnManageUser) && !shown(profile, R.id.btnViewUser))
        profile.findViewById<View>(R.id.btnApprovalRequest).performClick()
        val list = Screens.next(profile, ManageResourceActivity::class.java).get()
        Screens.waitFor { Screens.texts(list.window.decorView).contains("Pending: Songs for English") }
        assertTrue(Screens.texts(list.window.decorView).containsAll(listOf("Teaching Reading in the Early Grades", "Approved")))

        // filter: pending only
        list.findViewById<View>(R.id.fab).performClick()
        val filter = ShadowDialog.getLatestDialog()
        // The filter dialog's spinner is found by a depth-first search, because the test does not
        // rely on its id; index 1 is the option that the label asserted in llFilter reports as
        // Pending.
        filter.window!!.decorView.spinner()!!.setSelection(1)
        filter.findViewById<View>(R.id.btnPositive).performClick()
        // Of the three seeded requests, only one is pending, so exactly one row remains.
        Screens.waitFor { rows(list).size == 1 }
        assertTrue(Screens.texts(list.findViewById(R.id.llFilter)).contains("Pending"))

        // approve it from the row's action
        rows(list)[0].findViewById<View>(R.id.ivAction).performClick()
        val action = ShadowDialog.getLatestDialog() as AlertDialog
        // Pressing the positive button without picking an item approves, so as far as this test
        // shows, the first choice acts as the default.
        assertEquals(listOf("Approve", "Reject"), (0 until action.listView.adapter.count).map { action.listView.adapter.getItem(it).toString() })
        action.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Two outcomes are awaited together: the approved row leaves the pending-only list, and a
        // result dialog appears.
        Screens.waitFor { rows(list).isEmpty() && (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertEquals(1, approvalStatus(1, "admin", "admin123"))

        // the server's list follows: approved filter holds all three
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.later()
        list.findViewById<View>(R.id.fab).performClick()
        val filter2 = ShadowDialog.getLatestDialog()
        filter2.window!!.decorView.spinner()!!.setSelection(2)
        filter2.findViewById<View>(R.id.btnPositive).performClick()
        // The approved filter now holds three rows: the two requests seeded as approved plus the
        // one just approved; the paging test below sees only two when nothing has been approved.
        Screens.waitFor { rows(list).size == 3 }
        assertTrue(rows(list).all { Screens.texts(it).contains("Approved") })
    }

    @Test
    fun approvalRequestsAndUsersComeInPagesAsTheListsScroll() {
        Screens.startServer()
        LibraryServer.reset()
        // Seeding happens before login, so the lists load the extra data on their first request.
        seedPages()
        val profile = profile(Screens.loginAs("admin", "admin123"))
        profile.findViewById<View>(R.id.btnApprovalRequest).performClick()
        val list = Screens.next(profile, ManageResourceActivity::class.java).get()
        // Worked count: 3 seeded requests plus 12 from seedPages gives 15; the first page shows
        // 10, and scrolling to the end fetches the remaining 5.
        Screens.waitFor { rows(list).size == 10 }
        Screens.settleAndScrollToEnd(list)
        Screens.waitFor { rows(list).size == 15 }

        profile.findViewById<View>(R.id.btnManageUser).performClick()
        val users = Screens.next(profile, MangeUserActivity::class.java).get()
        // Worked count: 6 seeded users plus 5 registered members gives 11, so the first page holds
        // 10 and the second page adds 1.
        Screens.waitFor { rows(users).size == 10 }
        Screens.settleAndScrollToEnd(users)
        Screens.waitFor { rows(users).size == 11 }
    }

    /**
     * Manager path through the approval detail: reject is chosen from the toolbar's setting
     * action, and the list shows the new status after the detail screen's result is handed back.
     */
    @Test
    fun managerRejectsFromApprovalDetailAndTheListFollows() {
        Screens.startServer()
        LibraryServer.reset()
        val profile = profile(Screens.loginAs("manager", "manager123"))
        assertTrue(shown(profile, R.id.btnApprovalRequest) && shown(profile, R.id.btnManageUser) && !shown(profile, R.id.btnViewUser))
        profile.findViewById<View>(R.id.btnApprovalRequest).performClick()
        val list = Screens.next(profile, ManageResourceActivity::class.java).get()
        Screens.waitFor { rows(list).size == 3 }
        row(list, "Pending: Songs for English").findViewById<View>(R.id.ivDetail).performClick()
        val detail = Screens.next(list, ApprovalDetailActivity::class.java).get()
        Screens.waitFor { Screens.texts(detail.window.decorView).contains("Pending") }
        val shown = Screens.texts(detail.window.decorView)
        assertTrue(shown.toString(), shown.containsAll(listOf("Pending: Songs for English", "Daw Thida")))
        assertTrue(shown.any { it.contains("Please review the new song set.") })
        val menu = detail.findViewById<Toolbar>(R.id.toolbar).menu
        // a manager acts on unlocked resources; edit only where the resource allows it
        assertTrue(menu.findItem(R.id.action_setting).isVisible)
        assertFalse(menu.findItem(R.id.action_edit).isVisible)

        detail.onOptionsItemSelected(RoboMenuItem(R.id.action_setting))
        val action = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 1 is Reject, given the Approve-then-Reject order asserted in the first test.
        shadowOf(action.listView).performItemClick(1)
        action.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.waitFor { Screens.texts(detail.window.decorView).contains("Rejected") }
        // After rejecting, the server reports approval status 2 for the same request.
        assertEquals(2, approvalStatus(1, "manager", "manager123"))

        detail.onBackPressed()
        // Without back(), the list screen would never receive the detail's result, and the
        // Rejected row the next line waits for would not appear.
        back(list, detail)
        Screens.waitFor { rows(list).any { Screens.texts(it).containsAll(listOf("Pending: Songs for English", "Rejected")) } }
    }

    @Test
    fun adminSeesWhoApprovedAndEditsTheResourceFromApprovalDetail() {
        Screens.startServer()
        LibraryServer.reset()
        val profile = profile(Screens.loginAs("admin", "admin123"))
        profile.findViewById<View>(R.id.btnApprovalRequest).performClick()
        val list = Screens.next(profile, ManageResourceActivity::class.java).get()
        Screens.waitFor { rows(list).size == 3 }
        row(list, "Teaching Reading in the Early Grades").findViewById<View>(R.id.ivDetail).performClick()
        val detail = Screens.next(list, ApprovalDetailActivity::class.java).get()
        Screens.waitFor { Screens.texts(detail.window.decorView).contains("Approved") }
        // An approved request's detail shows when it was approved and by whom, as one combined
        // text.
        assertTrue(Screens.texts(detail.window.decorView).contains("at 2024-01-04 09:30:00 by U Kyaw Kyaw"))
        assertTrue(detail.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_edit).isVisible)
        detail.onOptionsItemSelected(RoboMenuItem(R.id.action_edit))
        // The edit action starts UploadResource1Activity asynchronously, so the test waits until
        // the start is recorded before inspecting it.
        Screens.waitFor { shadowOf(detail).peekNextStartedActivity()?.component?.className == UploadResource1Activity::class.java.name }
        val started = shadowOf(detail).peekNextStartedActivityForResult()
        // The edit screen is started for a result with request code 112; the ResourceEnum extra,
        // keyed by the enum class's simple name, marks it as an edit rather than a new upload.
        assertEquals(112, started.requestCode)
        assertEquals(ResourceEnum.ResourceEdit.toString(), started.intent.getStringExtra(ResourceEnum::class.java.simpleName))
        val edit = Screens.next(detail, UploadResource1Activity::class.java).get()
        // The edit form arrives pre-filled with the title of the chosen resource.
        assertEquals("Teaching Reading in the Early Grades", edit.findViewById<EditText>(R.id.etTitle).text.toString())
    }

    @Test
    fun adminSearchesUsersApprovesBlocksUndoesAndEditsTypeAndCollege() {
        Screens.startServer()
        LibraryServer.reset()
        val profile = profile(Screens.loginAs("admin", "admin123"))
        profile.findViewById<View>(R.id.btnManageUser).performClick()
        val users = Screens.next(profile, MangeUserActivity::class.java).get()
        // Without seedPages, the admin sees the six seeded users.
        Screens.waitFor { rows(users).size == 6 }
        users.findViewById<EditText>(R.id.etSearch).setText("Zaw")
        users.findViewById<View>(R.id.tvSearch).performClick()
        Screens.waitFor { rows(users).size == 1 }
        // A user row shows the user's college in brackets at the end of one of its texts.
        assertTrue(Screens.texts(rows(users)[0]).any { it.endsWith("(Mandalay Education College)") })
        Screens.click(rows(users)[0], "Mg Zaw Lin (@student2)")
        val detail = Screens.next(users, UserDetailActivity::class.java).get()
        val root = detail.window.decorView
        assertTrue(Screens.texts(root).contains("Current Status is Pending"))
        assertTrue(Screens.texts(root).containsAll(listOf("student2@elibrary.test", "Mandalay Education College")))
        assertTrue(Screens.texts(root).any { it.matches(Regex("Registered .* ago from Mandalay Education College")) })
        // The status button that matches the current status is hidden, so from Pending only
        // Approved and Blocked can be pressed.
        assertFalse(detail.findViewById<View>(R.id.btnPending).isShown)

        detail.findViewById<View>(R.id.btnApproved).performClick()
        // The server's approved field tracks each button press: 1 after Approved, 2 after Blocked,
        // and 0 back at Pending.
        Screens.waitFor { userApproved(6) == 1 }
        assertTrue(Screens.texts(root).contains("Current Status is Approved"))
        detail.findViewById<View>(R.id.btnBlocked).performClick()
        Screens.waitFor { userApproved(6) == 2 }
        detail.findViewById<View>(R.id.btnPending).performClick()
        Screens.waitFor { userApproved(6) == 0 }
        assertTrue(Screens.texts(root).contains("Current Status is Pending"))

        // edit the user's type and college
        detail.onOptionsItemSelected(RoboMenuItem(R.id.action_edit))
        // The two spinners are added to the llUserTypes and llEductionCollege containers only
        // after the look-up lists arrive, so the test waits for exactly one child in each before
        // casting.
        Screens.waitFor { detail.findViewById<ViewGroup>(R.id.llUserTypes).childCount == 1 && detail.findViewById<ViewGroup>(R.id.llEductionCollege).childCount == 1 }
        val type = detail.findViewById<ViewGroup>(R.id.llUserTypes).getChildAt(0) as Spinner
        val college = detail.findViewById<ViewGroup>(R.id.llEductionCollege).getChildAt(0) as Spinner
        assertEquals("Education College Student Teachers", type.selectedItem)
        assertEquals("Mandalay Education College", college.selectedItem)
        type.setSelection(1) // Education College Teaching Staff
        college.setSelection(3) // Sagaing Education College
        detail.findViewById<View>(R.id.btnEdit).performClick()
        Screens.waitFor { detail.isFinishing }
        val user = user(6)
        // Saving stores the chosen type's code and the college's name, and the server also derives
        // the separate type field, which becomes teacher_educator for teaching staff.
        assertEquals("education_college_teaching_staff", user.getString("user_type"))
        assertEquals("Sagaing Education College", user.getString("ec_college_name"))
        assertEquals("teacher_educator", user.getString("type"))

        // the list reloads from the server
        back(users, detail)
        Screens.waitFor { rows(users).size == 1 }
    }

    @Test
    fun teacherEducatorViewsUsersOfTheirCollegeAndOpensOne() {
        Screens.startServer()
        LibraryServer.reset()
        // A teacher educator gets view-user and approval entries but not manage-user, which is the
        // reverse of admin and manager on the user side.
        val profile = profile(Screens.loginAs("teacher", "teacher123"))
        assertTrue(shown(profile, R.id.btnViewUser) && shown(profile, R.id.btnApprovalRequest) && !shown(profile, R.id.btnManageUser))
        profile.findViewById<View>(R.id.btnViewUser).performClick()
        val users = Screens.next(profile, ViewUserActivity::class.java).get()
        Screens.waitFor { rows(users).isNotEmpty() }
        // The first text of each row is the display line, and the teacher sees only one student,
        // from their own college.
        assertEquals(listOf("Ma Hnin Wai (@student)"), rows(users).map { Screens.texts(it)[0] })
        users.findViewById<EditText>(R.id.etSearch).setText("nobody")
        users.findViewById<View>(R.id.tvSearch).performClick()
        // A search with no match shows a dialog and leaves the list empty.
        Screens.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertTrue(rows(users).isEmpty())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The dialog is dismissed and Screens.later runs before the next search, so a later
        // getLatestDialog check does not see this dialog.
        Screens.later()
        users.findViewById<EditText>(R.id.etSearch).setText("hnin")
        users.findViewById<View>(R.id.tvSearch).performClick()
        Screens.waitFor { rows(users).size == 1 }
        rows(users)[0].performClick()
        val detail = Screens.next(users, ViewUserDetailActivity::class.java).get()
        val shown = Screens.texts(detail.window.decorView)
        assertTrue(shown.toString(), shown.containsAll(listOf("Ma Hnin Wai (@student)", "Current Status is Approved", "student@elibrary.test", "Yangon Education College", "Year 1")))
    }

    @Test
    fun teacherEducatorSeesOnlyOwnRequestsAndCannotActOnThem() {
        Screens.startServer()
        LibraryServer.reset()
        val profile = profile(Screens.loginAs("teacher", "teacher123"))
        // A teacher educator also gets the upload entry, which the student test below asserts is
        // hidden.
        assertTrue(shown(profile, R.id.btnUploadResource))
        profile.findViewById<View>(R.id.btnApprovalRequest).performClick()
        val list = Screens.next(profile, ManageResourceActivity::class.java).get()
        // The teacher sees only their own two requests, and no row shows the ivAction button that
        // admins use to approve or reject.
        Screens.waitFor { rows(list).size == 2 }
        assertEquals(listOf("Pending: Songs for English", "Teaching Reading in the Early Grades"), rows(list).map { Screens.texts(it)[0] })
        assertTrue(rows(list).none { it.findViewById<View>(R.id.ivAction).visibility == View.VISIBLE })
        rows(list)[0].findViewById<View>(R.id.ivDetail).performClick()
        val detail = Screens.next(list, ApprovalDetailActivity::class.java).get()
        Screens.waitFor { Screens.texts(detail.window.decorView).contains("Pending") }
        val menu = detail.findViewById<Toolbar>(R.id.toolbar).menu
        // The detail screen offers neither the setting action nor the edit action to this role.
        assertFalse(menu.findItem(R.id.action_setting).isVisible || menu.findItem(R.id.action_edit).isVisible)
    }

    @Test
    fun studentTeacherSeesNoManagementEntries() {
        Screens.startServer()
        LibraryServer.reset()
        val student = profile(Screens.loginAs("student", "student123"))
        // A student teacher gets none of the four entries.
        assertFalse(shown(student, R.id.btnApprovalRequest) || shown(student, R.id.btnManageUser) || shown(student, R.id.btnViewUser) || shown(student, R.id.btnUploadResource))
    }

    @Test
    fun aFailedLaterPageLeavesNoLoadingRowAndIsAskedForAgain() {
        Screens.startServer()
        LibraryServer.reset()
        seedPages()
        val profile = profile(Screens.loginAs("admin", "admin123"))
        profile.findViewById<View>(R.id.btnApprovalRequest).performClick()
        val list = Screens.next(profile, ManageResourceActivity::class.java).get()
        profile.findViewById<View>(R.id.btnManageUser).performClick()
        val users = Screens.next(profile, MangeUserActivity::class.java).get()
        // Both lists hold the first page of 10 rows before the server stops, so only the later
        // page can fail.
        Screens.waitFor { rows(list).size == 10 && rows(users).size == 10 }
        LibraryServer.stop()
        // Each page is read through a lambda, so its value is taken after the failure rather than
        // when the list is built.
        listOf(list to { list.page }, users to { users.page }).forEach { (screen, page) ->
            Screens.settleAndScrollToEnd(screen)
            Screens.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The adapter count, not just the laid-out rows, stays at 10, so no placeholder item
            // is left behind; page stays 1, so the next scroll asks for page 2 again.
            assertEquals(10, screen.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
            assertEquals(1, page())
        }
        Screens.startServer()
    }

    @Test
    fun aNewFilterOrSearchDropsTheLaterPageStillLoading() {
        Screens.startServer()
        LibraryServer.reset()
        seedPages()
        val profile = profile(Screens.loginAs("admin", "admin123"))
        profile.findViewById<View>(R.id.btnApprovalRequest).performClick()
        val list = Screens.next(profile, ManageResourceActivity::class.java).get()
        Screens.waitFor { rows(list).size == 10 }
        Screens.settleAndScrollToEnd(list) // page 2 is asked for; the approved filter is set before it answers
        list.findViewById<View>(R.id.fab).performClick()
        ShadowDialog.getLatestDialog().window!!.decorView.spinner()!!.setSelection(2)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnPositive).performClick()
        // Two approved requests match the filter; the page-2 answer that arrives after the filter
        // must not be appended to them.
        Screens.waitFor { rows(list).size == 2 }
        // Screens.settle lets the late page-2 response arrive before the adapter count is checked,
        // so a stale append would show up as a count above 2.
        Screens.settle()
        assertEquals(2, list.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        assertTrue(rows(list).all { Screens.texts(it).contains("Approved") })

        profile.findViewById<View>(R.id.btnManageUser).performClick()
        val users = Screens.next(profile, MangeUserActivity::class.java).get()
        Screens.waitFor { rows(users).size == 10 }
        // As with the filter above, the scroll asks for page 2, and the search is issued before
        // that page answers.
        Screens.settleAndScrollToEnd(users)
        users.findViewById<EditText>(R.id.etSearch).setText("Zaw")
        users.findViewById<View>(R.id.tvSearch).performClick()
        Screens.waitFor { rows(users).size == 1 }
        Screens.settle()
        // Only the search result remains in the adapter, without any rows from the stale second
        // page.
        assertEquals(1, users.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        assertEquals("Mg Zaw Lin (@student2)", Screens.texts(rows(users)[0])[0])
    }

    @Test
    fun aFailedApprovalActionIsShown() {
        Screens.startServer()
        LibraryServer.reset()
        val profile = profile(Screens.loginAs("admin", "admin123"))
        profile.findViewById<View>(R.id.btnApprovalRequest).performClick()
        val list = Screens.next(profile, ManageResourceActivity::class.java).get()
        Screens.waitFor { rows(list).size == 3 }
        row(list, "Pending: Songs for English").findViewById<View>(R.id.ivAction).performClick()
        LibraryServer.stop()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.waitFor {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && Screens.texts(it.window!!.decorView).contains("Error") } == true
        }
        Screens.startServer()
    }

    /**
     * A seeded member has no user type or college, so saving must leave both unset; when the
     * look-up lists fail, saving shows an error instead of finishing.
     */
    @Test
    fun editingAUserKeepsAnUnsetTypeAndCollegeAndSurvivesListsThatFailed() {
        Screens.startServer()
        LibraryServer.reset()
        seedPages()
        val profile = profile(Screens.loginAs("admin", "admin123"))
        profile.findViewById<View>(R.id.btnManageUser).performClick()
        val users = Screens.next(profile, MangeUserActivity::class.java).get()
        Screens.waitFor { rows(users).size == 10 }
        users.findViewById<EditText>(R.id.etSearch).setText("member1")
        users.findViewById<View>(R.id.tvSearch).performClick()
        Screens.waitFor { rows(users).size == 1 }
        Screens.click(rows(users)[0], "Member 1 (@member1)")
        val detail = Screens.next(users, UserDetailActivity::class.java).get()
        detail.onOptionsItemSelected(RoboMenuItem(R.id.action_edit))
        // The spinners load only once the look-up lists arrive, as in the admin edit test above.
        Screens.waitFor { detail.findViewById<ViewGroup>(R.id.llUserTypes).childCount == 1 && detail.findViewById<ViewGroup>(R.id.llEductionCollege).childCount == 1 }
        // no type or college is set: the prompts stay selected and nothing is sent for them
        assertEquals(0, (detail.findViewById<ViewGroup>(R.id.llUserTypes).getChildAt(0) as Spinner).selectedItemPosition)
        assertEquals(0, (detail.findViewById<ViewGroup>(R.id.llEductionCollege).getChildAt(0) as Spinner).selectedItemPosition)
        detail.findViewById<View>(R.id.btnEdit).performClick()
        Screens.waitFor { detail.isFinishing }
        // The test treats member1 as user 7, the first account registered after the six seeded
        // users; both fields stay null after the save.
        assertTrue(user(7).isNull("user_type") && user(7).isNull("ec_college"))

        // the look-up lists fail: saving sends nothing chosen and shows the failure
        back(users, detail)
        Screens.waitFor { rows(users).size == 1 }
        Screens.click(rows(users)[0], "Member 1 (@member1)")
        val again = Screens.next(users, UserDetailActivity::class.java).get()
        // The server is stopped after the detail screen opens but before edit, so the look-up list
        // requests are the calls that fail.
        LibraryServer.stop()
        again.onOptionsItemSelected(RoboMenuItem(R.id.action_edit))
        Screens.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.later()
        again.findViewById<View>(R.id.btnEdit).performClick()
        Screens.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        // With the look-up lists failed, saving shows a dialog and keeps the screen open rather
        // than finishing.
        assertFalse(again.isFinishing)
        Screens.startServer()
    }

    @Test
    fun teacherEducatorsUserListDropsAStaleOrFailedLaterPage() {
        Screens.startServer()
        LibraryServer.reset()
        (1..10).forEach {
            Screens.call("POST", "api/register", null, "name" to "Student $it", "username" to "pupil$it", "email" to "pupil$it@elibrary.test",
                "mobile_no" to "0960000000$it", "password" to "secret1", "password_confirmation" to "secret1",
                "notification_channel" to "email", "user_type" to "education_college_student_teachers", "ec_college" to "1")
        }
        val profile = profile(Screens.loginAs("teacher", "teacher123"))
        profile.findViewById<View>(R.id.btnViewUser).performClick()
        val users = Screens.next(profile, ViewUserActivity::class.java).get()
        Screens.waitFor { rows(users).size == 10 }
        Screens.settleAndScrollToEnd(users) // page 2 is asked for; a search is made before it answers
        users.findViewById<EditText>(R.id.etSearch).setText("hnin")
        users.findViewById<View>(R.id.tvSearch).performClick()
        Screens.waitFor { rows(users).size == 1 }
        Screens.settle()
        // The stale page-2 answer is dropped after settling, leaving only the search result.
        assertEquals(listOf("Ma Hnin Wai (@student)"), rows(users).map { Screens.texts(it)[0] })
        assertEquals(1, users.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)

        users.findViewById<EditText>(R.id.etSearch).setText("")
        // Screens.tap is used here rather than performClick, and an empty search term brings back
        // the unfiltered first page.
        Screens.tap(users.findViewById(R.id.tvSearch))
        Screens.waitFor { rows(users).size == 10 }
        LibraryServer.stop()
        Screens.settleAndScrollToEnd(users)
        Screens.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        // After the failed later page, the adapter still holds exactly 10 items and page stays at
        // 1.
        assertEquals(10, users.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        assertEquals(1, users.page)
        Screens.startServer()
    }
}

/** Twelve more approval requests and five new members, so both admin lists have a second page. */
private fun seedPages() {
    // The admin token is fetched once and used for all twelve approval requests, on resources 3
    // through 14; members are registered without a user type or college, which the unset-edit test
    // relies on.
    val token = Screens.token("admin", "admin123")
    (3..14).forEach { Screens.call("POST", "api/resources/$it/approval", token, "description" to "Please review $it.") }
    (1..5).forEach {
        Screens.call("POST", "api/register", null, "name" to "Member $it", "username" to "member$it", "email" to "member$it@elibrary.test",
            "mobile_no" to "0950000000$it", "password" to "secret1", "password_confirmation" to "secret1", "notification_channel" to "email")
    }
}

/** Opens the profile from the drawer's profile entry once the signed-in user's profile has arrived. */
private fun profile(main: MainActivity): ProfileActivity {
    // The drawer header's name fills in only after the signed-in profile loads, so its text shows
    // the session is ready before the drawer is used.
    val header = main.findViewById<com.google.android.material.navigation.NavigationView>(R.id.nav_view).getHeaderView(0)
    Screens.waitFor { header.findViewById<TextView>(R.id.tvName).text.isNotEmpty() }
    val drawer = main.findViewById<View>(R.id.llNavigationView)
    // The profile entry is matched by its string resource text, so the click depends on that entry
    // being present in the drawer.
    Screens.waitFor { Screens.texts(drawer).contains(main.getString(R.string.home_nav_profile)) }
    Screens.click(drawer, main.getString(R.string.home_nav_profile))
    return Screens.next(main, ProfileActivity::class.java).get()
}


/** Hands [child]'s result back to [parent], as Android does when the child finishes. */
private fun back(parent: Activity, child: Activity) {
    // Only a finished child has a final result, so handing one back earlier would deliver an
    // incomplete result.
    assertTrue(child.isFinishing)
    // Robolectric does not pass results between activities by itself; receiveResult uses the
    // child's own intent as the request, which matches how the parent started it.
    shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
}

/**
 * Checks only this view's own visibility flag, unlike View.isShown, which also depends on every
 * ancestor being visible.
 */
private fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

private fun rows(activity: Activity): List<View> {
    val rv = activity.findViewById<RecyclerView>(R.id.recyclerView)
    // RecyclerView children are only the views currently laid out, so this counts rows on screen;
    // children without an R.id.tv1 view are skipped, which is why tests also compare the adapter's
    // item count.
    return (0 until rv.childCount).map { rv.getChildAt(it) }.filter { it.findViewById<View>(R.id.tv1) != null }
}

/**
 * Throws NoSuchElementException when no laid-out row contains the title.
 */
private fun row(activity: Activity, title: String) = rows(activity).first { Screens.texts(it).contains(title) }

/**
 * Depth-first search that returns this view if it is a Spinner, otherwise the first Spinner among
 * its descendants in child order, or null if there is none.
 */
private fun View.spinner(): Spinner? = this as? Spinner
    ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { g.getChildAt(it).spinner() }.firstOrNull() }

/**
 * Reads the approval with the given user's own token, so the check runs under that role's access.
 */
private fun approvalStatus(id: Int, username: String, password: String) =
    Screens.call("GET", "api/approvals/$id", Screens.token(username, password)).getJSONObject("data").getInt("approval_status")

private fun user(id: Int): JSONObject {
    // Only page 1 of the user list is searched, so the id must fall within the first page or
    // first() throws.
    val page = Screens.call("GET", "api/users?page=1", Screens.token("admin", "admin123")).getJSONArray("data")
    return (0 until page.length()).map { page.getJSONObject(it) }.first { it.getInt("id") == id }
}

/**
 * The test treats approved values 0, 1 and 2 as Pending, Approved and Blocked, as traced in the
 * status-button test.
 */
private fun userApproved(id: Int) = user(id).getInt("approved")
