/*
 * Shows a paged list of notifications in a RecyclerView, mixing data rows with loading rows picked
 * by each item's isLoadingView flag. Binding the last row asks the MyAdapterOnLoadMoreListener for
 * more items once. isLoading then stays true until the owner updates the list and calls
 * notifyDataChanged, and setMoreDataAvailable(false) stops further requests. Row taps and
 * delete-icon taps go to MyRecyclerViewRowClickListener2 with the holder's adapter position.
 */
package comm.comquas.elibrary.adpt

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import comm.comquas.docagov.uty.itf.MyAdapterOnLoadMoreListener
import comm.comquas.docagov.uty.itf.MyRecyclerViewRowClickListener2
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.model.home.NotificationListModel
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.ocpsoft.prettytime.PrettyTime

class NotificationListMoreAdapter(
    private var list: List<NotificationListModel.Data>,
    private var rowClickListener: MyRecyclerViewRowClickListener2) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View-type codes shared by getItemViewType and onCreateViewHolder; any type other than
     * typeData inflates the loading row.
     */
    private var typeData = 0
    private val typeLoad = 1
    private var isLoading = false //For loading status check
    /**
     * While null, reaching the end of the list requests nothing.
     */
    private var loadMoreListener: MyAdapterOnLoadMoreListener? = null
    private var isMoreDataAvailable = true

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return if (viewType == typeData) {
            val view = inflater.inflate(R.layout.viewholder_notification_list_more, parent, false)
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
        // Fires only when the last position is bound. With 10 items, binding position 9 calls
        // onLoadMore once, and later binds skip it while isLoading is true.
        if (position >= itemCount - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            isLoading = true
            loadMoreListener!!.onLoadMore()
        }

        if (this.getItemViewType(position) == typeData) {
            (holder as MyViewHolder).bindData(list[position],position)
        }

        // Each bound holder is marked not recyclable, so RecyclerView does not hand its view to
        // another position.
        holder.setIsRecyclable(false)

    }

    override fun getItemViewType(position: Int): Int {
        // The caller shows a spinner row by putting a Data with isLoadingView set at that position
        // in the list.
        return  if (list[position].isLoadingView) {
            typeLoad
        } else {
            typeData
        }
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
        // Refreshes every row and clears isLoading, which re-arms the load-more request in
        // onBindViewHolder.
        notifyDataSetChanged()
        isLoading = false
    }

    fun setLoadMoreListener(loadMoreListener: MyAdapterOnLoadMoreListener) {
        this.loadMoreListener = loadMoreListener
    }

    class MyViewHolder(itemView: View, rowClickListener: MyRecyclerViewRowClickListener2?) :
        RecyclerView.ViewHolder(itemView) {

        private var tvIcon: TextView = itemView.findViewById<View>(R.id.tvIcon) as TextView
        private var tv1: TextView = itemView.findViewById<View>(R.id.tv1) as TextView
        private var tv2: TextView = itemView.findViewById<View>(R.id.tv2) as TextView
        private var tv3: TextView = itemView.findViewById<View>(R.id.tv3) as TextView
        private var ivDelete: ImageView = itemView.findViewById<View>(R.id.ivDelete) as ImageView

        init {
            // adapterPosition is read at tap time, so it gives the row's current place in the
            // list. The delete icon also passes its own view to onViewClicked.
            itemView.setSafeOnClickListener { rowClickListener?.onRowClicked(adapterPosition) }
            ivDelete.setSafeOnClickListener { rowClickListener?.onViewClicked(it,adapterPosition) }
        }

        fun bindData(
            dataModel: NotificationListModel.Data,
            position: Int
        ) {
                // toString turns a null clickActionPage into the text "null", so only an empty
                // string skips filling the row. A skipped row keeps the layout's default texts.
                if(dataModel.data?.clickActionPage.toString().isNotEmpty()) {

                    tv1.text = (MyApp.displayMyanmarFont(dataModel.data?.title ?: ""))
                    tv2.text = (MyApp.displayMyanmarFont(dataModel.data?.line ?: ""))
                    // Shows only the first character of clickActionPage, or nothing when it is
                    // null. An empty string throws here, but the check above already skips that
                    // case.
                    tvIcon.text = (dataModel.data?.clickActionPage?.get(0)?.toString().orEmpty())

                    var date: Date? = null
                    try {
                        // The text must match year-month-day hour:minute:second. A null updatedAt
                        // becomes an empty string, which fails to parse and leaves date null.
                        date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(dataModel.updatedAt ?: "")
                    } catch (e: ParseException) {
                        // unparseable dates stay null
                    }
                    // When the date is still null after a failed parse, no time is shown, since
                    // PrettyTime would format the current time.
                    val prettyTime = PrettyTime()
                    // PrettyTime renders the parsed time as a phrase relative to now.
                    tv3.text = (date?.let { prettyTime.format(it) } ?: "")

                }
        }
    }

    class LoadHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun selectedItem() {
        /**
         * Redraws every row but, unlike notifyDataChanged, leaves isLoading unchanged.
         */
        notifyDataSetChanged()
    }

    fun defaultSelectedItem() {

    }

}
