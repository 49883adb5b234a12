package comm.comquas.elibrary

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.widget.NestedScrollView
import com.orhanobut.hawk.Hawk
import comm.comquas.elibrary.act.MainActivity
import comm.comquas.elibrary.act.login.LoginActivity
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/** Test helpers: the server replacement, the main looper, started activities and screenshots. */
object Screens {

    fun startServer() {
        // Port 8089 is the one that call() and ApiServiceTest use.
        stubs.server.LibraryServer.start(8089)
        // FileProvider caches its roots statically; Robolectric gives each test other folders
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Registers Picasso's provider under the app's authority, so the screens can load images
        // through Picasso.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "comm.comquas.elibrary.com.squareup.picasso")
    }

    /** The app's start after its first run: the login screen, where [username] logs in; returns the home. */
    fun loginAs(username: String, password: String): MainActivity {
        startServer()
        // Marks the info pages as seen, so LoginActivity shows its form instead of starting
        // InfoGraphicActivity.
        Hawk.put("info", true)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etName).setText(username)
        login.findViewById<EditText>(R.id.etPassword).setText(password)
        login.findViewById<View>(R.id.btnSignIn).performClick()
        // Sign-in waits for a server answer, and the login screen finishes only once that answer
        // is handled.
        waitFor { login.isFinishing }
        return next(login, MainActivity::class.java).get()
    }

    /** The app's start after its first run, as a guest; returns the home. */
    fun guest(): MainActivity {
        startServer()
        Hawk.put("info", true)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.tvLoginAsGuest).performClick()
        return next(login, MainActivity::class.java).get()
    }

    /** Runs the main looper until [done] holds (results of server calls arrive there). */
    fun waitFor(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Runs the tasks queued on the main looper. The sleep gives other threads time to post
            // their results.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // done() is checked before the time is, so a result that arrives in the last round
            // still counts.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(10)
        }
    }

    /** A second later, as a user taps again: buttons ignore a second tap within a second (SafeClickListener). */
    fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))

    /** Moves the clock on a little: Picasso hands finished images over in delayed batches. */
    fun clockOn() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** A tap on [view] a while after the last one. */
    fun tap(view: View) {
        later()
        // Clicks directly, so no touch events or focus changes are involved.
        view.performClick()
    }

    /** Lets pending calls finish for a while. */
    fun settle(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        // Always waits the full time, even when nothing is pending.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Builds the activity that [from] started last, as Android would. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): ActivityController<T> {
        // nextStartedActivity removes the intent from the queue, so each started activity is built
        // only once.
        val intent = shadowOf(from).nextStartedActivity
        // On a mismatch the message names the class that was actually started.
        check(intent.component?.className == cls.name) { "started ${intent.component?.className}" }
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /** The texts shown under [view], for asserting on what a screen displays. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    /** Clicks the view showing [text], or its nearest clickable parent, as a finger would. */
    fun click(root: View, text: String) {
        if (find(root, text) == null) runCatching { waitFor { find(root, text) != null } } // lists fill after their calls
        var view: View? = find(root, text) ?: throw AssertionError("no view shows $text in ${texts(root)}")
        // Rows usually take the click while their text is not clickable, so the search climbs to
        // the nearest clickable parent.
        while (view != null && !view.isClickable) view = view.parent as? View
        // Throws when no view up to the root is clickable.
        view!!.performClick()
    }

    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        // Searches depth first in child order, so the first match wins when the same text shows
        // more than once.
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /** Scrolls [nsv] to its end once its content is laid out taller than it. */
    fun scrollToEnd(nsv: NestedScrollView) {
        // Before layout both heights are 0, so scrolling any sooner would not move.
        waitFor { !nsv.isLayoutRequested && nsv.getChildAt(0).measuredHeight > nsv.measuredHeight }
        nsv.scrollTo(0, nsv.getChildAt(0).measuredHeight - nsv.measuredHeight)
    }

    /** Scrolls the screen's R.id.nsv to its end after a short settle. */
    fun settleAndScrollToEnd(activity: Activity) {
        val nsv = activity.findViewById<NestedScrollView>(R.id.nsv)
        settle(100)
        // Does not wait for layout. The scroll target is whatever the heights are after 100 ms.
        nsv.scrollTo(0, nsv.getChildAt(0).measuredHeight - nsv.measuredHeight)
    }

    private val http = OkHttpClient()

    /** A call to the server replacement, as another client would make it. */
    fun call(method: String, path: String, token: String?, vararg form: Pair<String, String>): JSONObject {
        val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
        val request = Request.Builder().url("http://127.0.0.1:8089/$path")
            .method(method, if (method == "GET") null else body)
            .apply { if (token != null) header("Authorization", "Bearer $token") }.build()
        // use closes the response. The body has to be JSON, error answers included.
        http.newCall(request).execute().use { return JSONObject(it.body()!!.string()) }
    }

    fun token(username: String, password: String) =
        call("POST", "oauth/token", null, "grant_type" to "password", "username" to username, "password" to password).getString("access_token")

    fun screenshot(activity: Activity, name: String) {
        val root = activity.window.decorView
        // At least 1x1, because createBitmap refuses a zero size, as the size is before the first
        // layout.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Relative to the working directory of the test run.
        val dir = File("target/screens").apply { mkdirs() }
        // PNG is lossless, so the quality value has no effect.
        File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
