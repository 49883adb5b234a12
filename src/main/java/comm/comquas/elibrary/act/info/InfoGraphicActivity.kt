/*
 * Shows a series of swipeable pages with a tab indicator, and treats the third page (index 2) as
 * the end of the walkthrough. Skip, or Next on that page, marks a user action, so the shared back
 * path stores the "info" flag in Hawk. A back press without such an action returns RESULT_OK and
 * leaves the flag unstored.
 */
package comm.comquas.elibrary.act.info

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.orhanobut.hawk.Hawk

import comm.comquas.elibrary.R

import kotlinx.android.synthetic.main.activity_info_graphic.*

class InfoGraphicActivity : AppCompatActivity() {
    // Set only by Skip or by Next on index 2. onBackPressed reads it to choose between saving the
    // flag and returning a result.
    private var haveUserAction = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info_graphic)

        viewPager.adapter = ViewPagerAdapter(supportFragmentManager)
        tabLayout.setupWithViewPager(viewPager,true)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                if (position == 2) {
                    tvNext.text = "DONE"
                } else {
                    tvNext.text = "NEXT"
                }
            }
        })
        tvSkip.setOnClickListener {
            haveUserAction = true
            onBackPressed()
        }
        tvNext.setOnClickListener {
            if (viewPager.currentItem == 2){
                haveUserAction = true
                onBackPressed()
            } else {
                // From index 0 this moves to 1, and onPageSelected then resets the label, so only
                // reaching index 2 shows DONE.
                viewPager.currentItem = viewPager.currentItem + 1
            }
        }
    }

    override fun onBackPressed() {
        if (haveUserAction) {
            Hawk.put("info",true)
            super.onBackPressed()
        } else {
            setResult(Activity.RESULT_OK, Intent())
            finish()
        }
    }
}
