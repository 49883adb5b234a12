/*
 * Shows downloaded items in a RecyclerView, one row per DownloadedDataModel with a title and a
 * banner image loaded by Picasso. It uses the same load-more mechanism as the article adapter.
 * Binding the last row calls the listener once, and notifyDataChanged must follow a list update to
 * allow the next call. Row clicks pass the adapter position to the supplied row click listener.
 */
package comm.comquas.elibrary.adpt

import android.annotation.SuppressLint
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
import comm.comquas.elibrary.R
import comm.comquas.elibrary.uty.download.DownloadedDataModel

/**
 * Rows are read straight from this list by index, and there is no setter, so updates must be made
 * to the same list object.
 */
class DownloadedDataAdapter(private var list: List<DownloadedDataModel>,
                             private var rowClickListener: MyRecyclerViewRowClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Blocks repeat onLoadMore calls until notifyDataChanged resets it.
     */
    private var isLoading = false
    private var loadMoreListener: MyAdapterOnLoadMoreListener? = null

    private var typeData = 0
    private val typeLoad = 1
    private var isMoreDataAvailable = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val holder: RecyclerView.ViewHolder
        holder = if (viewType == typeData) {
            val view = inflater.inflate(R.layout.viewholder_downloaded, parent, false)
            MyViewHolder(view, rowClickListener)
        } else {
            val view = inflater.inflate(R.layout.viewholder_load, parent, false)
            LoadHolder(view)
        }

        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // With 5 downloads, binding position 4 calls onLoadMore, provided more data is flagged
        // available, no load is pending and a listener is registered.
        if (position >= itemCount - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            isLoading = true
            loadMoreListener!!.onLoadMore()
        }

        if (getItemViewType(position) == typeData) {
            (holder as MyViewHolder).bindData(list[position], position)
        }

        // Turns off recycling for this holder, so every row keeps its own inflated views.
        holder.setIsRecyclable(false)
    }

    override fun getItemViewType(position: Int): Int {
        // Every position reports the data type, so each row inflates viewholder_downloaded and
        // binds through MyViewHolder.
        return typeData
    }

    class MyViewHolder(itemView: View, rowClickListener: MyRecyclerViewRowClickListener?) :
        RecyclerView.ViewHolder(itemView) {

        private val tv1 = itemView.findViewById<View>(R.id.tv1) as TextView
        private val tv2 = itemView.findViewById<View>(R.id.tv2) as TextView
        private val ivBanner = itemView.findViewById<View>(R.id.ivBanner) as ImageView
        private val rl = itemView.findViewById<View>(R.id.rl) as RelativeLayout

        init {
            // adapterPosition is read at click time, so it reflects the row's current place in the
            // adapter.
            itemView.setOnClickListener {
                rowClickListener?.onRowClicked(adapterPosition)
            }
        }

        @SuppressLint("SetTextI18n")
        fun bindData(dataModel: DownloadedDataModel, position: Int) {
            tv1.text = dataModel.title

            // The URL is converted to text before the blank check. When that text is blank no
            // request is made, and the banner keeps what the layout gives it.
            if (!dataModel.imageUrl.toString().isNullOrBlank()) {
                Picasso.get()
                    .load(dataModel.imageUrl)
                    .placeholder(R.drawable.placeholder_16_9)
                    .into(ivBanner)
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
        // Redraws all rows, then clears isLoading so that binding the last row can trigger another
        // page.
        notifyDataSetChanged()
        isLoading = false
    }

    fun setLoadMoreListener(loadMoreListener: MyAdapterOnLoadMoreListener) {
        this.loadMoreListener = loadMoreListener
    }


    class LoadHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }


    fun selectedItem() {
        // Full redraw only, and isLoading stays as it was.
        notifyDataSetChanged()
    }



    fun defaultSelectedItem() {

    }

}
