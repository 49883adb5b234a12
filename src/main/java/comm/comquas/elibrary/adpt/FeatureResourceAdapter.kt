/*
 * Shows FeatureResourceModel.Data entries in a RecyclerView as rows with a title and a cover
 * image, and passes row clicks to rowClickListener. Binding the last row calls loadMoreListener
 * once and sets isLoading. The caller must then call notifyDataChanged to clear isLoading before
 * another request can fire. setMoreDataAvailable(false) turns the trigger off entirely.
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
import comm.comquas.elibrary.model.home.FeatureResourceModel
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener

class FeatureResourceAdapter(
    private var list: List<FeatureResourceModel.Data>,
    private var rowClickListener: MyRecyclerViewRowClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * The click handler reads adapterPosition at click time rather than the position that was
     * bound. It can be RecyclerView.NO_POSITION when the row has no current adapter position.
     */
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
        fun bindData(dataModel: FeatureResourceModel.Data, position: Int) {

            tv1.text = MyApp.displayMyanmarFont(dataModel.title)

            var image = dataModel.coverImage?.medium
            if (!image.isNullOrEmpty()){
                Picasso.get().load(dataModel.coverImage?.medium).placeholder(R.drawable.placeholder_16_9).into(ivBanner);
            }
        }
    }

    class LoadHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    private var typeData = 0
    private val typeLoad = 1
    private var isMoreDataAvailable = true
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view: RecyclerView.ViewHolder
        if (viewType == typeData) {
            view = MyViewHolder(
                inflater.inflate(
                    R.layout.viewholder_feature_resource,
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
        // The listener is called only when all of these hold: this is the last position, more data
        // is expected, no request is pending, and a listener is set. With a single item, binding
        // position 0 satisfies 0 >= 0.
        if (position >= itemCount - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            isLoading = true
            loadMoreListener!!.onLoadMore()
        }
        if (getItemViewType(position) == typeData) {
            (holder as MyViewHolder).bindData(list[position], position)
        }
        // Every holder is marked not recyclable after binding, so RecyclerView does not reuse its
        // view for another position.
        holder.setIsRecyclable(false)
    }

    override fun getItemViewType(position: Int): Int {
        // This always returns typeData, so LoadHolder and viewholder_load are never created by
        // this adapter.
        return typeData
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * This is the only way to change isMoreDataAvailable from outside, since the field is private
     * here.
     */
    fun setMoreDataAvailable(moreDataAvailable: Boolean) {
        isMoreDataAvailable = moreDataAvailable
    }

    @SuppressLint("NotifyDataSetChanged")
    fun notifyDataChanged() {
        notifyDataSetChanged()
        // This is the only place isLoading goes back to false, which re-arms the load-more check
        // for the new last position.
        isLoading = false
    }


    private var loadMoreListener: MyAdapterOnLoadMoreListener? = null

    fun setLoadMoreListener(loadMoreListener: MyAdapterOnLoadMoreListener) {
        this.loadMoreListener = loadMoreListener
    }

    private var isLoading: Boolean = false

    @SuppressLint("NotifyDataSetChanged")
    fun selectedItem() {
        // This redraws every row but does not clear isLoading, so it cannot stand in for
        // notifyDataChanged after a page loads.
        notifyDataSetChanged()
    }

    fun defaultSelectedItem() {

    }
}
