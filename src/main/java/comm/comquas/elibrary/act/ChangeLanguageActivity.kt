/*
 * Lets the user switch the language value stored under the Hawk key selected_language. The button
 * toggles the value and restarts the screen, so MyBaseActivity.attachBaseContext applies the new
 * locale. The popup instead calls languageChange, which only stores the value and updates the flag
 * and label. Back navigation relaunches MainActivity in a cleared task.
 */
package comm.comquas.elibrary.act

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import androidx.appcompat.widget.PopupMenu
import com.orhanobut.hawk.Hawk
import comm.comquas.elibrary.R
import kotlinx.android.synthetic.main.activity_change_language.*

class ChangeLanguageActivity : MyBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_language)
        setupToolbar()

        btn.setOnClickListener {

            // Any stored value other than the English resource string switches to English; only an
            // exact match switches to Myanmar.
            if(Hawk.get("selected_language", "")==resources.getString(R.string.selectedEnglishLanguage)){
                Hawk.put("selected_language", resources.getString(R.string.selectedMyanmarLanguage))
            }else{
                Hawk.put("selected_language", resources.getString(R.string.selectedEnglishLanguage))
            }

            // Finishing and then starting the same intent recreates this activity, so
            // attachBaseContext runs again with the newly stored language.
            finish()
            startActivity(intent)

        }

        setupSelectedLanguage()
        llSelectedLanguage.setOnClickListener {

            val popup: PopupMenu
            popup = PopupMenu(this@ChangeLanguageActivity, llSelectedLanguage, Gravity.RIGHT)

            // Item ids 0 and 1 are the values the click listener's when branches test.
            popup.menu.add(Menu.FIRST, 0, 0, getString(R.string.language_english)).setIcon(R.mipmap.ic_uk_round)
            popup.menu.add(Menu.FIRST, 1, 1, getString(R.string.language_myanmar)).setIcon(R.mipmap.ic_myanmar_round)

            // Force the popup to show the menu item icons
            try {
                val fieldPopup = PopupMenu::class.java.getDeclaredField("mPopup")
                fieldPopup.isAccessible = true
                val mPopup = fieldPopup.get(popup)
                mPopup.javaClass
                    .getDeclaredMethod("setForceShowIcon", java.lang.Boolean.TYPE)
                    .invoke(mPopup, true)
            } catch (e: Exception) {
                // If reflection fails the popup shows without icons; the menu item handler below
                // is still attached.
            } finally {
                // Placed in finally so the menu shows whether or not the reflection succeeded.
                popup.show()
            }

            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    0 -> {
// EN
                        languageChange(true)
                    }
                    1 -> {
// MM
                        languageChange(false)
                    }
                }
                // Returning true marks the click as handled, whichever item was tapped.
                true
            }

        }




    }


    private fun setupToolbar(){
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    // Stores the picked language, unless already stored, and updates the flag icon and label to
    // match, without restarting the screen.
    fun languageChange(toEnglish: Boolean){
        // Any stored value other than the English resource string counts as Myanmar: with English
        // stored, languageChange(true) returns here, and with anything else stored,
        // languageChange(false) does.
        if ((Hawk.get("selected_language", "") == resources.getString(R.string.selectedEnglishLanguage)) == toEnglish) return
        if(!toEnglish){
            Hawk.put("selected_language", resources.getString(R.string.selectedMyanmarLanguage))
            ivSelectedLanguage.setImageResource(R.mipmap.ic_myanmar_round)
            tvSelectedLanguage.text = getString(R.string.language_myanmar)
        }else{
            Hawk.put("selected_language", resources.getString(R.string.selectedEnglishLanguage))
            ivSelectedLanguage.setImageResource(R.mipmap.ic_uk_round)
            tvSelectedLanguage.text = getString(R.string.language_english)
        }


    }

    private fun setupSelectedLanguage(){
        // Follows the same rule as languageChange: only the English resource string shows the UK
        // flag, and every other value shows Myanmar.
        if(Hawk.get("selected_language", "")==resources.getString(R.string.selectedEnglishLanguage)){
            ivSelectedLanguage.setImageResource(R.mipmap.ic_uk_round)
            tvSelectedLanguage.text = getString(R.string.language_english)
        }else{

            ivSelectedLanguage.setImageResource(R.mipmap.ic_myanmar_round)
            tvSelectedLanguage.text = getString(R.string.language_myanmar)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        val myIntent = Intent(this, MainActivity::class.java)
        // NEW_TASK with CLEAR_TASK removes the existing activities, so MainActivity is created
        // fresh and its attachBaseContext reads the stored language.
        myIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK;
        startActivity(myIntent)

    }
}
