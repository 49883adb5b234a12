/*
 * Binds MyDummyModel rows for endless scrolling: ordinary rows get a name-and-category holder, and
 * rows flagged isLoadingView get a plain loading holder. Binding the last position asks the
 * load-more listener for the next page. The isLoading flag then blocks repeat requests until the
 * owner calls notifyDataChanged, and setMoreDataAvailable(false) stops requests altogether. Row
 * clicks hand the adapter position to the row click listener.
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
import comm.comquas.elibrary.R
import comm.comquas.elibrary.model.MyDummyModel

class UploadedAdapter(
    private var list: List<MyDummyModel>,
    private var rowClickListener: MyRecyclerViewRowClickListener
) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These are the view-type codes returned by getItemViewType and tested in onCreateViewHolder.
     */
    private var typeData = 0
    private val typeLoad = 1

    private var isMoreDataAvailable = true
    private var isLoading = false

    private var loadMoreListener: MyAdapterOnLoadMoreListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val holder: RecyclerView.ViewHolder

        if (viewType == typeData) {
            val view = inflater.inflate(R.layout.viewholder_favourite, parent, false)
            holder = MyViewHolder(view, rowClickListener)
        } else {
            val view = inflater.inflate(R.layout.viewholder_load, parent, false)
            holder = LoadHolder(view)
        }

        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // With 20 rows, the request fires when position 19 binds; rebinding that row before new
        // data arrives does nothing while isLoading is true.
        if (position >= itemCount - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            isLoading = true
            loadMoreListener!!.onLoadMore()
        }

        if (getItemViewType(position) == typeData)
            (holder as MyViewHolder).bindData(list[position], position)

        // RecyclerView does not put these holders back into its pool, so rows that return to view
        // get new holders from onCreateViewHolder.
        holder.setIsRecyclable(false)
    }

    override fun getItemViewType(position: Int): Int {
        var result = typeData
        if (list[position].isLoadingView)
            result = typeLoad
        return result
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun setMoreDataAvailable(moreDataAvailable: Boolean) {
        isMoreDataAvailable = moreDataAvailable
    }

    /* notifyDataChanged after more data is retrieved */
    fun notifyDataChanged() {
        notifyDataSetChanged()
        // isLoading is reset only here, so the owner must call this after each page arrives, or no
        // further onLoadMore calls follow.
        isLoading = false
    }

    fun setLoadMoreListener(loadMoreListener: MyAdapterOnLoadMoreListener) {
        this.loadMoreListener = loadMoreListener
    }


    class MyViewHolder(itemView: View, rowClickListener: MyRecyclerViewRowClickListener?) :
            RecyclerView.ViewHolder(itemView) {
        private val tv1 = itemView.findViewById(R.id.tvNameFromViewHolderFavourite) as TextView
        private val tv2 = itemView.findViewById(R.id.tvCategoryFromViewHolderFavourite) as TextView
        private val ivBanner = itemView.findViewById(R.id.ivBanner) as ImageView
        private val rl = itemView.findViewById(R.id.rlFromViewHolderFavourite) as RelativeLayout

        init {
            // adapterPosition is read when the click happens, so it matches the row's place in the
            // list at that moment.
            itemView.setOnClickListener { rowClickListener?.onRowClicked(adapterPosition) }
        }

        fun bindData(dataModel: MyDummyModel, position: Int) {
            tv1.text = dataModel.name
            tv2.text = dataModel.category
        }
    }

    class LoadHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * This only rebinds every row; the adapter keeps no selection state of its own.
     */
    fun selectedItem(){
        notifyDataSetChanged()
    }

    fun defaultSelectedItem(){
    }
}
