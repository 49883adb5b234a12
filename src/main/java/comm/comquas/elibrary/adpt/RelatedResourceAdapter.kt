/*
 * Shows related resources as rows with a title and a cover image in a RecyclerView, and asks a
 * MyAdapterOnLoadMoreListener for more when the last row is bound. getItemViewType returns
 * typeData for every position, so each row is a MyViewHolder and this adapter never inflates the
 * loading layout. A load request is made once and re-armed only by notifyDataChanged, and
 * setMoreDataAvailable(false) stops requests. Row taps report the adapter position to
 * MyRecyclerViewRowClickListener.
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
import comm.comquas.elibrary.model.RelatedResourceModel

class RelatedResourceAdapter(
    private var list: List<RelatedResourceModel.Data>,
    private var rowClickListener: MyRecyclerViewRowClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var typeData = 0
    private val typeLoad = 1
    private var isLoading = false //For loading status check
    /**
     * While null, binding the last row triggers no request.
     */
    private var loadMoreListener: MyAdapterOnLoadMoreListener? = null
    private var isMoreDataAvailable = true

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return if (viewType == typeData) {
            val view = inflater.inflate(R.layout.viewholder_related_resource, parent, false)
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
        // With 5 items, binding position 4 triggers onLoadMore. Binding position 4 again does
        // nothing until notifyDataChanged clears isLoading.
        if (position >= itemCount - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            isLoading = true
            loadMoreListener!!.onLoadMore()
        }

        if (this.getItemViewType(position) == typeData) {
            (holder as MyViewHolder).bindData(list[position],position)
        }

        // Bound holders stay out of the recycle pool, so each one keeps its own view.
        holder.setIsRecyclable(false)

    }

    override fun getItemViewType(position: Int): Int {
        // No item is checked for a loading flag, so the cast to MyViewHolder in onBindViewHolder
        // holds for every position.
        return  typeData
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
        // Call this after changing the list. Clearing isLoading lets the next bind of the last row
        // request more items.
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
            // adapterPosition is read when the row is tapped, not when the holder is created.
            itemView.setOnClickListener { rowClickListener?.onRowClicked(adapterPosition) }
        }

        fun bindData(
            dataModel: RelatedResourceModel.Data,
            position: Int
        ) {

            tv1.text = (MyApp.displayMyanmarFont(dataModel.title))

             // Picasso shows placeholder_16_9 until the medium cover arrives. A missing or empty
             // URL skips the load and leaves the layout's own image.
             if(!dataModel.coverImage?.medium.isNullOrEmpty()) {
                 Picasso.get().load(dataModel.coverImage?.medium).placeholder(R.drawable.placeholder_16_9).into(ivBanner)
             }

        }
    }

    class LoadHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun selectedItem() {
        /**
         * Redraws all rows and leaves isLoading as it is.
         */
        notifyDataSetChanged()
    }

    fun defaultSelectedItem() {

    }

}
