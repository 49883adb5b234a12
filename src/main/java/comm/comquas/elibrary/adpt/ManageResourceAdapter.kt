/*
 * Shows a paged list of managed resources in a RecyclerView, where each row has a title, a cover
 * image and colours for its approval status, and any entry flagged isLoadingView is drawn as a
 * loading row instead. Binding the last position asks the load-more listener for the next page
 * once, and isLoading blocks repeat requests. The caller appends the new entries and then calls
 * notifyDataChanged, which redraws the list and clears isLoading so that reaching the end can
 * request again. setMoreDataAvailable(false) stops further requests. Taps on the detail and action
 * icons go to the row click listener with the tapped view and the row's position.
 */
package comm.comquas.elibrary.adpt

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import comm.comquas.docagov.uty.itf.MyAdapterOnLoadMoreListener
import comm.comquas.docagov.uty.itf.MyRecyclerViewRowClickListener2
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.model.ManageResourceListModel
import comm.comquas.elibrary.model.home.MeModel
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener

class ManageResourceAdapter(
    private var list: MutableList<ManageResourceListModel.Data>, private var rowClickListener: MyRecyclerViewRowClickListener2,
    private val meModel: MeModel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View-type codes returned by getItemViewType; onCreateViewHolder builds a loading row for any
     * type other than typeData.
     */
    private var typeData = 0
    private val typeLoad = 1
    private var loadMoreListener: MyAdapterOnLoadMoreListener? = null
    /**
     * Set to true when onLoadMore fires and cleared only by notifyDataChanged, so without that
     * call no later page is ever requested.
     */
    private var isLoading = false
    /**
     * The JvmName annotations rename the generated accessors, which would otherwise have the same
     * JVM signatures as the explicit setMoreDataAvailable and isMoreDataAvailable functions below.
     */
    @get:JvmName("getIsMoreDataAvailable") @set:JvmName("setIsMoreDataAvailable") var isMoreDataAvailable = true
    private lateinit var mContext: Context

    override fun getItemViewType(position: Int): Int {
        return if (list[position].isLoadingView) typeLoad else typeData
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val vh: RecyclerView.ViewHolder
        val inflater = LayoutInflater.from(parent.context)
        // Keeps the parent's context for the view holder's colour lookups, refreshed every time a
        // holder is created.
        mContext = parent.context
        vh = if (viewType == typeData) {
            val v = inflater.inflate(R.layout.viewholder_manage_resource_more, parent, false)
            MyViewHolder(v, rowClickListener, mContext)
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
        // Fires only when the last row is bound: with 10 entries, binding position 9 gives 9 >= 9.
        // An empty list binds nothing, so it never asks for more.
        if (position >= itemCount - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            isLoading = true
            loadMoreListener!!.onLoadMore()
        }

        if (getItemViewType(position) == typeData) {
            (holder as MyViewHolder).bindData(list[position], position, meModel)
        }
        // Keeps the holder out of RecyclerView's pool, so it is not reused for other positions.
        holder.setIsRecyclable(false)
    }

    fun setMoreDataAvailable(moreDataAvailable: Boolean) {
        isMoreDataAvailable = moreDataAvailable
    }

    /**
     * Call this after appending a page, because it is the only place that resets isLoading.
     */
    fun notifyDataChanged() {
        notifyDataSetChanged()
        isLoading = false
    }

    fun setLoadMoreListener(loadMoreListener: MyAdapterOnLoadMoreListener) {
        this.loadMoreListener = loadMoreListener
    }

    /**
     * Redraws every row; it has no selection state of its own.
     */
    fun selectedItem() {
        notifyDataSetChanged()
    }

    fun isMoreDataAvailable(): Boolean {
        return isMoreDataAvailable
    }

    class LoadHolder(v: View) : RecyclerView.ViewHolder(v)


    /**
     * Click listeners are set once here and read adapterPosition when tapped, so they report the
     * row's current position, not the position at bind time.
     */
    class MyViewHolder(itemView: View, rowClickListener: MyRecyclerViewRowClickListener2?, private val mContext: Context) : RecyclerView.ViewHolder(itemView) {

        private val tv1: TextView = itemView.findViewById(R.id.tv1)
        private val ivBanner: ImageView = itemView.findViewById(R.id.ivBanner)
        private val viewApprovalStatus: View = itemView.findViewById(R.id.viewApprovalStatus)
        private val btnApprovalStatus: Button = itemView.findViewById(R.id.btnApprovalStatus)
        private val ivDetail: ImageView = itemView.findViewById(R.id.ivDetail)
        private val ivAction: ImageView = itemView.findViewById(R.id.ivAction)

        init {
            // Both icons call the same callback, and the listener tells them apart by the view it
            // receives.
            ivDetail.setSafeOnClickListener {
                if (rowClickListener != null) {
                    rowClickListener.onViewClicked(it, adapterPosition)
                }
            }
            ivAction.setSafeOnClickListener {
                if (rowClickListener != null) {
                    rowClickListener.onViewClicked(it, adapterPosition)
                }

            }
        }

        /**
         * The cover is loaded only when a medium image URL is present, and it shows the 16:9
         * placeholder until the image arrives.
         */
        fun bindData(dataModel: ManageResourceListModel.Data, position: Int, meModel: MeModel) {
            tv1.text = MyApp.displayMyanmarFont(dataModel.resource?.title)
            btnApprovalStatus.text = MyApp.displayMyanmarFont(dataModel.approvalStatusName)
            if (!dataModel.resource?.coverImage?.medium.isNullOrEmpty())
                Picasso.get().load(dataModel.resource?.coverImage?.medium).placeholder(R.drawable.placeholder_16_9).into(
                    ivBanner
                )

            // 0 = pending, 1 = approved, 2 = rejected
            when (dataModel.approvalStatus) {
                // Pending gets the pending colour on the side strip and a neutral button with
                // primary text. Status values other than 0, 1 and 2 leave the colours as they are.
                0 -> {
                    viewApprovalStatus.setBackgroundColor(ContextCompat.getColor(mContext, R.color.approval_status_pending))
                    btnApprovalStatus.setBackgroundColor(ContextCompat.getColor(mContext, R.color.divider))
                    btnApprovalStatus.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text))
                }
                // Approved and rejected give the strip and the button the same status colour, with
                // white button text.
                1 -> {
                    viewApprovalStatus.setBackgroundColor(ContextCompat.getColor(mContext, R.color.approval_status_approved))
                    btnApprovalStatus.setBackgroundColor(ContextCompat.getColor(mContext, R.color.approval_status_approved))
                    btnApprovalStatus.setTextColor(ContextCompat.getColor(mContext, R.color.myWhite))
                }
                2 -> {
                    viewApprovalStatus.setBackgroundColor(ContextCompat.getColor(mContext, R.color.approval_status_rejected))
                    btnApprovalStatus.setBackgroundColor(ContextCompat.getColor(mContext, R.color.approval_status_rejected))
                    btnApprovalStatus.setTextColor(ContextCompat.getColor(mContext, R.color.myWhite))
                }
            }
            // If meModel.data or its type is null, equals returns false and the user counts as
            // non-admin. If isEditable is null, it does not equal 0, so the action icon stays
            // visible.
            if (!("admin".toLowerCase().equals(meModel.data?.type?.toLowerCase()))) {
                // non-admin users get no action button on non-editable resources
                if (dataModel.resource?.isEditable == 0)
                    ivAction.visibility = View.GONE
            }
        }
    }
}
