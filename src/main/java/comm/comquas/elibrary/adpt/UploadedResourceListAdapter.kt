/*
 * Feeds a RecyclerView with uploaded resources and supports paging by appending a loading row.
 * Each list entry reports through isLoadingView() whether it is that placeholder, which picks
 * between the resource row layout and the shared loading layout. Binding the last position calls
 * the load-more listener once. The caller then updates the list, calls setMoreDataAvailable(false)
 * when paging ends, and must call notifyDataChanged so the next page can be requested.
 */
package comm.comquas.elibrary.adpt

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import comm.comquas.docagov.uty.itf.MyAdapterOnLoadMoreListener
import comm.comquas.docagov.uty.itf.MyRecyclerViewRowClickListener
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.model.UploadedResourceListModel
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener

class UploadedResourceListAdapter(private var list: List<UploadedResourceListModel.Data>, private var rowClickListener: MyRecyclerViewRowClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes are returned by getItemViewType and tested again in onCreateViewHolder and
     * onBindViewHolder, so the two values must differ.
     */
    private var typeData: Int = 0
    private val typeLoad = 1
    private var isMoreDataAvailable = true
    private var loadMoreListener: MyAdapterOnLoadMoreListener? = null
    /**
     * Guards against asking for the same page twice: it is set when onLoadMore fires and cleared
     * only in notifyDataChanged.
     */
    private var isLoading = false

    class MyViewHolder(itemView: View, rowClickListener: MyRecyclerViewRowClickListener?) : RecyclerView.ViewHolder(
        itemView) {
        private val tv1 = itemView.findViewById<View>(R.id.tv1) as TextView
        private val tv2 = itemView.findViewById<View>(R.id.tv2) as TextView
        private val ivBanner = itemView.findViewById<View>(R.id.ivBanner) as ImageView
        private val rl = itemView.findViewById<View>(R.id.rl) as RelativeLayout

        init {
            itemView.setSafeOnClickListener {
                // adapterPosition is read at click time, so the listener gets the row's current
                // position rather than the one it was created at.
                rowClickListener?.onRowClicked(adapterPosition)
            }
        }

        fun bindData(dataModel: UploadedResourceListModel.Data, position: Int) {
            tv1.text = MyApp.displayMyanmarFont(
                dataModel.title)
            // The cover is loaded only when a medium-size URL is present; Picasso shows the
            // placeholder until the download finishes.
            if (!dataModel.coverImage?.medium.isNullOrEmpty()) {
                Picasso.get().load(dataModel.coverImage?.medium)
                    .placeholder(R.drawable.placeholder_16_9).into(ivBanner)
            }
        }
    }

    class LoadHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int {
        return list.size
    }

    override fun getItemViewType(position: Int): Int {
        return when (list[position].isLoadingView()) {
            false -> typeData
            true -> typeLoad
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == typeData) {
            val itemView = inflater.inflate(
                R.layout.viewholder_uploaded_resource_list, parent,
                false)
            MyViewHolder(itemView, rowClickListener)
        } else {
            val itemView = inflater.inflate(R.layout.viewholder_load, parent, false)
            LoadHolder(itemView)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Example: with 10 entries, binding position 9 sets isLoading and calls onLoadMore. Later
        // binds of position 9 do nothing until notifyDataChanged clears the flag. Nothing is
        // requested once setMoreDataAvailable(false) was called or while no listener is set.
        if (position >= itemCount - 1 && isMoreDataAvailable && !isLoading && null != loadMoreListener) {
            isLoading = true
            loadMoreListener?.onLoadMore()
        }
        // Loading rows need no data, so only resource rows are bound.
        if (getItemViewType(position) == typeData) {
            (holder as MyViewHolder).bindData(list[position], position)
        }
        holder.setIsRecyclable(false)
    }

    fun setMoreDataAvailable(moreDataAvailable: Boolean) {
        isMoreDataAvailable = moreDataAvailable
    }

    /* notifyDataSetChanged is final method so we can't override it
         call adapter.notifyDataChanged(); after update the list
         */
    fun notifyDataChanged() {
        notifyDataSetChanged()
        // Clearing isLoading after the refresh lets the next bind of the new last row request
        // another page.
        isLoading = false
    }

    fun isMoreDataAvailable(): Boolean {
        return isMoreDataAvailable
    }

    fun setLoadMoreListener(loadMoreListener: MyAdapterOnLoadMoreListener) {
        this.loadMoreListener = loadMoreListener
    }

}
