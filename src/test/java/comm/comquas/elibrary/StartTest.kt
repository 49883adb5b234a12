/*
 * Walks the first run as a user sees it. The login screen opens the info pages, the user pages
 * through them, enters as a guest, sees a home filled by server calls, and opens two drawer
 * sections.
 */
package comm.comquas.elibrary

import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import comm.comquas.elibrary.act.MainActivity
import comm.comquas.elibrary.act.info.InfoGraphicActivity
import comm.comquas.elibrary.act.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The app's start as Android does it; also the README's start command (screenshots in target/screens). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    @Test
    fun firstRunShowsInfoPagesThenGuestHomeFilledFromServer() {
        Screens.startServer()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Nothing in this test stores the info flag, and the login screen's first start goes to
        // the info pages.
        val info = Screens.next(login, InfoGraphicActivity::class.java).get()
        val pager = info.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(3, pager.adapter!!.count)
        Screens.screenshot(info, "1-info")
        val next = info.findViewById<TextView>(R.id.tvNext)
        // Two taps reach the last of the three pages, where the button reads DONE; the third tap
        // closes the pages.
        next.performClick(); next.performClick()
        assertEquals("DONE", next.text.toString())
        next.performClick()
        assertTrue(info.isFinishing)
        Screens.screenshot(login, "2-login")

        login.findViewById<TextView>(R.id.tvLoginAsGuest).performClick()
        val main = Screens.next(login, MainActivity::class.java).get()
        val home = listOf("Welcome to the E-Library", "Community Helpers", "Measuring Time", "Mobile app update")
        // The home's contents arrive from server calls, so the looper runs until all four titles
        // show.
        Screens.waitFor { Screens.texts(main.window.decorView).containsAll(home) }
        Screens.screenshot(main, "3-home")
        val drawer = main.findViewById<View>(R.id.llNavigationView)
        Screens.click(drawer, main.getString(R.string.home_nav_resource_subject))
        Screens.click(drawer, main.getString(R.string.home_nav_resource_format))
        // After both sections are opened, their server-filled entries are looked for in the
        // drawer.
        Screens.settle(100)
        assertTrue(Screens.texts(drawer).containsAll(listOf("Mathematics", "Science", "Video", "Audio")))
    }
}
