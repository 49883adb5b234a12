package comm.comquas.elibrary.uty

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object MyLocaleHelper {

    /**
     * A context whose resources use the given language; "" means the default, English.
     */
    fun wrap(context: Context, language: String): Context {
        val locale = if (language.isEmpty()) Locale.ENGLISH else Locale(language)
        // Built on a copy, so the configuration of the passed context stays unchanged.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }
}
