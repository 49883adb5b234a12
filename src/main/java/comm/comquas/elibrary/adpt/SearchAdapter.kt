/*
 * Shows SearchModel.Data rows in a RecyclerView and pages them in. Binding the last row calls the
 * load-more listener, and isLoading holds off repeat calls until notifyDataChanged.
 * isMoreDataAvailable stops paging once the caller clears it. The adapter keeps the list reference
 * it was given and has no setter, so the caller grows that same list and then calls
 * notifyDataChanged.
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
import comm.comquas.docagov.uty.itf.MyRecyclerViewRowClickListener
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.model.SearchModel

/**
 * Search results (title and cover); rows flagged isLoadingView show the load spinner.
 * The paging flag is read and written both as a property and through the functions.
 */
class SearchAdapter(
    private var list: List<SearchModel.Data>,
    private var rowClickListener: MyRecyclerViewRowClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var typeData = 0
    private val typeLoad = 1
    private var isLoading = false
    private var loadMoreListener: MyAdapterOnLoadMoreListener? = null
    /**
     * Without these names the property's JVM accessors would be isMoreDataAvailable() and
     * setMoreDataAvailable(Boolean), which would clash with the two functions below.
     */
    @get:JvmName("getIsMoreDataAvailable") @set:JvmName("setIsMoreDataAvailable")
    var isMoreDataAvailable = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return if (viewType == typeData) {
            val view = inflater.inflate(R.layout.viewholder_search, parent, false)
            MyViewHolder(view, rowClickListener)
        } else {
            val view = inflater.inflate(R.layout.viewholder_load, parent, false)
            LoadHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Fires only when the last row binds. With 20 rows, binding position 19 calls onLoadMore
        // once. An empty list binds nothing, so it never asks for a first page this way.
        if (position >= itemCount - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            isLoading = true
            loadMoreListener!!.onLoadMore()
        }

        // Placeholder rows got a LoadHolder and are left unbound.
        if (this.getItemViewType(position) == typeData) {
            (holder as MyViewHolder).bindData(list[position], position)
        }

        // While this is false, RecyclerView will not reuse the holder for another position. A
        // cover that bindData skipped replacing, because a row has no medium URL, therefore cannot
        // carry over.
        holder.setIsRecyclable(false)
    }

    override fun getItemViewType(position: Int): Int {
        return if (list[position].isLoadingView) typeLoad else typeData
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun isMoreDataAvailable(): Boolean {
        return isMoreDataAvailable
    }

    fun setMoreDataAvailable(moreDataAvailable: Boolean) {
        isMoreDataAvailable = moreDataAvailable
    }

    /* call after the list is updated */
    fun notifyDataChanged() {
        notifyDataSetChanged()
        // This is the only reset of isLoading. It must also be called after a failed page request,
        // or onLoadMore never fires again.
        isLoading = false
    }

    fun setLoadMoreListener(loadMoreListener: MyAdapterOnLoadMoreListener) {
        this.loadMoreListener = loadMoreListener
    }

    class MyViewHolder(itemView: View, rowClickListener: MyRecyclerViewRowClickListener?) :
        RecyclerView.ViewHolder(itemView) {

        private var tv1: TextView = itemView.findViewById<View>(R.id.tv1) as TextView
        private var ivBanner: ImageView = itemView.findViewById<View>(R.id.ivBanner) as ImageView

        init {
            // Reads adapterPosition at tap time, which follows later inserts and is -1
            // (NO_POSITION) while the row is being removed.
            itemView.setOnClickListener { rowClickListener?.onRowClicked(adapterPosition) }
        }

        fun bindData(dataModel: SearchModel.Data, position: Int) {
            tv1.text = (MyApp.displayMyanmarFont(dataModel.title))

            if (!dataModel.coverImage?.medium.isNullOrEmpty()) {
                Picasso.get().load(dataModel.coverImage?.medium).placeholder(R.drawable.placeholder_16_9).into(ivBanner)
            }
        }
    }

    class LoadHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
