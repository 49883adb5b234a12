/*
 * Base activity that wraps each subclass's context with a locale chosen from stored settings, and
 * also builds HTTP header maps. Both the locale and the X-App-Locale header depend on whether
 * Hawk's selected_language equals "English". The login model stored in Hawk drives both the
 * Authorization header and isGuest. Hawk and MDetect must already be initialized before any of
 * this runs.
 */
package comm.comquas.elibrary.act

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.orhanobut.hawk.Hawk
import comm.comquas.elibrary.model.LoginModel
import comm.comquas.elibrary.uty.MyLocaleHelper
import me.myatminsoe.mdetect.MDetect

abstract class MyBaseActivity : AppCompatActivity(){


    override fun attachBaseContext(newBase: Context) {
        // Only the exact text "English" takes this branch; any other value, or none at all, falls
        // through to the MDetect check.
        if(Hawk.get("selected_language", "")=="English"){
            super.attachBaseContext(MyLocaleHelper.wrap(newBase,""))
        }else{
            if (MDetect.isUnicode()){
                super.attachBaseContext(MyLocaleHelper.wrap(newBase,"my"))
            }else{
                super.attachBaseContext(MyLocaleHelper.wrap(newBase,"za"))
            }
        }

    }

    companion object{
        /**
         * Each builder returns a new one-entry map, so callers can merge or change it without
         * affecting later calls.
         */
        fun getAcceptH():HashMap<String, String>{
            val map = HashMap<String, String>()
            map["Accept"] = "application/json"
            return map
        }
        fun getContentTypeH():HashMap<String, String>{
            val map = HashMap<String, String>()
            map["Content-Type"] = "application/json"
            return map
        }
        fun getAuthorizationH():HashMap<String, String>{
            val map = HashMap<String, String>()
            // If the stored tokenType is "Bearer" and the accessToken is "abc", the value is
            // "Bearer abc"; with no stored login the header is present but empty.
            map["Authorization"] = if (Hawk.contains("SVYt2wf3y9ETg6FN")){
                val model = Hawk.get("SVYt2wf3y9ETg6FN", LoginModel())
                model.tokenType+" "+model.accessToken
            } else{""}
            return map
        }
        fun getXAppLocaleH():HashMap<String, String>{
            val map = HashMap<String, String>()
            map["X-App-Locale"] =
                if(Hawk.get("selected_language", "")=="English"){
                    "en"
                }else{
                    "my-MM"
                }
            return map
        }
        /**
         * JvmName avoids JVM name clashes: without it this getter would compile to isGuest(), and
         * acceptH's getter to getAcceptH(), colliding with the functions here.
         */
        @get:JvmName("isGuestProperty")
        val isGuest: Boolean
            get() = !Hawk.contains("SVYt2wf3y9ETg6FN")
        fun isGuest(): Boolean = isGuest
        @get:JvmName("acceptH") val acceptH get() = getAcceptH()
        @get:JvmName("contentTypeH") val contentTypeH get() = getContentTypeH()
        @get:JvmName("authorizationH") val authorizationH get() = getAuthorizationH()
        @get:JvmName("xAppLocaleH") val xAppLocaleH get() = getXAppLocaleH()

    }

}
