/*
 * Shows a paged list of related resources. Each row has a title, a description with HTML removed,
 * a cover image loaded by Picasso and a remove view. The host supplies the list and a row
 * listener, then registers a load-more listener. When the last row is bound, the adapter asks for
 * the next page once; isLoading blocks further requests until the host calls notifyDataChanged
 * after appending data. Taps on the row and on the remove view both go to the same listener, with
 * the holder's current adapter position.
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
import comm.comquas.elibrary.model.ResourceRelatedListModel

class ResourceRelatedListAdapter(private var list: List<ResourceRelatedListModel.Data>, private var rowClickListener: MyRecyclerViewRowClickListener2) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Set when a page request fires and cleared only by notifyDataChanged, so at most one request
     * is outstanding at a time.
     */
    private var isLoading = false
    private var loadMoreListener: MyAdapterOnLoadMoreListener? = null
    private var typeData: Int = 0
    private val typeLoad = 1
    private var isMoreDataAvailable = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return if (viewType == typeData) {
            val view = layoutInflater.inflate(R.layout.viewholder_resource_related_list, parent, false)
            MyViewHolder(view, rowClickListener)
        } else {
            val view = layoutInflater.inflate(R.layout.viewholder_load, parent, false)
            LoadHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Binding the last row starts the next page: with 20 items, position 19 passes because 19
        // >= 19. Nothing fires for an empty list, since no row is ever bound.
        if (position >= itemCount - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            isLoading = true
            loadMoreListener!!.onLoadMore()
        }

        if (getItemViewType(position) == typeData) {
            (holder as MyViewHolder).bindData(list[position], position)
        }

        // Each bound holder is flagged as not recyclable, so RecyclerView does not reuse it for
        // another position.
        holder.setIsRecyclable(false)
    }

    override fun getItemViewType(position: Int): Int {
        return typeData
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun setMoreDataAvailable(moreDataAvailable: Boolean) {
        isMoreDataAvailable = moreDataAvailable
    }

    /**
     * Call this after changing the backing list. It redraws every row and then reopens the
     * load-more gate.
     */
    fun notifyDataChanged() {
        notifyDataSetChanged()
        isLoading = false
    }

    fun setLoadMoreListener(loadMoreListener: MyAdapterOnLoadMoreListener) {
        this.loadMoreListener = loadMoreListener
    }

    fun defaultSelectedItem() {

    }

    fun selectedItem() {
        notifyDataSetChanged()
    }

    fun isMoreDataAvailable(): Boolean {
        return isMoreDataAvailable
    }

    class MyViewHolder(itemView: View, clickListener: MyRecyclerViewRowClickListener2?) : RecyclerView.ViewHolder(itemView) {
        private var tv1: TextView = itemView.findViewById(R.id.tv1)
        private var tv2: TextView = itemView.findViewById(R.id.tv2)
        private var tvRemove: TextView = itemView.findViewById(R.id.tvRemove)
        private var ivIcon: ImageView = itemView.findViewById(R.id.ivIcon)

        init {
            itemView.setOnClickListener {
                // adapterPosition is read at click time, so it follows later inserts and removals.
                // It can be RecyclerView.NO_POSITION for a holder that is no longer bound.
                clickListener?.onRowClicked(adapterPosition)
            }
            tvRemove.setOnClickListener {
                clickListener?.onViewClicked(it, adapterPosition)
            }
        }

        fun bindData(dataModel: ResourceRelatedListModel.Data, position: Int) {
            tv1.text = MyApp.displayMyanmarFont(dataModel.relatedResource?.title)
            tv2.text = MyApp.displayMyanmarFontRemoveHTML(dataModel.relatedResource?.description)

            // If there is no medium cover URL, nothing is loaded and the image view keeps whatever
            // it currently shows.
            if (!dataModel.relatedResource?.coverImage?.medium.isNullOrEmpty()){
                Picasso.get().load(dataModel.relatedResource?.coverImage?.medium).placeholder(R.drawable.placeholder_16_9).into(ivIcon)
            }
        }
    }

    class LoadHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
