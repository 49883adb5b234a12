package comm.comquas.elibrary.act.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import comm.comquas.elibrary.R

/**
 * The three first-run pages; InfoGraphicActivity treats index 2 as the last.
 */
class ViewPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
        return InfoPageFragment.newInstance(position)
    }

    override fun getCount(): Int {
        return 3
    }
}

/**
 * One page: an image and a line of text, picked by the page index.
 */
class InfoPageFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_info_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val position = arguments?.getInt(ARG_POSITION) ?: 0
        view.findViewById<ImageView>(R.id.ivInfo).setImageResource(images[position])
        view.findViewById<TextView>(R.id.tvInfo).setText(texts[position])
    }

    companion object {
        private const val ARG_POSITION = "position"
        private val images = intArrayOf(R.drawable.round_local_library_24, R.drawable.baseline_star_24, R.drawable.round_drafts_24)
        private val texts = intArrayOf(R.string.info_page_1, R.string.info_page_2, R.string.info_page_3)

        fun newInstance(position: Int) = InfoPageFragment().apply {
            arguments = Bundle().apply { putInt(ARG_POSITION, position) }
        }
    }
}
