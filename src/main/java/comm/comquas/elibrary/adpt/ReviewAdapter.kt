/*
 * Shows a paged list of reviews, each with the reviewer's name, the comment text, a star rating
 * and the reviewer's thumbnail loaded by Picasso. Placeholder entries that report isLoadingView
 * get the load layout and are not bound. Binding the last row requests the next page once through
 * the load-more listener. isLoading holds back further requests until the host calls
 * notifyDataChanged after updating the list. Taps on a row go to the row listener with the
 * holder's current adapter position.
 */
package comm.comquas.elibrary.adpt

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import comm.comquas.docagov.uty.itf.MyAdapterOnLoadMoreListener
import comm.comquas.docagov.uty.itf.MyRecyclerViewRowClickListener
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.model.ReviewModel

class ReviewAdapter(
    private var list: List<ReviewModel.Data>,
    private var rowClickListener: MyRecyclerViewRowClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var isLoading = false
    private var loadMoreListener: MyAdapterOnLoadMoreListener? = null
    private var typeData: Int = 0
    private val typeLoad = 1
    /**
     * A property name starting with "is" compiles to a getter named isMoreDataAvailable and a
     * setter named setMoreDataAvailable, which would clash with the explicit functions of those
     * names below. JvmName renames the accessors to getIsMoreDataAvailable and
     * setIsMoreDataAvailable.
     */
    @get:JvmName("getIsMoreDataAvailable") @set:JvmName("setIsMoreDataAvailable") var isMoreDataAvailable = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return if (viewType == typeData) {
            val view = layoutInflater.inflate(R.layout.viewholder_review, parent, false)
            MyViewHolder(view, rowClickListener)
        } else {
            val view = layoutInflater.inflate(R.layout.viewholder_load, parent, false)
            LoadHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // With 15 reviews, binding position 14 fires onLoadMore and sets isLoading. Binding
        // position 14 again before notifyDataChanged does nothing.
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
        return if (list[position].isLoadingView()) typeLoad else typeData
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun setMoreDataAvailable(moreDataAvailable: Boolean) {
        isMoreDataAvailable = moreDataAvailable
    }

    /**
     * Redraws every row, then clears isLoading so the next bind of the last row can request
     * another page.
     */
    fun notifyDataChanged() {
        notifyDataSetChanged()
        isLoading = false
    }

    fun isMoreDataAvailable(): Boolean {
        return isMoreDataAvailable
    }

    fun setLoadMoreListener(loadMoreListener: MyAdapterOnLoadMoreListener) {
        this.loadMoreListener = loadMoreListener
    }

    class MyViewHolder(itemView: View, clickListener: MyRecyclerViewRowClickListener?) : RecyclerView.ViewHolder(itemView) {
        private var tv1: TextView = itemView.findViewById(R.id.tv1)
        private var tv2: TextView = itemView.findViewById(R.id.tv2)
        private var ivBanner: ImageView = itemView.findViewById(R.id.ivBanner)
        private var rbRating: RatingBar = itemView.findViewById(R.id.rbRating)

        init {
            itemView.setOnClickListener {
                clickListener?.onRowClicked(adapterPosition)
            }
        }

        /**
         * A null rating makes the !! on the rating line throw a NullPointerException. A rating of
         * 7 shows five stars and a rating of 3 shows three.
         */
        fun bindData(dataModel: ReviewModel.Data, position: Int) {
            tv1.text = MyApp.displayMyanmarFont(dataModel.user?.name)
            tv2.text = MyApp.displayMyanmarFont(dataModel.comment)

            // Ratings above five are capped at five stars
            rbRating.rating = if (dataModel.rating!! <= 5) dataModel.rating.toFloat() else 5.0f

            dataModel.user?.let {
                // A null user or an empty thumbnail URL skips the load, and no placeholder image
                // is set here.
                if (!TextUtils.isEmpty(it.thumbImage)) {
                    Picasso.get().load(it.thumbImage).into(ivBanner)
                }
            }
        }
    }

    class LoadHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
