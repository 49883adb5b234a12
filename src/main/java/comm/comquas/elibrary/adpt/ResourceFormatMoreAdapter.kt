/*
 * Shows search results as rows with a title and a cover image in a RecyclerView. Items flagged
 * isLoadingView become empty loading rows. Binding the last position asks the
 * MyAdapterOnLoadMoreListener for the next page once. isLoading blocks repeat requests until the
 * owner updates the list and calls notifyDataChanged, and setMoreDataAvailable(false) ends paging.
 * Row taps report the holder's adapter position to MyRecyclerViewRowClickListener.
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
import comm.comquas.elibrary.model.SearchModel

class ResourceFormatMoreAdapter(
    private var list: List<SearchModel.Data>,
    private var rowClickListener: MyRecyclerViewRowClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View-type codes shared by getItemViewType and onCreateViewHolder; anything but typeData
     * inflates viewholder_load.
     */
    private var typeData = 0
    private val typeLoad = 1
    private var isLoading = false //For loading status check
    private var loadMoreListener: MyAdapterOnLoadMoreListener? = null
    private var isMoreDataAvailable = true

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return if (viewType == typeData) {
            val view = inflater.inflate(R.layout.viewholder_resource_format_more, parent, false)
            MyViewHolder(view,rowClickListener)
        } else {
            val view = inflater.inflate(R.layout.viewholder_load, parent, false)
            LoadHolder(view)
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // With 20 items, binding position 19 calls onLoadMore once. The check also runs for a
        // loading row sitting at the end of the list.
        if (position >= itemCount - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            isLoading = true
            loadMoreListener!!.onLoadMore()
        }

        // Loading rows are LoadHolders and need no binding, so only data rows are cast and filled.
        if (this.getItemViewType(position) == typeData) {
            (holder as MyViewHolder).bindData(list[position],position)
        }

        // Bound holders are never recycled, so each keeps its own view.
        holder.setIsRecyclable(false)

    }

    override fun getItemViewType(position: Int): Int {
        // A caller shows a spinner by placing a Data with isLoadingView set, usually at the end of
        // the list.
        return  if (list[position].isLoadingView) {
            typeLoad
        } else {
            typeData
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
        // Clearing isLoading here re-arms the load-more check, so call this after each page is
        // added.
        notifyDataSetChanged()
        isLoading = false
    }

    fun setLoadMoreListener(loadMoreListener: MyAdapterOnLoadMoreListener) {
        this.loadMoreListener = loadMoreListener
    }

    class MyViewHolder(itemView: View, rowClickListener: MyRecyclerViewRowClickListener?) :
        RecyclerView.ViewHolder(itemView) {

        private var tv1: TextView = itemView.findViewById<View>(R.id.tv1) as TextView
        private var tv2: TextView = itemView.findViewById<View>(R.id.tv2) as TextView
        private var ivBanner: ImageView = itemView.findViewById<View>(R.id.ivBanner) as ImageView
        private var rl: RelativeLayout = itemView.findViewById<View>(R.id.rl) as RelativeLayout

        init {
            // adapterPosition is read at tap time, so it follows the row's current place.
            itemView.setOnClickListener { rowClickListener?.onRowClicked(adapterPosition) }
        }

        fun bindData(
            dataModel: SearchModel.Data,
            position: Int
        ) {

            tv1.text = (MyApp.displayMyanmarFont(dataModel.title))

             // Picasso shows placeholder_16_9 while loading. An empty or missing medium URL skips
             // the load, leaving the layout's default image.
             if(!dataModel.coverImage?.medium.isNullOrEmpty()) {
                 Picasso.get().load(dataModel.coverImage?.medium).placeholder(R.drawable.placeholder_16_9).into(ivBanner)
             }

        }
    }

    class LoadHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun selectedItem() {
        /**
         * Redraws every row without resetting isLoading.
         */
        notifyDataSetChanged()
    }

    fun defaultSelectedItem() {

    }

}
