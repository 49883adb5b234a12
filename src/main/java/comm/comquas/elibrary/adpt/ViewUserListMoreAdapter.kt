/*
 * Lists users for a RecyclerView with page-by-page loading, mixing user rows with a loading row
 * whose type each entry reports through isLoadingView(). Each user row shows name and username, a
 * relative registration time with the college, a contact and subject summary, and an optional
 * thumbnail. When the last position is bound, the adapter calls the load-more listener once and
 * waits. The caller appends data, calls setMoreDataAvailable(false) when paging ends, and calls
 * notifyDataChanged to allow the next request.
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
import comm.comquas.elibrary.model.ViewUserModel
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.ocpsoft.prettytime.PrettyTime

class ViewUserListMoreAdapter(private var list: List<ViewUserModel.Data>, private var rowClickListener: MyRecyclerViewRowClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var typeData: Int = 0
    private val typeLoad = 1
    private var isMoreDataAvailable = true
    private var loadMoreListener: MyAdapterOnLoadMoreListener? = null
    /**
     * Set when onLoadMore fires and reset only by notifyDataChanged, so one page is requested at a
     * time.
     */
    private var isLoading = false

    class MyViewHolder(itemView: View, rowClickListener: MyRecyclerViewRowClickListener?) : RecyclerView.ViewHolder(
        itemView) {
        private val tv1 = itemView.findViewById<View>(R.id.tv1) as TextView
        private val tv2 = itemView.findViewById<View>(R.id.tv2) as TextView
        private val tv3 = itemView.findViewById<View>(R.id.tv3) as TextView
        private val ivIcon = itemView.findViewById<View>(R.id.ivIcon) as ImageView

        init {
            itemView.setSafeOnClickListener {
                rowClickListener?.onRowClicked(adapterPosition)
            }
        }

        fun bindData(dataModel: ViewUserModel.Data, position: Int) {
            tv1.text = MyApp.displayMyanmarFont(
                dataModel.name
            ) + " (@" + MyApp.displayMyanmarFont(
                dataModel.username) + ")"
            var date: Date? = null
            try {
                // The pattern must match updatedAt.date exactly. A missing date becomes an empty
                // string, parse throws, and date stays null.
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                val dateText = dataModel.updatedAt?.date ?: ""
                date = simpleDateFormat.parse(dateText)
            } catch (e: ParseException) {
            }

            // When date is null no time is shown, since PrettyTime would format the current
            // moment and the row would read as registered just now.
            val prettyTime = PrettyTime()
            val timeAgo = date?.let { prettyTime.format(it) + " " } ?: ""
            tv2.text = "Registered " + timeAgo + "from " + MyApp.displayMyanmarFont(
                dataModel.ecCollegeName)
            val mySub = ArrayList<String>()
            // Null subjects and subjects without a title are skipped, so the joined list holds
            // only real titles.
            dataModel.subjects?.forEach { s ->
                s?.title?.let {
                    mySub.add(it)
                }
            }
            // The summary is built as one string with a line per field before it goes through
            // displayMyanmarFont. The years come from suitableForEcYear joined with commas.
            tv3.text = MyApp.displayMyanmarFont(
                "Email : " + dataModel.email + "\n" + "Mobile No. : " + dataModel.mobileNo + "\n" + "Ministry Staff : " + dataModel.userTypeName + "\n" + "User Type : " + dataModel.typeName + "\n" + "Subjects : " + mySub.joinToString(
                    separator = ", ") + "\n" + "Years : " + dataModel.suitableForEcYear?.joinToString(
                    separator = ", ")).toString()
            // The thumbnail request runs only for a non-empty URL.
            if (dataModel.thumbImage.isNullOrEmpty() == false) {
                Picasso.get().load(dataModel.thumbImage).placeholder(R.drawable.placeholder_16_9)
                    .into(ivIcon)
            }
        }
    }

    class LoadHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int {
        return list.size
    }

    override fun getItemViewType(position: Int): Int {
        // The when over a Boolean covers both cases, so every entry maps to one of the two view
        // types.
        return when (list[position].isLoadingView()) {
            false -> typeData
            true -> typeLoad
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == typeData) {
            val itemView = inflater.inflate(
                R.layout.viewholder_view_user_list_more, parent,
                false)
            MyViewHolder(itemView, rowClickListener)
        } else {
            val itemView = inflater.inflate(R.layout.viewholder_load, parent, false)
            LoadHolder(itemView)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Example: with 20 entries, binding position 19 triggers one onLoadMore. While isLoading
        // is true, rebinding it requests nothing more.
        if (position >= itemCount - 1 && isMoreDataAvailable && !isLoading && null != loadMoreListener) {
            isLoading = true
            loadMoreListener?.onLoadMore()
        }
        // Only user rows carry data to bind; loading rows keep their inflated layout.
        if (getItemViewType(position) == typeData) {
            (holder as MyViewHolder).bindData(list[position], position)

        }
        holder.setIsRecyclable(false)
    }

    fun setMoreDataAvailable(moreDataAvailable: Boolean) {
        isMoreDataAvailable = moreDataAvailable
    }

    /* notifyDataSetChanged is final method so we can't override it
         call adapter.notifyDataChanged(); after update the list
         */
    fun notifyDataChanged() {
        notifyDataSetChanged()
        // Reset after notifying so the next bind of the last row may ask for another page.
        isLoading = false
    }

    fun setLoadMoreListener(loadMoreListener: MyAdapterOnLoadMoreListener) {
        this.loadMoreListener = loadMoreListener
    }

    fun defaultSelectedItem() {

    }

    fun selectedItem() {

        // Rebinds every row, which also reruns the last-row load-more check.
        notifyDataSetChanged()

    }

    fun isMoreDataAvailable(): Boolean {
        return isMoreDataAvailable;
    }

}
