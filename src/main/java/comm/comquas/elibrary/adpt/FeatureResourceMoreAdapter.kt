/*
 * Shows LatestResourceModel.Data entries in a RecyclerView: rows flagged isLoadingView use the
 * bare viewholder_load layout, and the rest show a title and a cover image. Clicks use a plain
 * setOnClickListener and report the row's adapterPosition. Binding the final row requests the next
 * page through loadMoreListener and sets isLoading. notifyDataChanged must follow each load, or no
 * further page is requested.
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
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.model.home.LatestResourceModel

class FeatureResourceMoreAdapter(
    private var list: List<LatestResourceModel.Data>,
    private var rowClickListener: MyRecyclerViewRowClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    class MyViewHolder(itemView: View, rowClickListener: MyRecyclerViewRowClickListener?) :
            RecyclerView.ViewHolder(itemView) {

        private var tv1: TextView = itemView.findViewById(R.id.tv1)
        private var tv2: TextView = itemView.findViewById(R.id.tv2)
        private var ivBanner: ImageView = itemView.findViewById(R.id.ivBanner)
        private var rl: RelativeLayout = itemView.findViewById(R.id.rl)

        init {
            // Each click is forwarded directly to rowClickListener, with no other handling in
            // between. If the listener passed in is null, the click does nothing.
            itemView.setOnClickListener {
                rowClickListener?.onRowClicked(adapterPosition)
            }
        }

        @SuppressLint("UseCompatLoadingForDrawables", "NotifyDataSetChanged")
        fun bindData(dataModel: LatestResourceModel.Data, position: Int) {

            tv1.text = MyApp.displayMyanmarFont(dataModel.title)

            // When the medium cover URL is null or empty, no Picasso request is made and ivBanner
            // stays unchanged.
            if (!dataModel.coverImage?.medium.isNullOrEmpty()){
                Picasso.get().load(dataModel.coverImage?.medium).placeholder(R.drawable.placeholder_16_9).into(ivBanner);
            }
        }
    }

    class LoadHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    private var typeData = 0
    private val typeLoad = 1
    /**
     * Setting this to false from outside stops any further onLoadMore calls.
     */
    var isMoreDataAvailable = true
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view: RecyclerView.ViewHolder
        if (viewType == typeData) {
            view = MyViewHolder(
                inflater.inflate(
                    R.layout.viewholder_feature_resource_more,
                    parent,
                    false
                ), rowClickListener
            )

        } else {
            view =
                LoadHolder(inflater.inflate(R.layout.viewholder_load, parent, false))
        }
        return view
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // With 20 items, binding position 19 starts a request and sets isLoading. Binding position
        // 19 again does nothing until notifyDataChanged resets the flag.
        if (position >= itemCount - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            isLoading = true
            loadMoreListener!!.onLoadMore()
        }
        if (getItemViewType(position) == typeData) {
            (holder as MyViewHolder).bindData(list[position], position)
        }
        holder.setIsRecyclable(false)
    }

    override fun getItemViewType(position: Int): Int {
        // The view type comes from each entry's isLoadingView flag, so a loading row occupies a
        // real list slot. bindData is skipped for that slot.
        return if (list[position].isLoadingView) typeLoad else typeData
    }

    override fun getItemCount(): Int {
        return list.size
    }

    @SuppressLint("NotifyDataSetChanged")
    fun notifyDataChanged() {
        notifyDataSetChanged()
        // isLoading is reset after the refresh request, so the next time the last row is bound,
        // onLoadMore can fire again.
        isLoading = false
    }


    private var loadMoreListener: MyAdapterOnLoadMoreListener? = null

    fun setLoadMoreListener(loadMoreListener: MyAdapterOnLoadMoreListener) {
        this.loadMoreListener = loadMoreListener
    }

    private var isLoading: Boolean = false

    @SuppressLint("NotifyDataSetChanged")
    fun selectedItem() {
        notifyDataSetChanged()
    }

    fun defaultSelectedItem() {

    }
}
