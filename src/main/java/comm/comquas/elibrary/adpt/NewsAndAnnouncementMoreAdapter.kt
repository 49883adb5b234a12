/*
 * Pages news and announcement entries in a RecyclerView and inflates the "more" row layout for
 * data elements and the shared loading layout for elements flagged isLoadingView. Paging works the
 * same way as in the other news adapter: binding the last row sends one load-more request, and
 * notifyDataChanged() re-enables paging after the caller has appended to the list. Row taps are
 * wired with a plain click listener, and this adapter offers no getter for the more-data flag.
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
import comm.comquas.elibrary.model.home.NewsAndAnnouncementModel

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Nothing here copies or changes the list; its size and flags decide the row count and the row
 * types.
 */
class NewsAndAnnouncementMoreAdapter(
    private var list: List<NewsAndAnnouncementModel.Data>,
    private var rowClickListener: MyRecyclerViewRowClickListener
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var typeData = 0
    private val typeLoad = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val inflater = LayoutInflater.from(parent.context)

        val vh: RecyclerView.ViewHolder

        // Any view type other than typeData, in practice typeLoad, gets the loading row with no
        // data binding.
        if (viewType == typeData){
            vh = MyViewHolder(inflater.inflate(R.layout.viewholder_new_and_announcement_more, parent, false), rowClickListener)
        }else {
            vh = LoadHolder(inflater.inflate(R.layout.viewholder_load, parent, false))
        }

        return vh
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, @SuppressLint("RecyclerView") position: Int) {

        // Ask for the next page once the last row is bound
        if (position >= itemCount - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null){
            // Blocks repeat requests from later binds of the last row until notifyDataChanged()
            // resets it.
            isLoading = true
            loadMoreListener!!.onLoadMore()
        }

        if(getItemViewType(position) == typeData){
            val vh = holder as MyViewHolder
            val dataModel = list[position]
            vh.bindData(dataModel, position)
        }

        // Holders are never reused across positions, so each bind starts from a freshly inflated
        // row.
        holder.setIsRecyclable(false)
    }

    override fun getItemViewType(position: Int): Int {
        return if (list[position].isLoadingView) typeLoad else typeData
    }

    override fun getItemCount(): Int {
        return list.size
    }

    private var isLoading: Boolean = false
    private var isMoreDataAvailable: Boolean = true

    fun setMoreDataAvailable(moreDataAvailable: Boolean){
        isMoreDataAvailable = moreDataAvailable
    }

    /**
     * The rows are refreshed before isLoading is cleared, so the next bind of the last row can
     * request another page.
     */
    fun notifyDataChanged(){
        notifyDataSetChanged()
        isLoading = false
    }

    private var loadMoreListener: MyAdapterOnLoadMoreListener? = null

    fun setLoadMoreListener(loadMoreListener: MyAdapterOnLoadMoreListener){
        this.loadMoreListener = loadMoreListener
    }

    class MyViewHolder(
        itemView: View,
        rowClickListener: MyRecyclerViewRowClickListener?,
    ): RecyclerView.ViewHolder(itemView) {
        private val tv1 = itemView.findViewById<View>(R.id.tv1) as TextView
        private val tv2 = itemView.findViewById<View>(R.id.tv2) as TextView
        private val ivBanner = itemView.findViewById<View>(R.id.ivBanner) as ImageView

        private val rl = itemView.findViewById<View>(R.id.rl) as RelativeLayout

        init {
            // Every tap forwards the current adapter position, which is -1 when the holder no
            // longer maps to a position.
            itemView.setOnClickListener {
                rowClickListener?.onRowClicked(adapterPosition)
            }
        }

        fun bindData(dataModel: NewsAndAnnouncementModel.Data, position: Int){
            var date = ""
            try {
                // The stored timestamp with time of day is shown as day-month-year only.
                val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                val dateString = dataModel.updatedAt?.date ?: ""
                // A missing date parses from an empty string, throws ParseException and leaves the
                // date text empty.
                val parsedDate = inputFormat.parse(dateString)

                val outputFormat = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)
                date = outputFormat.format(parsedDate)
            }catch (e: ParseException){
            }
            tv1.text = MyApp.displayMyanmarFont(dataModel.title)
            tv2.text = date
            // Picasso is only called for a non-empty URL, and the placeholder is shown while the
            // image loads.
            if (dataModel.mediumImage?.isNotEmpty() == true) {
                Picasso.get().load(dataModel.mediumImage).placeholder(R.drawable.placeholder_16_9).into(ivBanner)
            }
        }
    }

    class LoadHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun selectedItem() {
        notifyDataSetChanged()
    }

    fun defaultSelectedItem() {
    }
}
