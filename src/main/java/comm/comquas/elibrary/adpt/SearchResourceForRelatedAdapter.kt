/*
 * Lists related-link candidates with the same paging scheme as the search list. The last bound row
 * triggers one onLoadMore, isLoading blocks further calls until notifyDataChanged, and
 * isMoreDataAvailable, a plain property here, switches paging off. Rows whose isLoadingView is
 * true get the viewholder_load layout. The other rows show a title, a cover icon and an add
 * control, and each tap reports the holder's position at that moment.
 */
package comm.comquas.elibrary.adpt

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import comm.comquas.docagov.uty.itf.MyAdapterOnLoadMoreListener
import comm.comquas.docagov.uty.itf.MyRecyclerViewRowClickListener2
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.model.SearchModel

/**
 * Candidates for a related link; tapping tvAdd reports onViewClicked with the row position.
 */
class SearchResourceForRelatedAdapter(
    private var list: List<SearchModel.Data>,
    private var clickListener: MyRecyclerViewRowClickListener2) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var typeData = 0
    private val typeLoad = 1
    private var isLoading = false
    private var loadMoreListener: MyAdapterOnLoadMoreListener? = null
    /**
     * The caller sets this false when no page is left, and the last-row check then stops calling
     * the listener.
     */
    var isMoreDataAvailable = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return if (viewType == typeData) {
            val view = inflater.inflate(R.layout.viewholder_search_resource_for_related, parent, false)
            MyViewHolder(view, clickListener)
        } else {
            val view = inflater.inflate(R.layout.viewholder_load, parent, false)
            LoadHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Triggers on the last position only. For 10 rows, binding index 9 with no request pending
        // sets isLoading and calls onLoadMore.
        if (position >= itemCount - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            isLoading = true
            loadMoreListener!!.onLoadMore()
        }

        if (this.getItemViewType(position) == typeData) {
            (holder as MyViewHolder).bindData(list[position], position)
        }

        // Kept out of the recycle pool, so ivIcon never shows a cover that bindData skipped
        // replacing for a row without a medium URL.
        holder.setIsRecyclable(false)
    }

    override fun getItemViewType(position: Int): Int {
        return if (list[position].isLoadingView) typeLoad else typeData
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /* call after the list is updated */
    fun notifyDataChanged() {
        notifyDataSetChanged()
        // The rebinding from notifyDataSetChanged happens on a later layout pass. isLoading is
        // therefore already false when the new last row binds, and that row may ask for the next
        // page.
        isLoading = false
    }

    fun setLoadMoreListener(loadMoreListener: MyAdapterOnLoadMoreListener) {
        this.loadMoreListener = loadMoreListener
    }

    class MyViewHolder(itemView: View, clickListener: MyRecyclerViewRowClickListener2?) : RecyclerView.ViewHolder(itemView) {
        private var tv1: TextView = itemView.findViewById(R.id.tv1)
        private var tvAdd: TextView = itemView.findViewById(R.id.tvAdd)
        private var ivIcon: ImageView = itemView.findViewById(R.id.ivIcon)

        init {
            itemView.setOnClickListener {
                clickListener?.onRowClicked(adapterPosition)
            }
            // The add control has its own listener, so a tap on it reports onViewClicked with the
            // tapped view instead of reaching the row's onRowClicked.
            tvAdd.setOnClickListener {
                clickListener?.onViewClicked(it, adapterPosition)
            }
        }

        fun bindData(dataModel: SearchModel.Data, position: Int) {
            tv1.text = MyApp.displayMyanmarFont(dataModel.title)

            if (!dataModel.coverImage?.medium.isNullOrEmpty()) {
                Picasso.get().load(dataModel.coverImage?.medium).placeholder(R.drawable.placeholder_16_9).into(ivIcon)
            }
        }
    }

    class LoadHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
