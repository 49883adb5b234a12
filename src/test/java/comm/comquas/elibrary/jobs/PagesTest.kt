package comm.comquas.elibrary.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.chip.Chip
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.orhanobut.hawk.Hawk
import comm.comquas.elibrary.R
import comm.comquas.elibrary.Screens
import comm.comquas.elibrary.act.DetailActivity
import comm.comquas.elibrary.act.MainActivity
import comm.comquas.elibrary.act.NewAndAnnouncementDetail
import comm.comquas.elibrary.act.WebViewUrlActivity
import comm.comquas.elibrary.act.othergroup.AboutUsActivity
import comm.comquas.elibrary.act.othergroup.ContactUsActivity
import comm.comquas.elibrary.act.othergroup.DisclaimerActivity
import comm.comquas.elibrary.act.othergroup.FAQActivity
import comm.comquas.elibrary.act.profile.ApprovalDetailActivity
import comm.comquas.elibrary.act.profile.ArticleAddActivity
import comm.comquas.elibrary.act.profile.ArticleListActivity
import comm.comquas.elibrary.act.profile.ProfileActivity
import comm.comquas.elibrary.act.profile.ProfileEditActivity
import comm.comquas.elibrary.frag.FAQFragment
import comm.comquas.elibrary.frag.NewsAndAnnouncementMoreFragment
import comm.comquas.elibrary.model.LoginModel
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import stubs.server.LibraryServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Profile, edit profile, news, notifications, FAQ, about us, disclaimer, contact us and the web page, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PagesTest {

    /**
     * Logs in with the teacher account and checks the profile header, which of five action buttons
     * are visible, and both resource lists. The Boolean list is compared in button order: approval
     * request, upload, manage user, view user, manage article.
     */
    @Test
    fun profileShowsTheServersDetailsAndTheEntriesTheFlagsAllow() {
        // Every server-backed test begins with this pair, and the counts asserted below assume the
        // reset data.
        Screens.startServer(); LibraryServer.reset()
        val profile = openProfile(Screens.loginAs("teacher", "teacher123"), "Daw Thida")
        // A lambda, so the map below can pass each id in turn and get one Boolean per button.
        val shown = { id: Int -> profile.findViewById<View>(id).visibility == View.VISIBLE }
        // Waits until both section titles are visible before reading anything else off the screen.
        Screens.waitFor { shown(R.id.tvFavouriteResource) && shown(R.id.tvUploadedResource) }
        assertEquals("Daw Thida", textOf(profile, R.id.tvProfileTitle1))
        // The second title holds several labelled lines, so each one is checked with contains
        // rather than an exact match.
        assertTrue(textOf(profile, R.id.tvProfileTitle2).contains("Type: Teacher Educator"))
        assertTrue(textOf(profile, R.id.tvProfileTitle2).contains("Education College: Yangon Education College"))
        assertEquals(listOf(true, true, false, true, false),
            listOf(R.id.btnApprovalRequest, R.id.btnUploadResource, R.id.btnManageUser, R.id.btnViewUser, R.id.btnManageArticle).map(shown))
        // The adapter count is read directly, so rows that are not laid out still count toward the
        // ten.
        assertEquals(10, profile.findViewById<RecyclerView>(R.id.rvUpload).adapter!!.itemCount)
        // The favourites list is polled on its own, since it can fill after the uploads.
        Screens.waitFor { Screens.texts(profile.findViewById(R.id.rvFavourite)).contains("Classroom English Phrases") }
    }

    /**
     * The admin changes name, user type, college, a subject chip, a notification channel and the
     * photo, then saves. The test checks the profile screen, the server's api/me record and a
     * reopened edit screen. The subject chips only come into play after the type changes, so the
     * chip group is awaited before it is clicked.
     */
    @Test
    fun editProfileSavesFieldsTypeCollegeSubjectsChannelsAndAPickedPhoto() {
        Screens.startServer(); LibraryServer.reset()
        val profile = openProfile(Screens.loginAs("admin", "admin123"), "Daw Aye Aye")
        val edit = openEdit(profile)
        edit.findViewById<EditText>(R.id.etName).setText("Daw Aye Aye Mar")
        spinnerIn(edit, R.id.llUserTypes).setSelection(1) // Education College Teaching Staff: subjects appear
        Screens.waitFor { edit.findViewById<ViewGroup>(R.id.cgSubject).childCount > 0 }
        Screens.click(edit.findViewById(R.id.cgSubject), "Mathematics")
        spinnerIn(edit, R.id.llEductionCollege).setSelection(2)
        Screens.click(edit.findViewById(R.id.llNotificationChannel), "SMS")
        edit.findViewById<View>(R.id.llPhoto).performClick()
        // The positive button of the photo dialog starts a gallery pick; the negative one, used in
        // the next test, starts the camera.
        press(AlertDialog.BUTTON_POSITIVE) // pick
        // The picker is not run. Its started intent is taken off the shadow and answered by hand
        // with a file Uri to a fresh PNG in the cache dir.
        val pick = shadowOf(edit).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png(edit.cacheDir, "me.png"))))
        // On this screen btnSignIn is the save button, and the screen is expected to finish once
        // the server accepts the change.
        edit.findViewById<View>(R.id.btnSignIn).performClick()
        Screens.waitFor { edit.isFinishing }

        // Passes the edit screen's result code and intent to the profile by hand. The header
        // checks below rely on that result reaching the profile.
        shadowOf(profile).receiveResult(edit.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        assertEquals("Daw Aye Aye Mar", textOf(profile, R.id.tvProfileTitle1))
        assertTrue(textOf(profile, R.id.tvProfileTitle2).contains("Education College: Mandalay Education College"))
        Screens.waitFor { picassoShown(profile.findViewById(R.id.ivProfile)) }
        // Checks what the server stored, not only what the screen shows. The type comes back as a
        // snake_case key, and the channels come back as a comma list: email was already set and
        // sms was added.
        val me = api("GET", "api/me", token()).getAsJsonObject("data")
        assertEquals("education_college_teaching_staff", me["user_type"].asString)
        assertEquals("Mathematics", me.getAsJsonArray("subjects")[0].asJsonObject["title"].asString)
        assertEquals("email,sms", me["notification_channel"].asString)
        // A fresh edit screen must restore every choice: spinner positions 1 and 2, and both
        // checked chips.
        val again = openEdit(profile)
        assertEquals(1, spinnerIn(again, R.id.llUserTypes).selectedItemPosition)
        assertEquals(2, spinnerIn(again, R.id.llEductionCollege).selectedItemPosition)
        // The subject chips load later, so the lookup is retried. runCatching turns the single()
        // failure, while no matching chip exists yet, into false.
        Screens.waitFor { runCatching { chip(again, R.id.cgSubject, "Mathematics").isChecked }.getOrDefault(false) }
        assertTrue(chip(again, R.id.llNotificationChannel, "SMS").isChecked)
    }

    /**
     * As the student, the subscription switch is shown and turned on, and a camera photo is taken.
     * A duplicate username brings the server's message in a dialog while the screen stays open.
     * The corrected save then finishes, and the profile photo must be smaller than the 1600×1200
     * picture written for the camera.
     */
    @Test
    fun editProfileShowsA422AndSavesATakenPhotoAndTheSubscription() {
        Screens.startServer(); LibraryServer.reset()
        val profile = openProfile(Screens.loginAs("student", "student123"), "Ma Hnin Wai")
        val edit = openEdit(profile)
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.llSubscribeNotification).visibility)
        edit.findViewById<SwitchCompat>(R.id.switchSubscribeToNewResource).isChecked = true
        // Registers a fake camera activity, so the package manager resolves an activity for the
        // capture intent.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Camera" } }
        shadowOf(edit.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        edit.findViewById<View>(R.id.llPhoto).performClick()
        press(AlertDialog.BUTTON_NEGATIVE) // take
        val take = shadowOf(edit).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.action)
        // The capture's target is expected to be the only file in the app's external pictures
        // folder; single() fails on zero files or on several.
        val shot = edit.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single()
        png(shot.parentFile!!, shot.name, 1600, 1200) // the camera writes its picture
        // RESULT_OK comes with no data intent, so the picture is known only through the file
        // written above.
        shadowOf(edit).receiveResult(take.intent, Activity.RESULT_OK, null)

        // "teacher" already belongs to another account, so the server refuses this name.
        edit.findViewById<EditText>(R.id.etUserName).setText("teacher")
        edit.findViewById<View>(R.id.btnSignIn).performClick()
        // Both the type and isShowing are checked, so a dialog that was already dismissed does not
        // satisfy the wait.
        Screens.waitFor { ShadowDialog.getLatestDialog() is AlertDialog && ShadowDialog.getLatestDialog().isShowing }
        assertTrue(dialogTexts().any { it.contains("The username has already been taken.") })
        assertFalse(edit.isFinishing)
        press(AlertDialog.BUTTON_POSITIVE)

        edit.findViewById<EditText>(R.id.etUserName).setText("student")
        // Moves the clock past the click guard, so the second tap on save is not ignored.
        later()
        edit.findViewById<View>(R.id.btnSignIn).performClick()
        Screens.waitFor { edit.isFinishing }
        shadowOf(profile).receiveResult(edit.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        Screens.waitFor { picassoShown(profile.findViewById(R.id.ivProfile)) }
        val photo = (profile.findViewById<ImageView>(R.id.ivProfile).drawable as BitmapDrawable).bitmap
        assertTrue(photo.width < 1600 && photo.height < 1200) // compressed (Compressor samples it down)
        // The switch is read from a newly opened edit screen, so its state must have come back
        // from the server.
        assertTrue(openEdit(profile).findViewById<SwitchCompat>(R.id.switchSubscribeToNewResource).isChecked)
    }

    /**
     * Covers the admin's article list: filtering by category, adding an article with an image from
     * external storage, and opening it. It then edits the article from the detail menu and finds
     * the new title in the home's news fragment.
     */
    @Test
    fun newsListByCategoryAddAndEditFromTheDetailMenu() {
        Screens.startServer(); LibraryServer.reset()
        val main = Screens.loginAs("admin", "admin123")
        val profile = openProfile(main, "Daw Aye Aye")
        profile.findViewById<View>(R.id.btnManageArticle).performClick()
        val list = Screens.next(profile, ArticleListActivity::class.java).get()
        Screens.waitFor { Screens.texts(list.findViewById(R.id.recyclerView)).contains("Mobile app update") }
        Screens.waitFor { list.findViewById<ViewGroup>(R.id.llCategory).childCount > 0 }
        spinnerIn(list, R.id.llCategory).setSelection(3) // Events
        // The search tap is what queries the list again; afterwards only Events rows are expected.
        list.findViewById<View>(R.id.tvSearch).performClick()
        Screens.waitFor { Screens.texts(list.findViewById(R.id.recyclerView)).contains("Updated licences") }
        assertFalse(Screens.texts(list.findViewById(R.id.recyclerView)).contains("Mobile app update"))

        list.onOptionsItemSelected(RoboMenuItem(R.id.new_article))
        val add = Screens.next(list, ArticleAddActivity::class.java).get()
        add.findViewById<EditText>(R.id.etTitle).setText("Open day at Sagaing")
        spinnerIn(add, R.id.llCategory).setSelection(3)
        add.findViewById<EditText>(R.id.etBody).setText("Visitors are welcome on Saturday.")
        // The image chooser's list is expected to show this file. The PNG is written to external
        // storage, and both storage permissions are granted before the chooser opens.
        png(Environment.getExternalStorageDirectory(), "open-day.png")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        add.findViewById<View>(R.id.cvImage).performClick()
        pickItem("open-day.png")
        assertEquals("open-day.png", textOf(add, R.id.tvImage))
        add.findViewById<View>(R.id.rbYes).performClick()
        add.findViewById<View>(R.id.btnSave).performClick()
        Screens.waitFor { add.isFinishing }
        // After the add, the list still shows Events, so both the new article and the earlier
        // Events row must appear.
        shadowOf(list).receiveResult(add.intent, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        Screens.waitFor { Screens.texts(list.findViewById(R.id.recyclerView)).contains("Open day at Sagaing") }
        assertTrue(Screens.texts(list.findViewById(R.id.recyclerView)).contains("Updated licences"))

        Screens.click(list.findViewById(R.id.recyclerView), "Open day at Sagaing")
        val detail = Screens.next(list, NewAndAnnouncementDetail::class.java).get()
        val toolbar = detail.findViewById<Toolbar>(R.id.toolbar)
        Screens.waitFor { toolbar.title == "Open day at Sagaing" }
        // The date line ends with the category name, which confirms that position 3 is Events.
        assertTrue(textOf(detail, R.id.tvDate).endsWith("in Events"))
        detail.onOptionsItemSelected(RoboMenuItem(R.id.action_edit))
        val edit = Screens.next(detail, ArticleAddActivity::class.java).get()
        assertEquals("Visitors are welcome on Saturday.", edit.findViewById<EditText>(R.id.etBody).text.toString())
        edit.findViewById<EditText>(R.id.etTitle).setText("Open day at Sagaing College")
        edit.findViewById<View>(R.id.btnSave).performClick()
        Screens.waitFor { edit.isFinishing }
        // The detail screen receives the edit's result, and its toolbar title must follow the
        // change.
        shadowOf(detail).receiveResult(edit.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        Screens.waitFor { toolbar.title == "Open day at Sagaing College" }
        // The drawer tap follows the save taps closely, so the clock is moved on to get past the
        // click guard.
        later()
        Screens.click(main.findViewById(R.id.llNavigationView), main.getString(R.string.home_nav_news_ann))
        // The home's news fragment must show the edited title, not the one first saved.
        Screens.waitFor { Screens.texts(fragList(main, "NewsAndAnnouncementMoreFragment")).contains("Open day at Sagaing College") }
    }

    /**
     * As the student: a news notification opens the news detail with id 1, and a resource
     * notification opens the resource detail with id 4. Afterwards every notification has read_at
     * set on the server. Deleting one removes it from both the list and the server.
     */
    @Test
    fun notificationsOpenTheirTargetsAreMarkedReadAndDeleted() {
        Screens.startServer(); LibraryServer.reset()
        val main = Screens.loginAs("student", "student123")
        shadowOf(main).clickMenuItem(R.id.action_notification)
        // A lambda, so every use looks the list up again through fragList.
        val rows = { fragList(main, "NotificationListFragment") }
        Screens.waitFor { Screens.texts(rows()).containsAll(listOf("New resources for Year 1", "Simple Machines Around Us")) }
        Screens.click(rows(), "New resources for Year 1")
        val news = shadowOf(main).nextStartedActivity
        assertEquals(NewAndAnnouncementDetail::class.java.name, news.component!!.className)
        assertEquals(1, news.getIntExtra("id", 0))
        Screens.click(rows(), "Simple Machines Around Us")
        val resource = shadowOf(main).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, resource.component!!.className)
        assertEquals(4, resource.getIntExtra("id", 0))
        // `?.isJsonNull == false` fails both when read_at is missing and when it is JSON null.
        Screens.waitFor { notices(token()).all { it.asJsonObject["read_at"]?.isJsonNull == false } }

        rowOf(rows(), "Simple Machines Around Us").findViewById<View>(R.id.ivDelete).performClick()
        Screens.waitFor { Screens.texts(rows()).let { !it.contains("Simple Machines Around Us") && it.contains("New resources for Year 1") } }
        // After the delete, only n4 is left on the server.
        assertEquals(listOf("n4"), notices(token()).map { it.asJsonObject["id"].asString })
    }

    /**
     * Eleven approval requests from the teacher, plus the seeded one, give the manager 12
     * notifications. The first page shows 10, and reaching the end brings in the other 2. The
     * oldest row, at position 11, opens the approval detail with id 1.
     */
    @Test
    fun notificationsLoadTheirNextPageAndOpenAnApprovalRequest() {
        Screens.startServer(); LibraryServer.reset()
        val teacher = login("teacher", "teacher123")
        // login() and api() go straight to the server, bypassing the app, so these requests come
        // from another user's session.
        repeat(11) { api("POST", "api/resources/27/approval", teacher, """{"description":"Round ${it + 1}"}""") }
        val main = Screens.loginAs("manager", "manager123")
        waitForMe(main, "U Kyaw Kyaw")
        val drawer = main.findViewById<View>(R.id.llNavigationView)
        val label = main.getString(R.string.home_nav_notification)
        Screens.waitFor { Screens.texts(drawer).contains(label) }
        Screens.click(drawer, label)
        val rows = { fragList(main, "NotificationListFragment") }
        // Null-safe, because the adapter may not be set yet when the fragment first appears.
        Screens.waitFor { (rows().adapter?.itemCount ?: 0) >= 10 }
        // Bringing the last loaded row into view is expected to ask for page 2.
        rows().scrollToPosition(rows().adapter!!.itemCount - 1)
        Screens.waitFor { rows().adapter!!.itemCount == 12 }
        rows().scrollToPosition(11)
        // A holder for position 11 exists only once that row has been laid out after the scroll.
        Screens.waitFor { rows().findViewHolderForAdapterPosition(11) != null }
        rows().findViewHolderForAdapterPosition(11)!!.itemView.performClick() // the seed's request, the oldest
        val approval = shadowOf(main).nextStartedActivity
        assertEquals(ApprovalDetailActivity::class.java.name, approval.component!!.className)
        assertEquals(1, approval.getIntExtra("id", 0))
    }

    /**
     * As a guest, each of the four FAQ tabs must list its questions. The first tab holds all 8
     * questions (3 + 2 + 3 from the other tabs), and each other tab holds its own. Tapping a
     * question shows its answer.
     */
    @Test
    fun faqTabsShowTheServersQuestionsEachOpeningItsAnswer() {
        val main = Screens.guest()
        val faq = fromDrawer(main, R.string.home_nav_faq, FAQActivity::class.java)
        val pager = faq.findViewById<ViewPager>(R.id.viewPager)
        val tabs = faq.findViewById<TabLayout>(R.id.tabLayout)
        val expected = listOf(
            listOf("What is the E-Library?", "Who can use it?", "Is it free?"),
            listOf("What is the E-Library?", "Who can use it?", "Is it free?"),
            listOf("How do I find resources for my year?", "Can I review a resource?"),
            listOf("How do I upload a resource?", "Why is my upload not shown?", "How do I download?")
        )
        expected.forEachIndexed { i, questions ->
            tabs.getTabAt(i)!!.select()
            // Asks the pager adapter for the fragment at position i; the lambda repeats this
            // lookup on every poll.
            val page = { (pager.adapter!!.instantiateItem(pager, i) as FAQFragment).requireView().findViewById<RecyclerView>(R.id.recyclerView) }
            Screens.waitFor { page().adapter != null && Screens.texts(page()).containsAll(questions) }
            // Worked: tab 0 expects 8 rows, tab 2 expects 2 and tab 3 expects 3.
            assertEquals(if (i == 0) 8 else questions.size, page().adapter!!.itemCount)
        }
        // Position 3 is the last tab, the one holding the upload question.
        val eLibrary = (pager.adapter!!.instantiateItem(pager, 3) as FAQFragment).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        Screens.click(eLibrary, "Why is my upload not shown?")
        Screens.waitFor { Screens.texts(eLibrary).contains("It is shown after a manager approves it.") }
        // No assertion follows; the tap only has to run without throwing.
        Screens.click(eLibrary, "It is shown after a manager approves it.") // an answer's tap does nothing
    }

    /**
     * Both screens must show the server's title, the body text and an image that Picasso has
     * loaded.
     */
    @Test
    fun aboutUsAndDisclaimerShowTheServersTextAndImage() {
        val main = Screens.guest()
        val about = fromDrawer(main, R.string.home_nav_about_us, AboutUsActivity::class.java)
        Screens.waitFor { textOf(about, R.id.tvTitle) == "About Us" && picassoShown(about.findViewById(R.id.ivImage)) }
        // Compared after trim, so whitespace around the body text is ignored.
        assertEquals("The E-Library collects resources for teacher education in Myanmar.", textOf(about, R.id.tvBody).trim())
        val disclaimer = fromDrawer(main, R.string.home_nav_disclaimer, DisclaimerActivity::class.java)
        Screens.waitFor { textOf(disclaimer, R.id.tvTitle) == "Disclaimer" && picassoShown(disclaimer.findViewById(R.id.ivImage)) }
        assertEquals("Resources are shared by their authors under the licence shown on each one.", textOf(disclaimer, R.id.tvBody).trim())
    }

    /**
     * Covers the contact form. The map fragment must be present and the region spinner must have
     * 11 entries. Sending checks the name first and the region after it, and a successful send
     * clears the form after the thank-you dialog.
     */
    @Test
    fun contactUsShowsTheServersDetailsAndSendsItsCheckedForm() {
        val main = Screens.guest()
        val contact = fromDrawer(main, R.string.home_nav_contact_us, ContactUsActivity::class.java)
        assertTrue(contact.supportFragmentManager.findFragmentById(R.id.map) != null)
        Screens.waitFor { textOf(contact, R.id.tvTitle) == "Contact Us" && contact.findViewById<ViewGroup>(R.id.llRegion).childCount > 0 }
        assertTrue(textOf(contact, R.id.tvBody).contains("Write to us with the form below"))
        val region = spinnerIn(contact, R.id.llRegion)
        // Eleven entries, with the first region name at position 1.
        assertEquals(11, region.adapter.count)
        assertEquals("Yangon Region", region.adapter.getItem(1).toString())

        val send = contact.findViewById<View>(R.id.btnSend)
        send.performClick()
        // The expected error is built from the form's own label with the " *" suffix removed, so
        // the check follows any change to the label.
        assertEquals(contact.getString(R.string.is_required_formatted, textOf(contact, R.id.tvName).replace(" *", "")),
            contact.findViewById<EditText>(R.id.etName).error?.toString())
        mapOf(R.id.etName to "Ko Min", R.id.etEmail to "min@example.org", R.id.etPhoneNumber to "09450000000",
            R.id.etOrg to "Yangon Education College", R.id.etSubject to "Opening hours", R.id.etMessage to "When is the library open?")
            .forEach { (id, text) -> contact.findViewById<EditText>(id).setText(text) }
        send.performClick()
        // With every text field filled but the region left at position 0, the spinner's selected
        // view gets an empty error string and no dialog appears.
        assertEquals("", (region.selectedView as TextView).error?.toString())
        assertEquals(null, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it is AlertDialog })
        // Picks another region and lets the selection settle before sending again.
        region.setSelection(2)
        Screens.settle(100)
        send.performClick()
        Screens.waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        assertTrue(dialogTexts().contains("Thank you. We have received your message."))
        press(AlertDialog.BUTTON_POSITIVE)
        // Pressing OK on the thank-you dialog empties the form, and the name field stands for the
        // rest.
        assertEquals("", contact.findViewById<EditText>(R.id.etName).text.toString())
    }

    /**
     * Built straight from an intent carrying the url extra. The WebView shadow records the last
     * url it was asked to load, and that url must be the exact one given.
     */
    @Test
    fun webPageScreenLoadsTheUrlItIsGiven() {
        val app = RuntimeEnvironment.getApplication()
        val url = "http://127.0.0.1:8089/files/page.png"
        val web = Robolectric.buildActivity(WebViewUrlActivity::class.java,
            Intent(app, WebViewUrlActivity::class.java).putExtra("url", url)).setup().get()
        // The WebView is expected to be the first child of the content frame.
        val view = web.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(url, shadowOf(view).lastLoadedUrl)
    }

    /**
     * A later page must be dropped in two cases. If page 2 is requested and a category search
     * starts before it answers, only the 4 Events rows may remain. If the server is stopped, a
     * failed page 2 shows an error, and the list keeps its 10 rows with page still 1.
     */
    @Test
    fun newsListDropsAStaleOrFailedLaterPage() {
        Screens.startServer(); LibraryServer.reset()
        val profile = openProfile(Screens.loginAs("admin", "admin123"), "Daw Aye Aye")
        profile.findViewById<View>(R.id.btnManageArticle).performClick()
        val list = Screens.next(profile, ArticleListActivity::class.java).get()
        val items = { list.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount }
        Screens.waitFor { items() == 10 && list.findViewById<ViewGroup>(R.id.llCategory).childCount > 0 }
        Screens.settleAndScrollToEnd(list) // page 2 is asked for; a category is searched before it answers
        spinnerIn(list, R.id.llCategory).setSelection(3)
        list.findViewById<View>(R.id.tvSearch).performClick()
        Screens.waitFor { Screens.texts(list.findViewById(R.id.recyclerView)).contains("Updated licences") }
        // Lets the late page 2 reply arrive; the count must stay 4, with none of its rows
        // appended.
        Screens.settle()
        assertEquals(4, items())

        spinnerIn(list, R.id.llCategory).setSelection(0)
        later()
        list.findViewById<View>(R.id.tvSearch).performClick()
        Screens.waitFor { items() == 10 }
        // With the server stopped, the next page request fails.
        LibraryServer.stop()
        Screens.settleAndScrollToEnd(list)
        Screens.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertEquals(10, items())
        // Page stays 1, because the failed page is not counted as loaded.
        assertEquals(1, list.page)
    }

    /**
     * Covers the home's horizontal news row, the featured "more" list and the news "more" list. In
     * each, a later page fails while the server is down, shows an error and keeps its 10 rows. The
     * row and the featured list then load that page once the server is back.
     */
    @Test
    fun aFailedLaterPageOfTheHomeAndMoreListsLeavesNoLoadingRow() {
        Screens.startServer(); LibraryServer.reset()
        val main = Screens.guest()
        val home = { main.supportFragmentManager.findFragmentByTag("HomeFragment")!!.requireView() }
        Screens.waitFor { Screens.texts(home()).contains("Mobile app update") }
        // the news row of the home: its failed page is asked for again on the next swipe
        val row = home().findViewById<RecyclerView>(R.id.rvAnnouncement)
        LibraryServer.stop()
        // A large positive dx scrolls the horizontal row to its end. Swiping back to the start
        // first lets the next swipe reach the end again and ask once more.
        swipe(row, 100000)
        closeError()
        assertEquals(10, row.adapter!!.itemCount)
        Screens.startServer()
        swipe(row, -100000); swipe(row, 100000)
        // 12 = the 10 first-page rows plus 2 on the second page.
        Screens.waitFor { row.adapter!!.itemCount == 12 }

        // "more" of featured
        home().findViewById<View>(R.id.tvFeatureResourceMore).performClick()
        val featured = fragList(main, "FeatureResourceMoreFragment")
        // The featured list sits inside a NestedScrollView, so paging is driven by scrolling that
        // view rather than the RecyclerView.
        val nsv = main.supportFragmentManager.findFragmentByTag("FeatureResourceMoreFragment")!!.requireView().findViewById<NestedScrollView>(R.id.nsv)
        Screens.waitFor { featured.adapter!!.itemCount == 10 }
        LibraryServer.stop()
        Screens.scrollToEnd(nsv)
        closeError()
        assertEquals(10, featured.adapter!!.itemCount)
        Screens.startServer()
        nsv.scrollTo(0, 0); Screens.scrollToEnd(nsv)
        // 20 = two full pages of 10.
        Screens.waitFor { featured.adapter!!.itemCount == 20 }

        // "more" of news
        later()
        Screens.click(main.findViewById(R.id.llNavigationView), main.getString(R.string.home_nav_news_ann))
        val news = fragList(main, "NewsAndAnnouncementMoreFragment")
        Screens.waitFor { news.adapter!!.itemCount == 10 }
        LibraryServer.stop()
        // Position 9 is the tenth and last row; showing it asks for page 2 while the server is
        // down.
        news.scrollToPosition(9)
        closeError()
        assertEquals(10, news.adapter!!.itemCount)
        // Restarted so the test ends with the server up, as it began.
        Screens.startServer()
    }

    /**
     * The server is stopped before the contact screen opens, so it opens without its region list
     * and shows an error dialog. Even once the server is back and every field is filled, a send
     * leaves the form untouched.
     */
    @Test
    fun contactUsWithoutItsRegionListRefusesTheForm() {
        val main = Screens.guest()
        Screens.waitFor { Screens.texts(main.findViewById(R.id.llNavigationView)).contains(main.getString(R.string.home_nav_contact_us)) }
        LibraryServer.stop()
        val contact = fromDrawer(main, R.string.home_nav_contact_us, ContactUsActivity::class.java)
        Screens.waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        // Restarted before sending, so any refusal comes from the missing region list and not from
        // the server being down.
        Screens.startServer()
        mapOf(R.id.etName to "Ko Min", R.id.etEmail to "min@example.org", R.id.etPhoneNumber to "09450000000",
            R.id.etOrg to "Yangon Education College", R.id.etSubject to "Opening hours", R.id.etMessage to "When is the library open?")
            .forEach { (id, text) -> contact.findViewById<EditText>(id).setText(text) }
        contact.findViewById<View>(R.id.btnSend).performClick()
        Screens.settle()
        assertEquals("Ko Min", contact.findViewById<EditText>(R.id.etName).text.toString())
    }

    /**
     * As a guest, page 2 of the news list is pending when an Events search starts. The search must
     * end with exactly 4 rows, no error dialog and no error that RxJava could not deliver.
     */
    @Test
    fun newsSearchWhileALaterPageLoadsShowsOnlyTheSearch() {
        Screens.startServer(); LibraryServer.reset()
        val main = Screens.guest()
        later()
        Screens.click(main.findViewById(R.id.llNavigationView), main.getString(R.string.home_nav_news_ann))
        val news = fragList(main, "NewsAndAnnouncementMoreFragment")
        val more = main.supportFragmentManager.findFragmentByTag("NewsAndAnnouncementMoreFragment") as NewsAndAnnouncementMoreFragment
        val category = more.requireView().findViewById<ViewGroup>(R.id.llCategory)
        // One child means the category spinner has been added to its container.
        Screens.waitFor { news.adapter!!.itemCount == 10 && category.childCount == 1 }
        layOutAtEnd(news)
        // Steps the looper one task at a time, so it stops right after page becomes 2, before page
        // 2's reply is handled.
        stepUntil { more.page == 2 } // page 2 is asked for; its reply is still to come
        val crashes = uncaught {
            (category.getChildAt(0) as Spinner).setSelection(3) // Events
            more.requireView().findViewById<View>(R.id.tvSearch).performClick()
            Screens.waitFor { news.adapter!!.itemCount > 0 }
            Screens.settle()
        }
        // Empty means RxJava was handed no undeliverable error while the search ran.
        assertEquals(listOf<Throwable>(), crashes)
        assertEquals(null, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it is AlertDialog })
        assertEquals(4, news.adapter!!.itemCount)
    }

    /**
     * The manager has 16 notifications: 15 new requests plus the seeded one. A delete while page 2
     * is pending must reload page 1 alone, with 10 rows. Later, a failed page 2 must show an error
     * and leave 10 rows.
     */
    @Test
    fun notificationsDeletedWhileALaterPageLoadsAndAFailedPage() {
        Screens.startServer(); LibraryServer.reset()
        val teacher = login("teacher", "teacher123")
        repeat(15) { api("POST", "api/resources/27/approval", teacher, """{"description":"Round ${it + 1}"}""") }
        val main = Screens.loginAs("manager", "manager123")
        waitForMe(main, "U Kyaw Kyaw")
        Screens.click(main.findViewById(R.id.llNavigationView), main.getString(R.string.home_nav_notification))
        val rows = { fragList(main, "NotificationListFragment") }
        Screens.waitFor { rows().adapter?.itemCount == 10 }

        // a delete while page 2 is on its way: the list is loaded again from page 1 alone
        val list = rows()
        layOutAtEnd(list) // the last row binds: page 2 is asked for when the main looper runs next
        list.getChildAt(0).findViewById<View>(R.id.ivDelete).performClick()
        // Polls the server for up to ten seconds until page 2 holds 5 entries: 16 − 1 deleted =
        // 15, of which 10 are on page 1.
        val end = System.currentTimeMillis() + 10000
        while (api("GET", "api/notifications?page=2", token()).getAsJsonArray("data").size() != 5) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
        // Runs the app's pending work for a second while catching errors that RxJava could not
        // deliver.
        val crashes = uncaught { Screens.settle(1000) }
        assertEquals(listOf<Throwable>(), crashes)
        assertEquals(null, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it is AlertDialog })
        // Exactly the 10 rows of page 1, with nothing of the stale page 2 appended.
        assertEquals(10, list.adapter!!.itemCount)

        // a failed page 2 leaves no loading row
        LibraryServer.stop()
        // Row 9 is the last row; showing it asks for page 2 while the server is down.
        rows().scrollToPosition(9)
        closeError()
        assertEquals(10, rows().adapter!!.itemCount)
        Screens.startServer()
    }

    // ---------------------------------------------------------------------------------------------

    private fun waitForMe(main: MainActivity, name: String) {
        // The drawer's first header view shows the member's name once the details have come from
        // the server.
        val header = main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        Screens.waitFor { header.findViewById<TextView>(R.id.tvName).text.toString() == name }
    }

    /**
     * Waits for the label in the drawer, moves the clock past the click guard, taps the label and
     * returns the activity that Screens.next builds from the started intent.
     */
    private fun <T : Activity> fromDrawer(main: MainActivity, label: Int, cls: Class<T>): T {
        val drawer = main.findViewById<View>(R.id.llNavigationView)
        val text = main.getString(label)
        Screens.waitFor { Screens.texts(drawer).contains(text) }
        later()
        Screens.click(drawer, text)
        return Screens.next(main, cls).get()
    }

    /** The profile from the drawer, once the home has the member's details from the server. */
    private fun openProfile(main: MainActivity, name: String): ProfileActivity {
        waitForMe(main, name)
        return fromDrawer(main, R.string.home_nav_profile, ProfileActivity::class.java)
    }

    /**
     * Opens the edit screen from the profile's menu. It waits until the college container has a
     * child and the name field is filled, then lets queued work finish before the caller changes
     * fields.
     */
    private fun openEdit(profile: ProfileActivity): ProfileEditActivity {
        profile.onOptionsItemSelected(RoboMenuItem(R.id.action_edit))
        val edit = Screens.next(profile, ProfileEditActivity::class.java).get()
        Screens.waitFor { edit.findViewById<ViewGroup>(R.id.llEductionCollege).childCount > 0 && edit.findViewById<EditText>(R.id.etName).text.isNotEmpty() }
        Screens.settle(100)
        return edit
    }

    /** The list of the fragment [tag] shown in the home. */
    private fun fragList(main: MainActivity, tag: String): RecyclerView {
        Screens.waitFor { main.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return main.supportFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById(R.id.recyclerView)
    }

    /**
     * Reads a view's text as a plain String; the cast fails if the id is not a TextView.
     */
    private fun textOf(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * The spinner sits as a direct child of the container. single() fails if the container holds
     * no spinner or more than one.
     */
    private fun spinnerIn(activity: Activity, id: Int) =
        (0 until activity.findViewById<ViewGroup>(id).childCount).map { activity.findViewById<ViewGroup>(id).getChildAt(it) }
            .filterIsInstance<Spinner>().single()

    /**
     * Searches the whole subtree, so the chip may be nested at any depth; single() fails on no
     * match and on duplicates.
     */
    private fun chip(activity: Activity, id: Int, text: String): Chip =
        allViews(activity.findViewById(id)).filterIsInstance<Chip>().single { it.text.toString() == text }

    /**
     * Depth-first, with each parent before its children. A view that is not a group yields only
     * itself.
     */
    private fun allViews(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: listOf())

    /**
     * Only looks at attached child views, so the row must be on screen; single() fails if two rows
     * contain the text.
     */
    private fun rowOf(list: RecyclerView, text: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.single { Screens.texts(it).contains(text) }

    /**
     * The cast fails if the latest dialog is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Presses a button of the dialog on top; its answer comes through the main looper. */
    private fun press(button: Int) {
        // Idling the main looper right after the click runs what the button posts, before the
        // caller looks again.
        dialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialogTexts() = Screens.texts(dialog().window!!.decorView)

    /** Taps the row showing [text] in the list dialog on top. */
    private fun pickItem(text: String) {
        val list = dialog().listView
        // Items are matched by their toString text.
        val index = (0 until list.adapter.count).single { list.adapter.getItem(it).toString() == text }
        // Builds the row view from the adapter and performs an item click, which calls the
        // dialog's list listener as a tap would.
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
    }

    /** A loaded image (not a placeholder) that Picasso put in [view]; the clock moves on first. */
    private fun picassoShown(view: ImageView): Boolean {
        Screens.clockOn()
        // The drawable's simple class name is compared as a string; no drawable gives false.
        return view.drawable?.javaClass?.simpleName == "PicassoDrawable"
    }

    /** Lets the one-second guard of setSafeOnClickListener pass. */
    private fun later() = ShadowSystemClock.advanceBy(Duration.ofSeconds(2))

    /**
     * Writes a single-colour PNG, 320×240 by default, creating any missing folders and overwriting
     * a file of the same name. The quality argument does not affect PNG output.
     */
    private fun png(dir: File, name: String, w: Int = 320, h: Int = 240): File {
        dir.mkdirs()
        val file = File(dir, name)
        file.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366AA.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** The app's stored access token. */
    private fun token(): String = Hawk.get<LoginModel>("SVDt1bm4u3MRn4AX").accessToken!!

    /**
     * Password grant against oauth/token; the returned access_token is used as a Bearer token by
     * api().
     */
    private fun login(user: String, password: String): String =
        api("POST", "oauth/token", null, """{"grant_type":"password","username":"$user","password":"$password"}""")["access_token"].asString

    /**
     * The data array of the server's notification list for that token.
     */
    private fun notices(token: String) = api("GET", "api/notifications", token).getAsJsonArray("data")

    /** Asks the server replacement directly, as another client would. */
    private fun api(method: String, path: String, token: String?, json: String? = null): JsonObject {
        // A plain HttpURLConnection; a body and its content type are sent only when json is given.
        val c = URL("http://127.0.0.1:8089/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Accept", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (json != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(json.toByteArray()) }
        }
        // Replies with a status of 400 or more are read from errorStream, so error bodies are
        // still parsed. Every reply must be a JSON object.
        val body = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
        return JsonParser.parseString(body).asJsonObject
    }

    /** Waits for the error dialog of a failed call and closes it. */
    private fun closeError() {
        // Waits for a showing AlertDialog whose text contains "Error", then dismisses it without
        // pressing any button.
        Screens.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true && dialogTexts().contains("Error") }
        dialog().dismiss()
    }

    /** Swipes the row [list] by [dx] and lets it come to rest. */
    private fun swipe(list: RecyclerView, dx: Int) {
        // smoothScrollBy animates through the main looper; idling it for three seconds lets the
        // animation finish.
        list.smoothScrollBy(dx, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        Screens.settle(100)
    }

    /** Lays [list] out at its last row at once, as a scroll would; what that asks for runs with the main looper. */
    private fun layOutAtEnd(list: RecyclerView) {
        // Measuring and laying out at the current size binds the last row at once, without running
        // the looper.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
    }

    /** Runs [block] and returns what RxJava could hand to no one: on a device, a crash. */
    private fun uncaught(block: () -> Unit): List<Throwable> {
        val errors = mutableListOf<Throwable>()
        // Collects every error that reaches the RxJava plugin handler while block runs.
        RxJavaPlugins.setErrorHandler { errors += it }
        // The handler is reset in finally, so later code gets RxJava's default handling even if
        // block throws.
        try { block() } finally { RxJavaPlugins.setErrorHandler(null) }
        return errors
    }

    /** Runs the main looper's tasks one at a time until [done] holds, so no later reply is taken. */
    private fun stepUntil(done: () -> Boolean) {
        // The caller's condition changes only as tasks run, so none are run in bulk.
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // When the looper is idle, a reply may still be on a background thread, so the loop
            // sleeps instead of spinning. It gives up after ten seconds.
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        }
    }
}
