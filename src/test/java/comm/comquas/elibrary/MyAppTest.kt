/*
 * Checks under Robolectric that the running application is MyApp, that its text helper returns
 * Myanmar text unchanged, and that the other helper drops HTML tags but keeps the text between
 * them.
 */
package comm.comquas.elibrary

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyAppTest {

    @Test
    fun textHelpersKeepUnicodeAndStripHtml() {
        assertEquals(MyApp::class.java, RuntimeEnvironment.getApplication().javaClass)
        assertEquals("ကေ", MyApp.displayMyanmarFont("ကေ"))
        assertEquals("Teacher education resources", MyApp.displayMyanmarFontRemoveHTML("<p>Teacher <b>education</b> resources</p>"))
    }
}
