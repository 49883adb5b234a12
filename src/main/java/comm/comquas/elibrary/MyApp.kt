/*
 * Application subclass that sets up libraries for the whole process and offers static text
 * helpers. attachBaseContext installs MultiDex, and then onCreate stores the application context
 * and initializes Hawk and MDetect. The companion helpers depend on that setup: they branch on
 * MDetect.isUnicode, and showToast uses the stored context. The text helpers either pass text
 * through or run it through a Rabbit conversion, and some also strip HTML with Jsoup.
 */
package comm.comquas.elibrary

import android.app.Application
import android.content.Context
import android.widget.Toast
import androidx.multidex.MultiDex
import com.orhanobut.hawk.Hawk
import me.myatminsoe.mdetect.MDetect
import me.myatminsoe.mdetect.Rabbit
import org.jsoup.Jsoup

class MyApp : Application(){

    companion object {
        /**
         * Stays null until onCreate runs; showToast hands it straight to Toast.makeText.
         */
        private var context: Context? = null

        fun displayMyanmarFont(unicodeString: String?): String {
            // On the Unicode branch a null input becomes the text "null", because Kotlin's
            // toString on a null reference returns that.
            return if (MDetect.isUnicode()) unicodeString.toString() else Rabbit.uni2zg(unicodeString)
        }

        fun convertToUniFont(message: String?): String {
            return if (MDetect.isUnicode()) message.toString() else Rabbit.zg2uni(message)
        }
        fun html2text(htmlText: String?): String{
            return Jsoup.parse(htmlText).text()
        }

        /**
         * Converts first and strips tags second, so Rabbit.uni2zg sees the raw HTML; a null input
         * reaches Jsoup as "null".
         */
        fun displayMyanmarFontRemoveHTML(text: String?): String {
            if (MDetect.isUnicode()) {
                return html2text(text.toString())
            } else {
                return html2text(Rabbit.uni2zg(text.toString()))
            }
        }

        /**
         * JvmName is needed because each extension compiles to the same JVM signature, a static
         * method taking one String, as the plain function of the same name.
         */
        @JvmName("displayMyanmarFontExt") fun String?.displayMyanmarFont() = displayMyanmarFont(this)
        @JvmName("convertToUniFontExt") fun String?.convertToUniFont() = convertToUniFont(this)
        @JvmName("displayMyanmarFontRemoveHTMLExt") fun String?.displayMyanmarFontRemoveHTML() = displayMyanmarFontRemoveHTML(this)

        fun showToast(text: String?) {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show()
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }



    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        Hawk.init(this).build()
        MDetect.init(this) // Init Detectors
    }
}
