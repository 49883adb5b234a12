/*
 * Shows MyDummyModel rows in a RecyclerView with the same paging scheme as the resource adapter:
 * rows flagged isLoadingView get the load layout, and binding the last position calls the
 * load-more listener once until notifyDataChanged clears the loading mark. Data rows show a name
 * and a category and report taps as adapter positions.
 */
package comm.comquas.elibrary.adpt

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import comm.comquas.docagov.uty.itf.MyAdapterOnLoadMoreListener
import comm.comquas.docagov.uty.itf.MyRecyclerViewRowClickListener
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.model.MyDummyModel

/**
 * The caller keeps ownership of the list; additions appear only after a notify call.
 */
class LatestResourcesAdapterDummy (private var list: MutableList<MyDummyModel>,private var rowClickListener: MyRecyclerViewRowClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var typeData = 0
    private val typeLoad = 1

    /**
     * Setting this false stops all further onLoadMore calls, even when the last row is bound
     * again.
     */
    var isMoreDataAvailable = true
    private var isLoading = false
    private var loadMoreListener: MyAdapterOnLoadMoreListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == typeData) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.viewholder_latest_resource_dummy, parent, false)
            MyViewHolder(view, rowClickListener)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.viewholder_load, parent, false)
            LoadHolder(view)
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Request the next page once the last row is bound
        if (position >= itemCount - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            // Marked before the callback so the last row's repeated binds during the pending load
            // do not request again.
            isLoading = true
            loadMoreListener!!.onLoadMore()
        }
        val viewType = getItemViewType(position)
        if (viewType == typeData) (holder as MyViewHolder).bindData(list[position], position)
        // These holders never go back to the recycling pool.
        holder.setIsRecyclable(false)
    }

    override fun getItemViewType(position: Int): Int {
        // A row with isLoadingView set maps to typeLoad, which onCreateViewHolder turns into a
        // LoadHolder that gets no data bound.
        return if (list[position].isLoadingView) typeLoad else typeData
    }

    class MyViewHolder(itemView: View, rowClickListener: MyRecyclerViewRowClickListener?) :
        RecyclerView.ViewHolder(itemView) {
        private var tv1 = itemView.findViewById(R.id.tv1) as TextView
        private var tv2 = itemView.findViewById(R.id.tv2) as TextView
        private var ivBanner = itemView.findViewById(R.id.ivBanner) as ImageView
        private var rl = itemView.findViewById(R.id.rl) as RelativeLayout

        init {
            // A plain listener, so every tap is reported, including rapid repeats.
            itemView.setOnClickListener {
                rowClickListener?.onRowClicked(
                    adapterPosition
                )
            }
        }
        /**
         * Writes the name through MyApp.displayMyanmarFont and the category as given.
         */
        fun bindData(dataModel: MyDummyModel, position: Int) {
            tv1.text = MyApp.displayMyanmarFont(dataModel.name)
            tv2.text = dataModel.category
        }
    }

    class LoadHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount() = list.size

    fun defaultSelectedItem(){
    }

    fun selectedItem() {
        // Redraws all rows without touching isLoading.
        notifyDataSetChanged()
    }
    fun notifyDataChanged() {
        // Must follow each page the caller adds, or isLoading stays true and no further page is
        // requested.
        notifyDataSetChanged()
        isLoading = false
    }

    fun setLoadMoreListener(loadMoreListener: MyAdapterOnLoadMoreListener) {
        this.loadMoreListener = loadMoreListener
    }


}
