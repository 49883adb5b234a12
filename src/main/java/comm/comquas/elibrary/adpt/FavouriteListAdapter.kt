/*
 * Shows FavouriteListModel.Data entries in a RecyclerView: entries with isLoadingView set become a
 * bare loading row, and the rest become a row with a title and a cover image. Binding the last
 * position asks loadMoreListener for more data and sets isLoading, so no second request fires
 * until notifyDataChanged clears it. The caller must call notifyDataChanged after each page
 * arrives.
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
import comm.comquas.elibrary.model.FavouriteListModel
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener

/**
 * The adapter keeps the list it is given and reads its size and items on every call. Appending to
 * that same list and then calling notifyDataChanged shows the new rows. An empty list binds
 * nothing, so it never triggers a load.
 */
class FavouriteListAdapter(
    private var list: List<FavouriteListModel.Data>,
    private var rowClickListener: MyRecyclerViewRowClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    class MyViewHolder(itemView: View, rowClickListener: MyRecyclerViewRowClickListener?) :
            RecyclerView.ViewHolder(itemView) {

        private var tv1: TextView = itemView.findViewById(R.id.tv1)
        private var tv2: TextView = itemView.findViewById(R.id.tv2)
        private var ivBanner: ImageView = itemView.findViewById(R.id.ivBanner)
        private var rl: RelativeLayout = itemView.findViewById(R.id.rl)

        init {
            itemView.setSafeOnClickListener {
                rowClickListener?.onRowClicked(adapterPosition)
            }
        }

        @SuppressLint("UseCompatLoadingForDrawables", "NotifyDataSetChanged")
        fun bindData(dataModel: FavouriteListModel.Data, position: Int) {

            tv1.text = MyApp.displayMyanmarFont(dataModel.title)
            // With no medium cover URL, Picasso is not called and the ImageView is left as it is.
            // Otherwise the placeholder shows until the image loads.
            var image = dataModel.coverImage?.medium
            if (!image.isNullOrEmpty()){
                Picasso.get().load(dataModel.coverImage?.medium).placeholder(R.drawable.placeholder_16_9).into(ivBanner)
            }
        }
    }

    class LoadHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    private var typeData = 0
    private val typeLoad = 1
    /**
     * This is public so the caller can set it to false once no pages remain, which stops
     * onBindViewHolder from requesting more.
     */
    var isMoreDataAvailable = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view: RecyclerView.ViewHolder
        if (viewType == typeData) {
            view = MyViewHolder(
                inflater.inflate(
                    R.layout.viewholder_favourite_list,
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
        // This fires only when the last row is bound: with 10 items, binding position 9 passes
        // because 9 >= 9. The !! is needed because Kotlin does not smart-cast a mutable property,
        // even after a null check in the same condition.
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
        // The caller shows or hides the loading row by adding or removing a list entry whose
        // isLoadingView is true.
        return if (list[position].isLoadingView) typeLoad else typeData
    }

    override fun getItemCount(): Int {
        return list.size
    }

    @SuppressLint("NotifyDataSetChanged")
    fun notifyDataChanged() {
        notifyDataSetChanged()
        isLoading = false
    }


    private var loadMoreListener: MyAdapterOnLoadMoreListener? = null

    fun setLoadMoreListener(loadMoreListener: MyAdapterOnLoadMoreListener) {
        this.loadMoreListener = loadMoreListener
    }

    private var isLoading: Boolean = false
}
