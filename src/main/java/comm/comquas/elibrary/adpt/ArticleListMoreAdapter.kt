/*
 * Shows a paged list of article rows in a RecyclerView and asks for the next page when the last
 * row is bound. onBindViewHolder fires the load-more listener once, guarded by isLoading, and the
 * caller must call notifyDataChanged after appending data to clear that guard. List entries
 * flagged as a loading view get a plain load row. Every other row shows title, body and thumbnail
 * through MyViewHolder, whose clicks report the row position.
 */
package comm.comquas.elibrary.adpt

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import comm.comquas.docagov.uty.itf.MyAdapterOnLoadMoreListener
import comm.comquas.docagov.uty.itf.MyRecyclerViewRowClickListener
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.model.ArticleListModel
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener

/**
 * The list is read directly by position and has no setter, so new pages must arrive through this
 * same list object before notifyDataChanged is called.
 */
class ArticleListMoreAdapter(private var list: List<ArticleListModel.Data>,
                             private var rowClickListener: MyRecyclerViewRowClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set when onLoadMore fires and cleared only by notifyDataChanged, so at most one load request
     * is pending at a time.
     */
    private var isLoading = false
    private var loadMoreListener: MyAdapterOnLoadMoreListener? = null

    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder to choose the
     * layout.
     */
    private var typeData = 0
    private val typeLoad = 1
    private var isMoreDataAvailable = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val holder: RecyclerView.ViewHolder
        holder = if (viewType == typeData) {
            val view = inflater.inflate(R.layout.viewholder_manage_user_list_more, parent, false)
            MyViewHolder(view, rowClickListener)
        } else {
            val view = inflater.inflate(R.layout.viewholder_load, parent, false)
            LoadHolder(view)
        }

        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Triggers on the last position: with 10 items, binding position 9 requests more, unless a
        // load is already pending, no more data is flagged, or no listener is set.
        if (position >= itemCount - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            isLoading = true
            loadMoreListener!!.onLoadMore()
        }

        if (getItemViewType(position) == typeData) {
            (holder as MyViewHolder).bindData(list[position], position)
        }

        // Holders are never handed back for reuse, so each bound row keeps its own views; a row
        // with no thumbnail therefore shows the layout's own image rather than one left by another
        // row.
        holder.setIsRecyclable(false)
    }

    override fun getItemViewType(position: Int): Int {
        // Entries marked isLoadingView render as the load row instead of article data.
        return if (list[position].isLoadingView)
            typeLoad
        else {
            typeData
        }
    }

    class MyViewHolder(itemView: View, rowClickListener: MyRecyclerViewRowClickListener?) :
        RecyclerView.ViewHolder(itemView) {

        private val tv1 = itemView.findViewById<View>(R.id.tv1) as TextView
        private val tv2 = itemView.findViewById<View>(R.id.tv2) as TextView
        private val ivIcon = itemView.findViewById<View>(R.id.ivIcon) as ImageView

        init {
            itemView.setSafeOnClickListener {
                // adapterPosition is read at click time, so it reflects the row's current index
                // even after items are inserted.
                rowClickListener?.onRowClicked(adapterPosition)
            }
        }

        @SuppressLint("SetTextI18n")
        fun bindData(dataModel: ArticleListModel.Data, position: Int) {
            tv1.text = MyApp.displayMyanmarFont(dataModel.title).toString()
            tv2.text = MyApp.displayMyanmarFont(dataModel.body).toString()

            // Picasso loads only when a thumbnail URL is present, and the placeholder shows until
            // the image arrives.
            if (!dataModel.thumbImage.isNullOrEmpty()) {
                Picasso.get()
                    .load(dataModel.thumbImage)
                    .placeholder(R.drawable.placeholder_16_9)
                    .into(ivIcon)
            }
        }

    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun setMoreDataAvailable(moreDataAvailable: Boolean) {
        isMoreDataAvailable = moreDataAvailable
    }

    /* notifyDataSetChanged is final method so we can't override it
         call adapter.notifyDataChanged(); after update the list
         */
    fun notifyDataChanged() {
        // Refreshes all rows first, then reopens the load-more guard so the next bind of the last
        // row can request another page.
        notifyDataSetChanged()
        isLoading = false
    }

    fun setLoadMoreListener(loadMoreListener: MyAdapterOnLoadMoreListener) {
        this.loadMoreListener = loadMoreListener
    }


    class LoadHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


    fun selectedItem() {
        /**
         * Redraws every row without touching isLoading, so a pending load stays pending.
         */
        notifyDataSetChanged()
    }

    fun defaultSelectedItem() {

    }

    fun isMoreDataAvailable() = isMoreDataAvailable
}
