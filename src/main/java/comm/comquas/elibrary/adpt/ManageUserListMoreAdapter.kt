/*
 * Shows a paged list of users in a RecyclerView, using the same load-more pattern: binding the
 * last row calls onLoadMore once, and notifyDataChanged clears the in-progress flag. Entries
 * flagged isLoadingView appear as loading rows. Each user row shows the name with the username, a
 * relative registration time taken from updatedAt, the college name and a thumbnail. A tap
 * anywhere on a row reports its adapter position to the row click listener.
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
import comm.comquas.docagov.uty.itf.MyRecyclerViewRowClickListener
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.model.ManageUserModel
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.ocpsoft.prettytime.PrettyTime

class ManageUserListMoreAdapter(
    private var list: MutableList<ManageUserModel.Data>, private var rowClickListener: MyRecyclerViewRowClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var typeData = 0
    private val typeLoad = 1
    private var loadMoreListener: MyAdapterOnLoadMoreListener? = null
    private var isLoading = false
    /**
     * When false, onBindViewHolder stops asking for more pages until the flag is set back to true.
     */
    private var isMoreDataAvailable = true

    override fun getItemViewType(position: Int): Int {
        return if (list[position].isLoadingView) typeLoad else typeData
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val vh: RecyclerView.ViewHolder
        val inflater = LayoutInflater.from(parent.context)
        vh = if (viewType == typeData) {
            val v = inflater.inflate(R.layout.viewholder_manage_user_list_more, parent, false)
            MyViewHolder(v, rowClickListener)
        } else {
            val v = inflater.inflate(R.layout.viewholder_load, parent, false)
            LoadHolder(v)
        }

        return vh
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Fires only on the last row: with 20 entries, binding position 19 requests the next page,
        // as long as no request is pending.
        if (position >= itemCount - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            isLoading = true
            loadMoreListener!!.onLoadMore()
        }

        if (getItemViewType(position) == typeData) {
            (holder as MyViewHolder).bindData(list[position], position)
        }
        // Keeps each bound holder out of the recycle pool.
        holder.setIsRecyclable(false)
    }

    fun setMoreDataAvailable(moreDataAvailable: Boolean) {
        isMoreDataAvailable = moreDataAvailable
    }

    /**
     * Call this after appending a page so that reaching the end can trigger the next load.
     */
    fun notifyDataChanged() {
        notifyDataSetChanged()
        isLoading = false
    }

    fun setLoadMoreListener(loadMoreListener: MyAdapterOnLoadMoreListener) {
        this.loadMoreListener = loadMoreListener
    }

    class LoadHolder(v: View) : RecyclerView.ViewHolder(v)


    fun selectedItem() {
        notifyDataSetChanged()
    }

    fun isMoreDataAvailable(): Boolean {
        return isMoreDataAvailable
    }

    fun defaultSelectedItem() {

    }


    class MyViewHolder(itemView: View, rowClickListener: MyRecyclerViewRowClickListener?) : RecyclerView.ViewHolder(itemView) {

        private val tv1: TextView = itemView.findViewById(R.id.tv1)
        private val tv2: TextView = itemView.findViewById(R.id.tv2)
        private val ivIcon: ImageView = itemView.findViewById(R.id.ivIcon)

        init {
            // The whole row is the click target, and adapterPosition is read when it is tapped.
            itemView.setSafeOnClickListener {
                if (rowClickListener != null) {
                    rowClickListener.onRowClicked(adapterPosition)
                }
            }
        }

        fun bindData(dataModel: ManageUserModel.Data, position: Int) {
            // For name "Ann" and username "ann1", this gives "Ann (@ann1)".
            tv1.text = MyApp.displayMyanmarFont(dataModel.name) + " (@" +
                    MyApp.displayMyanmarFont(dataModel.username) + ")"

            var formattedDate: Date? = null
            try {
                // Parses year-month-day hour:minute:second in the English locale. A missing date
                // becomes an empty string, which fails to parse, and the swallowed ParseException
                // leaves formattedDate null.
                val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                formattedDate = timeFormat.parse(dataModel.updatedAt?.date ?: "")
            } catch (e: ParseException) {
            }
            // A null date shows no time, since PrettyTime would format the current moment.
            val prettyTime = PrettyTime()
            // With a parsed date this reads like "Registered 3 days ago from Ann (College)", and
            // without one, "Registered from Ann (College)". A null college name gives "()".
            tv2.text = "Registered " + (formattedDate?.let { prettyTime.format(it) + " " } ?: "") + "from " +
                    MyApp.displayMyanmarFont(dataModel.name) + " (" +
                    MyApp.displayMyanmarFont(dataModel.ecCollegeName.orEmpty()) + ")"

            // The thumbnail is requested only when its URL is non-empty.
            if (!dataModel.thumbImage.isNullOrEmpty())
                Picasso.get().load(dataModel.thumbImage)
                    .placeholder(R.drawable.placeholder_16_9).into(ivIcon)
        }
    }
}
