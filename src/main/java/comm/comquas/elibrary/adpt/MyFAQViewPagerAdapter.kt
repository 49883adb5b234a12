/*
 * Supplies FAQ tab pages to a ViewPager, with the page count fixed by the constructor.
 * FragmentStatePagerAdapter calls getItem on demand, and each position gets a new FAQFragment.
 */
package comm.comquas.elibrary.adpt

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import comm.comquas.elibrary.frag.FAQFragment

class MyFAQViewPagerAdapter(fm: FragmentManager, internal var mNumOfTabs: Int) : FragmentStatePagerAdapter(fm) {
    /**
     * Every branch passes the position as a string plus an empty second argument.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> {
                FAQFragment.newInstance("0", "")
            }

            1 -> {
                FAQFragment.newInstance("1", "")
            }

            2 -> {
                FAQFragment.newInstance("2", "")
            }

            3 -> {
                FAQFragment.newInstance("3", "")
            }

            else -> FAQFragment.newInstance(position.toString(), "")
        }
    }

    override fun getCount(): Int {
        return mNumOfTabs
    }
}
