/*
 * Exercises the account screens against LibraryServer, whose last one-time code, temporary
 * password and request locale the tests read back. Each test builds activities with Robolectric
 * and follows each started activity through Screens.next. It runs the main looper until server
 * replies show, and answers dialogs and popup menus through the helpers at the end. A second tap
 * on the same button goes through Screens.tap, which moves the clock 1100 ms, past
 * SafeClickListener's 1000 ms window, so the tap is not dropped. Tests that skip the info pages
 * put the info flag in Hawk first.
 */
package comm.comquas.elibrary.jobs

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.navigation.NavigationView
import com.orhanobut.hawk.Hawk
import comm.comquas.elibrary.R
import comm.comquas.elibrary.Screens
import comm.comquas.elibrary.act.ChangeLanguageActivity
import comm.comquas.elibrary.act.MainActivity
import comm.comquas.elibrary.act.info.InfoGraphicActivity
import comm.comquas.elibrary.act.login.ForgotPasswordActivity
import comm.comquas.elibrary.act.login.LoginActivity
import comm.comquas.elibrary.act.profile.ChangePasswordActivity
import comm.comquas.elibrary.act.profile.ProfileActivity
import comm.comquas.elibrary.act.signup.ReSendVerificationCodeActivity
import comm.comquas.elibrary.act.signup.RegisterVerificationActivity
import comm.comquas.elibrary.act.signup.SignUpActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.server.LibraryServer
import java.io.File

/** Accounts: first run, sign up with verification, log in and out, passwords, language. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest {

    @Before
    fun setUp() {
        Screens.startServer()
        LibraryServer.reset()
    }

    @Test
    fun signUpVerifyLoginRefreshLogout() {
        // first run: the info pages, skipped
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // No info flag is stored in this test, so the login screen starts the info pages; tvSkip
        // closes them at once.
        val info = Screens.next(login, InfoGraphicActivity::class.java).get()
        info.findViewById<View>(R.id.tvSkip).performClick()
        assertTrue(info.isFinishing)

        // sign up: look-up lists from the server; a photo picked, then one taken
        login.findViewById<View>(R.id.btnSignUp).performClick()
        val signUp = Screens.next(login, SignUpActivity::class.java).get()
        // The user-type and college spinners and the notification channels are filled from server
        // replies, so the looper runs until all of them are there.
        Screens.waitFor {
            spinner(signUp, R.id.llUserTypes) != null && spinner(signUp, R.id.llEductionCollege) != null &&
                Screens.texts(signUp.findViewById(R.id.llNotificationChannel)).containsAll(listOf("Email", "SMS"))
        }
        spinner(signUp, R.id.llUserTypes)!!.setSelection(1)
        Screens.waitFor { Screens.texts(signUp.findViewById(R.id.cgSubject)).contains("Mathematics") }
        Screens.click(signUp.findViewById(R.id.cgSubject), "Mathematics")
        spinner(signUp, R.id.llEductionCollege)!!.setSelection(2)
        type(signUp, R.id.etName to "Daw Khin", R.id.etUserName to "khin", R.id.etEmail to "khin@elibrary.test",
            R.id.etPassword to "khin1234", R.id.etConfirmPassword to "khin1234", R.id.etPhoneNumber to "09400000099")

        signUp.findViewById<View>(R.id.llPhoto).performClick()
        // Row 0 of the photo dialog starts an ACTION_GET_CONTENT intent. The test answers it with
        // a 600x800 JPEG from the cache folder, as a gallery would.
        pickDialogItem(0) // Choose From Gallery
        val gallery = shadowOf(signUp).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        val picked = File(signUp.cacheDir, "picked.jpg").also { writeJpeg(it, 600, 800) }
        shadowOf(signUp).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // Picasso hands finished images over in batches, so each round moves the clock 100 ms
        // before checking that the 800-pixel-high picked image is shown.
        Screens.waitFor { Screens.clockOn(); (signUp.findViewById<ImageView>(R.id.ivPhoto).drawable as? BitmapDrawable)?.bitmap?.height == 800 }

        val camera = ComponentName("test.camera", "test.camera.Capture")
        // Robolectric's package manager knows no camera app until one is added with an
        // ACTION_IMAGE_CAPTURE filter.
        shadowOf(signUp.packageManager).addActivityIfNotPresent(camera)
        shadowOf(signUp.packageManager).addIntentFilterForActivity(camera,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        Screens.tap(signUp.findViewById(R.id.llPhoto))
        pickDialogItem(1) // Take From Camera
        val capture = shadowOf(signUp).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // Before the camera intent, the screen has created one JPEG_ file in its external Pictures
        // folder. The test writes a 1280x960 image into it, as a camera would, and returns
        // RESULT_OK with no data.
        val shot = signUp.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single { it.name.startsWith("JPEG_") }
        writeJpeg(shot, 1280, 960)
        shadowOf(signUp).receiveResult(capture, Activity.RESULT_OK, null)

        signUp.findViewById<View>(R.id.btnSignIn).performClick()
        // Sign-up waits on the server, so the looper runs until the screen starts its next
        // activity.
        Screens.waitFor { shadowOf(signUp).peekNextStartedActivity() != null }
        val verify = Screens.next(signUp, RegisterVerificationActivity::class.java).get()
        // The verification screen names the phone number typed at sign-up.
        assertTrue(text(verify, R.id.tvPhone).contains("09400000099"))

        // a new code, then the old one is refused and the new one verifies
        val oldCode = LibraryServer.lastOtp!!
        // Requests a new code by email. The confirmation dialog is answered, the resend screen
        // closes, and lastOtp has changed.
        verify.findViewById<View>(R.id.tvRequestAgain).performClick()
        val resend = Screens.next(verify, ReSendVerificationCodeActivity::class.java).get()
        type(resend, R.id.etVerificationCode to "khin@elibrary.test")
        resend.findViewById<View>(R.id.btnSubmit).performClick()
        okDialog("We sent a new verification code to khin@elibrary.test.")
        assertTrue(resend.isFinishing)
        assertNotEquals(oldCode, LibraryServer.lastOtp)
        type(verify, R.id.etVerificationCode to oldCode)
        verify.findViewById<View>(R.id.btnSubmit).performClick()
        // The first code is refused once a new one has been sent.
        okDialog("The verification code is invalid.")
        type(verify, R.id.etVerificationCode to LibraryServer.lastOtp!!)
        Screens.tap(verify.findViewById(R.id.btnSubmit))
        okDialog("Your account has been verified. You can log in now.")
        assertTrue(verify.isFinishing)
        // Feeds the verification screen's result code back to sign-up, as Android would when that
        // screen closes; sign-up then finishes too.
        shadowOf(signUp).receiveResult(Intent(verify, RegisterVerificationActivity::class.java), shadowOf(verify).resultCode, null)
        assertTrue(signUp.isFinishing)

        // log in: the header shows the new account and its photo, compressed to 640x480
        type(login, R.id.etName to "khin", R.id.etPassword to "khin1234")
        login.findViewById<View>(R.id.btnSignIn).performClick()
        Screens.waitFor { login.isFinishing }
        val main = Screens.next(login, MainActivity::class.java).get()
        val header = main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        Screens.waitFor {
            Screens.clockOn()
            val photo = (header.findViewById<ImageView>(R.id.imHeader).drawable as? BitmapDrawable)?.bitmap
            // The 640x480 waited for is half of the 1280x960 camera shot, so the header shows the
            // photo taken, not the 600x800 one picked.
            text(header, R.id.tvName) == "Daw Khin" && photo?.width == 640 && photo.height == 480
        }

        // the next start skips the info pages, refreshes the token and goes straight to the home
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // On this start the login form group is hidden, and the screen finishes by itself.
        assertEquals(View.GONE, again.findViewById<View>(R.id.group).visibility)
        Screens.waitFor { again.isFinishing }
        // started() takes every pending intent, and the only one is the home. The home is then
        // built by hand, because next() would find no intent left.
        assertEquals(listOf(MainActivity::class.java.name), started(again))
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screens.waitFor { text(home.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0), R.id.tvName) == "Daw Khin" }

        // log out from the drawer: back to the login form
        Screens.click(home.findViewById(R.id.llNavigationView), home.getString(R.string.home_nav_logout))
        Screens.waitFor { home.isFinishing }
        val form = Screens.next(home, LoginActivity::class.java).get()
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.group).visibility)
    }

    /**
     * The wrong-password dialog shows the message from the server's 401 body.
     */
    @Test
    fun wrongPasswordAndFieldErrors() {
        Hawk.put("info", true)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        type(login, R.id.etName to "teacher", R.id.etPassword to "wrong")
        login.findViewById<View>(R.id.btnSignIn).performClick()
        okDialog("The user credentials were incorrect.")
        assertTrue(!login.isFinishing)

        login.findViewById<View>(R.id.btnSignUp).performClick()
        val signUp = Screens.next(login, SignUpActivity::class.java).get()
        Screens.waitFor { spinner(signUp, R.id.llUserTypes) != null && spinner(signUp, R.id.llEductionCollege) != null }
        // an empty required field is refused on the screen
        signUp.findViewById<View>(R.id.btnSignIn).performClick()
        val name = signUp.findViewById<EditText>(R.id.etName)
        // The error is the is_required_formatted text with the name field's hint filled in.
        assertEquals(signUp.getString(R.string.is_required_formatted, name.hint), name.error?.toString())
        Screens.settle(200)
        // After 200 ms no alert dialog is showing, so the empty name is reported on the field
        // only.
        assertNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it is AlertDialog })

        // the server's 422 field errors
        spinner(signUp, R.id.llUserTypes)!!.setSelection(2)
        spinner(signUp, R.id.llEductionCollege)!!.setSelection(1)
        // The username teacher and the student's email both belong to existing accounts.
        type(signUp, R.id.etName to "Someone", R.id.etUserName to "teacher", R.id.etEmail to "student@elibrary.test",
            R.id.etPassword to "secret1", R.id.etConfirmPassword to "secret1", R.id.etPhoneNumber to "09400000077")
        Screens.tap(signUp.findViewById(R.id.btnSignIn))
        // Both taken-field messages come in one dialog, and no verification screen is started.
        val shown = okDialog("The username has already been taken.")
        assertTrue(shown.any { it.contains("The email has already been taken.") })
        assertNull(shadowOf(signUp).peekNextStartedActivity())
    }

    @Test
    fun forgotAndChangePassword() {
        Hawk.put("info", true)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.tvForgotPassword).performClick()
        val forgot = Screens.next(login, ForgotPasswordActivity::class.java).get()
        type(forgot, R.id.etCredential to "student@elibrary.test")
        forgot.findViewById<View>(R.id.btnSubmit).performClick()
        // The new password the server sent is read later from lastTempPassword.
        okDialog("We sent a new password to student@elibrary.test.")
        assertTrue(forgot.isFinishing)

        // the old password is refused, the one sent works
        type(login, R.id.etName to "student", R.id.etPassword to "student123")
        login.findViewById<View>(R.id.btnSignIn).performClick()
        // After the forgot-password request, student123 is refused.
        okDialog("The user credentials were incorrect.")
        type(login, R.id.etPassword to LibraryServer.lastTempPassword!!)
        Screens.tap(login.findViewById(R.id.btnSignIn))
        Screens.waitFor { login.isFinishing }
        val main = Screens.next(login, MainActivity::class.java).get()
        Screens.settle(300)

        // change it from the profile's menu; a wrong current password is refused
        Screens.click(main.findViewById(R.id.llNavigationView), main.getString(R.string.home_nav_profile))
        val profile = Screens.next(main, ProfileActivity::class.java).get()
        // The change-password item is passed as a RoboMenuItem, without opening the menu.
        profile.onOptionsItemSelected(RoboMenuItem(R.id.action_change_password))
        val change = Screens.next(profile, ChangePasswordActivity::class.java).get()
        type(change, R.id.etCurrentPassword to "student123", R.id.etNewPassword to "fresh123", R.id.etConfirmPassword to "fresh123")
        change.findViewById<View>(R.id.btnSubmit).performClick()
        // student123 is no longer the current password; the temporary one is.
        okDialog("The current password is incorrect.")
        type(change, R.id.etCurrentPassword to LibraryServer.lastTempPassword!!)
        Screens.tap(change.findViewById(R.id.btnSubmit))
        okDialog("Your password has been changed.")
        assertTrue(change.isFinishing)

        // the new password logs in
        profile.finish()
        Screens.click(main.findViewById(R.id.llNavigationView), main.getString(R.string.home_nav_logout))
        Screens.waitFor { main.isFinishing }
        val form = Screens.next(main, LoginActivity::class.java).get()
        type(form, R.id.etName to "student", R.id.etPassword to "fresh123")
        form.findViewById<View>(R.id.btnSignIn).performClick()
        Screens.waitFor { form.isFinishing }
        // Reaching the home proves that fresh123 is now the password.
        assertNotNull(Screens.next(form, MainActivity::class.java).get())
    }

    @Test
    fun languageSwitch() {
        // the login menu only stores the picked language and its label; the server then gets "en"
        Hawk.put("info", true)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // With no language picked yet, the login screen shows Myanmar labels.
        assertEquals("မြန်မာ", text(login, R.id.tvSelectedLanguage))
        assertEquals("အကောင့်ဝင်ရန်", text(login, R.id.btnSignIn))
        repeat(2) { // picking English again keeps it
            login.findViewById<View>(R.id.llSelectedLanguage).performClick()
            // Row 0 of the language popup is English.
            tapPopupItem(login, 0)
            assertEquals("အင်္ဂလိပ်", text(login, R.id.tvSelectedLanguage))
        }
        type(login, R.id.etName to "teacher", R.id.etPassword to "teacher123")
        login.findViewById<View>(R.id.btnSignIn).performClick()
        Screens.waitFor { login.isFinishing }
        // The login request itself carried en as its locale.
        assertEquals("en", LibraryServer.lastLocale)
        val main = Screens.next(login, MainActivity::class.java).get()
        val drawer = main.findViewById<View>(R.id.llNavigationView)
        Screens.waitFor { Screens.texts(drawer).contains("Log Out") }
        Screens.settle()

        // the drawer header's menu restarts the home in Myanmar
        main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<View>(R.id.llSelectLanguage).performClick()
        // Row 1 is Myanmar; the home finishes and starts again.
        tapPopupItem(main, 1)
        assertTrue(main.isFinishing)
        val mainMy = Screens.next(main, MainActivity::class.java).get()
        // Waits until a later request carries my-MM and the drawer's log-out entry is in Myanmar.
        Screens.waitFor {
            LibraryServer.lastLocale == "my-MM" && Screens.texts(mainMy.findViewById(R.id.llNavigationView)).contains("အကောင့်မှ ထွက်ရန်")
        }

        // the language screen: its button restarts it in the other language, its menu flips the label
        val screen = Robolectric.buildActivity(ChangeLanguageActivity::class.java).setup().get()
        assertEquals("ဘာသာစကား ပြောင်းရန်", text(screen, R.id.btn))
        screen.findViewById<View>(R.id.btn).performClick()
        // The button restarts the screen, now with English texts and English as the selected
        // label.
        val screenEn = Screens.next(screen, ChangeLanguageActivity::class.java).get()
        assertEquals("Change language", text(screenEn, R.id.btn))
        assertEquals("English", text(screenEn, R.id.tvSelectedLanguage))
        screenEn.findViewById<View>(R.id.llSelectedLanguage).performClick()
        tapPopupItem(screenEn, 1)
        assertEquals("Myanmar", text(screenEn, R.id.tvSelectedLanguage))
        screenEn.onBackPressed()
        // Back from the language screen starts the home, whose drawer then shows Myanmar.
        val home = Screens.next(screenEn, MainActivity::class.java).get()
        Screens.waitFor { Screens.texts(home.findViewById(R.id.llNavigationView)).contains("အကောင့်မှ ထွက်ရန်") }
    }

    @Test
    fun profileLanguageChangeStillRebuildsTheAppAfterTheScreenRestarts() {
        val main = Screens.loginAs("teacher", "teacher123")
        val drawer = main.findViewById<View>(R.id.llNavigationView)
        Screens.waitFor { Screens.texts(drawer).contains(main.getString(R.string.home_nav_profile)) }
        Screens.click(drawer, main.getString(R.string.home_nav_profile))
        val profile = Screens.next(main, ProfileActivity::class.java).get()
        profile.findViewById<View>(R.id.llSelectedLanguage).performClick()
        tapPopupItem(profile, 0) // English: the filter lists reload, then the screen restarts
        // Picking English on the profile finishes it and starts a new profile screen.
        Screens.waitFor { profile.isFinishing }
        val restarted = Screens.next(profile, ProfileActivity::class.java).get()
        restarted.onBackPressed()
        val home = shadowOf(restarted).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home?.component?.className)
        // Back from the restarted profile starts the home with FLAG_ACTIVITY_CLEAR_TASK set.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun leavingTheResendScreenDropsItsRequest() {
        // The resend request is sent, then the screen is paused, stopped and destroyed at once.
        // After a second, no dialog is showing.
        val resend = Robolectric.buildActivity(ReSendVerificationCodeActivity::class.java).setup()
        type(resend.get(), R.id.etVerificationCode to "student@elibrary.test")
        resend.get().findViewById<View>(R.id.btnSubmit).performClick()
        resend.pause().stop().destroy()
        Screens.settle(1000)
        assertNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })
    }

    // ---------------------------------------------------------------------------------------------

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /**
     * Each pair is a view id and the text set into that EditText.
     */
    private fun type(activity: Activity, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, value) -> activity.findViewById<EditText>(id).setText(value) }

    /** Lets the clock run on, for work delayed on other threads (Picasso hands its results over in batches). */


    private fun spinner(activity: Activity, parentId: Int): Spinner? = activity.findViewById<ViewGroup>(parentId).let { group ->
        (0 until group.childCount).map { group.getChildAt(it) }.filterIsInstance<Spinner>().firstOrNull()
    }

    /** Waits for the dialog showing [message], presses its positive button, returns what it showed. */
    private fun okDialog(message: String): List<String> {
        // Kept outside the lambda, so the dialog found by the wait can be read and answered after
        // it.
        var dialog: AlertDialog? = null
        Screens.waitFor {
            dialog = ShadowDialog.getLatestDialog() as? AlertDialog
            dialog?.isShowing == true && Screens.texts(dialog!!.window!!.decorView).any { it.contains(message) }
        }
        // The texts are taken before the positive button closes the dialog.
        val shown = Screens.texts(dialog!!.window!!.decorView)
        dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.settle(100)
        return shown
    }

    /** Picks row [index] of the list dialog now showing. */
    private fun pickDialogItem(index: Int) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The row is clicked through the ListView with no row view.
        list.performItemClick(null, index, list.adapter.getItemId(index))
        Screens.settle(100)
    }

    /** Taps row [index] of the popup menu now showing over [activity]. */
    private fun tapPopupItem(activity: Activity, index: Int) {
        Screens.settle(100)
        // A popup menu's list lives in its own window, added to the activity's window manager. The
        // newest window is searched first for a ListView.
        val views = (Shadow.extract(activity.windowManager) as ShadowWindowManagerImpl).views
        val list = views.asReversed().firstNotNullOf { findList(it) }
        list.performItemClick(null, index, list.adapter.getItemId(index))
        Screens.settle(100)
    }

    /**
     * Searches depth-first, and the first ListView found wins.
     */
    private fun findList(view: View): ListView? = when (view) {
        is ListView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findList(view.getChildAt(it)) }
        else -> null
    }

    /** The activities [from] started since they were last taken, by class name. */
    private fun started(from: Activity): List<String> =
        generateSequence { shadowOf(from).nextStartedActivity }.map { it.component!!.className }.toList()

    /**
     * Writes a solid-colour JPEG of the given size at quality 90, so screens receive a real image
     * with known dimensions.
     */
    private fun writeJpeg(file: File, width: Int, height: Int) {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }
}
