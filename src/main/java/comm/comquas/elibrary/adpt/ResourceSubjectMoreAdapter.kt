/*
 * Shows a paged list of subject entries, each row with a title and a banner image loaded by
 * Picasso. Entries that report themselves as loading placeholders get the load layout instead, so
 * the host can append such an entry while a page is being fetched. Binding the last row calls the
 * load-more listener once; isLoading blocks further calls until the host invokes notifyDataChanged
 * after updating the list. Row taps go to the row listener with the holder's current adapter
 * position.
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
import comm.comquas.elibrary.model.home.ResourceSubjectModel

class ResourceSubjectMoreAdapter(
    private var list: List<ResourceSubjectModel.Data>,
    private var rowClickListener: MyRecyclerViewRowClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var isLoading = false
    private var loadMoreListener: MyAdapterOnLoadMoreListener? = null
    private var typeData: Int = 0
    private val typeLoad = 1
    private var isMoreDataAvailable = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return if (viewType == typeData) {
            val view =
                layoutInflater.inflate(R.layout.viewholder_resource_subject_more, parent, false)
            MyViewHolder(view, rowClickListener)
        } else {
            val view = layoutInflater.inflate(R.layout.viewholder_load, parent, false)
            LoadHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // With 10 entries, binding position 9 triggers the request. A null listener or
        // isMoreDataAvailable set to false suppresses it.
        if (position >= itemCount - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            isLoading = true
            loadMoreListener!!.onLoadMore()
        }

        if (getItemViewType(position) == typeData) {
            (holder as MyViewHolder).bindData(list[position], position)
        }

        // Marking each holder as not recyclable keeps RecyclerView from handing it to another
        // position.
        holder.setIsRecyclable(false)
    }

    override fun getItemViewType(position: Int): Int {
        // Each entry chooses its own layout. A placeholder entry at the end therefore shows the
        // loading row, which is never passed to bindData.
        return if (list[position].isLoadingView()) typeLoad else typeData
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun setMoreDataAvailable(moreDataAvailable: Boolean) {
        isMoreDataAvailable = moreDataAvailable
    }

    fun notifyDataChanged() {
        notifyDataSetChanged()
        isLoading = false
    }

    fun setLoadMoreListener(loadMoreListener: MyAdapterOnLoadMoreListener) {
        this.loadMoreListener = loadMoreListener
    }

    fun defaultSelectedItem() {

    }

    /**
     * Redraws every row but, unlike notifyDataChanged, leaves isLoading unchanged.
     */
    fun selectedItem() {
        notifyDataSetChanged()
    }

    class MyViewHolder(itemView: View, clickListener: MyRecyclerViewRowClickListener?) : RecyclerView.ViewHolder(itemView) {
        private var tv1: TextView = itemView.findViewById(R.id.tv1)
        private var tv2: TextView = itemView.findViewById(R.id.tv2)
        private var ivBanner: ImageView = itemView.findViewById(R.id.ivBanner)
        private var rl: RelativeLayout = itemView.findViewById(R.id.rl)

        init {
            itemView.setOnClickListener {
                clickListener?.onRowClicked(adapterPosition)
            }
        }

        fun bindData(dataModel: ResourceSubjectModel.Data, position: Int) {
            tv1.text = MyApp.displayMyanmarFont(dataModel.title)

            // A null cover or an empty medium URL skips the load and leaves the banner unchanged.
            dataModel.coverImage?.let {
                if (!it.medium.isNullOrEmpty()){
                    Picasso.get().load(it.medium).placeholder(R.drawable.placeholder_16_9).into(ivBanner)
                }
            }

        }
    }

    class LoadHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
