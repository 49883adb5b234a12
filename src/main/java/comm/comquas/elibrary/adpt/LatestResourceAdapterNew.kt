/*
 * Feeds a RecyclerView with LatestResourceModel.Data rows, drawing rows whose isLoadingView flag
 * is set with the load layout and all others with the resource layout. Binding the last position
 * asks the load-more listener for the next page and marks the adapter as loading. The caller then
 * adds to the shared list and calls notifyDataChanged, which redraws and clears that mark.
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
import comm.comquas.elibrary.model.home.LatestResourceModel
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener

class LatestResourceAdapterNew (private var list: MutableList<LatestResourceModel.Data>,private var rowClickListener: MyRecyclerViewRowClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var typeData = 0
    private val typeLoad = 1

    /**
     * Callers set this to false once no further pages exist, which stops all later load-more
     * requests.
     */
    var isMoreDataAvailable = true
    /**
     * Stays true from the onLoadMore call until notifyDataChanged runs, so repeated binds of the
     * last row fire one request.
     */
    private var isLoading = false
    private var loadMoreListener: MyAdapterOnLoadMoreListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == typeData) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.viewholder_latest_resource, parent, false)
            MyViewHolder(view, rowClickListener)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.viewholder_load, parent, false)
            LoadHolder(view)
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Request the next page once the last row is bound
        if (position >= itemCount - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            // With 10 rows, binding position 9 passes 9 >= 9 and fires the request; the flag is
            // set first so it is not repeated while pending.
            isLoading = true
            loadMoreListener!!.onLoadMore()
        }
        val viewType = getItemViewType(position)
        if (viewType == typeData) (holder as MyViewHolder).bindData(list[position], position)
        // Keeps RecyclerView from returning this holder to its pool for reuse at another position.
        holder.setIsRecyclable(false)
    }

    override fun getItemViewType(position: Int): Int {
        // The type depends only on the row's isLoadingView flag, wherever the caller puts that
        // row.
        return if (list[position].isLoadingView) typeLoad else typeData
    }

    class MyViewHolder(itemView: View, rowClickListener: MyRecyclerViewRowClickListener?) :
        RecyclerView.ViewHolder(itemView) {
        private var tv1 = itemView.findViewById(R.id.tv1) as TextView
        private var tv2 = itemView.findViewById(R.id.tv2) as TextView
        private var ivBanner = itemView.findViewById(R.id.ivBanner) as ImageView
        private var rl = itemView.findViewById(R.id.rl) as RelativeLayout

        init {
            // adapterPosition is read at click time, so the reported index follows the row's
            // current place in the adapter.
            itemView.setSafeOnClickListener {
                rowClickListener?.onRowClicked(
                    adapterPosition
                )
            }
        }

        fun bindData(dataModel: LatestResourceModel.Data, position: Int) {
            tv1.text = MyApp.displayMyanmarFont(dataModel.title)
            // The cover is requested only when a medium URL is non-empty; otherwise no image load
            // starts.
            if(dataModel.coverImage?.medium.isNullOrEmpty()==false) Picasso.get().load(dataModel.coverImage?.medium).placeholder(
                comm.comquas.elibrary.R.drawable.placeholder_16_9).into(ivBanner)

        }

    }

    class LoadHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount() = list.size

    fun notifyDataChanged() {
        // Redraws before clearing isLoading, so the next bind of the last row can request another
        // page.
        notifyDataSetChanged()
        isLoading = false
    }

    fun setLoadMoreListener(loadMoreListener: MyAdapterOnLoadMoreListener) {
        // Until this is called, binding the last row never requests more data.
        this.loadMoreListener = loadMoreListener
    }


}
