package comm.comquas.elibrary.act.othergroup

import android.os.Bundle
import com.google.android.material.tabs.TabLayout
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.MyBaseActivity
import comm.comquas.elibrary.adpt.MyFAQViewPagerAdapter
import comm.comquas.elibrary.uty.frag.MyOnFragmentInteractionListener
import kotlinx.android.synthetic.main.activity_faq.*

/**
 * Hosts the four FAQ tabs (all, general, learning, e-library); each tab is a FAQFragment.
 */
class FAQActivity : MyBaseActivity(), MyOnFragmentInteractionListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)

        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.home_nav_faq)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        tabLayout.addTab(tabLayout.newTab().setText("All"))
        tabLayout.addTab(tabLayout.newTab().setText("General"))
        tabLayout.addTab(tabLayout.newTab().setText("Learning"))
        tabLayout.addTab(tabLayout.newTab().setText("E-Library"))

        viewPager.adapter = MyFAQViewPagerAdapter(supportFragmentManager, tabLayout.tabCount)
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(viewPager))
    }

    // The FAQ pages only report that they are shown; the toolbar stays as it is.
    override fun onFragmentInteraction(from: String?) {
    }
}
