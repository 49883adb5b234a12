/*
 * Shows a paged list of notifications, opens a screen chosen by each row's click action and
 * deletes a notification when a row's view is clicked. setupRecyclerView resets page to 1, builds
 * a fresh list and adapter and calls callNotificationList. The adapter's load-more callback raises
 * page and calls it again, which first adds a placeholder row. The page counter, the list and
 * listCall are shared by these calls, and a successful delete rebuilds everything through
 * setupRecyclerView. Requests run on the IO scheduler, deliver on the main thread and are held in
 * compositeDisposable, which is cleared when the view is destroyed.
 */
package comm.comquas.elibrary.frag

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatDialog
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.docagov.uty.itf.MyAdapterOnLoadMoreListener
import comm.comquas.docagov.uty.itf.MyRecyclerViewRowClickListener2
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.DetailActivity
import comm.comquas.elibrary.act.MyBaseActivity.Companion.acceptH
import comm.comquas.elibrary.act.MyBaseActivity.Companion.authorizationH
import comm.comquas.elibrary.act.MyBaseActivity.Companion.contentTypeH
import comm.comquas.elibrary.act.MyBaseActivity.Companion.isGuest
import comm.comquas.elibrary.act.MyBaseActivity.Companion.xAppLocaleH
import comm.comquas.elibrary.act.NewAndAnnouncementDetail
import comm.comquas.elibrary.act.profile.ApprovalDetailActivity
import comm.comquas.elibrary.adpt.NotificationListMoreAdapter
import comm.comquas.elibrary.call.ApiService
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.model.home.NotificationListModel
import comm.comquas.elibrary.uty.frag.MyOnFragmentInteractionListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_notification_list_more.*

import org.json.JSONObject

import retrofit2.HttpException

class NotificationListFragment : Fragment() {

    /**
     * Read from the arguments in onCreate and sent to the host as a title; when the argument is
     * absent, toString gives the text "null".
     */
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Set only when the attached context implements the interface, and cleared in onDetach.
     */
    private var listener: MyOnFragmentInteractionListener? = null
    private lateinit var notificationListMoreAdapter: NotificationListMoreAdapter
    /**
     * The adapter holds this same list, so changes show once a notify call is made;
     * setupRecyclerView replaces it with a new list each time.
     */
    private lateinit var notificationList: MutableList<NotificationListModel.Data>
    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * One-based page number; a success overwrites it with the server's currentPage, and a failed
     * later page steps it back by one.
     */
    var page = 1
    // The list's request in flight, disposed when a delete rebuilds the list so that its reply
    // never reaches the new list.
    private var listCall: Disposable? = null

    /**
     * Built in onCreateView from mContext, so onAttach must have stored a context first.
     */
    private lateinit var myApiService: ApiService

    /**
     * At most one is kept; the previous dialog is dismissed before a new one is shown.
     */
    private var loadingDialog: AppCompatDialog? = null
    /**
     * Set in onAttach and never cleared.
     */
    private var mContext: Context? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        compositeDisposable = CompositeDisposable()
        // Throws NullPointerException when onAttach stored no context.
        myApiService = mContext?.let { ProvideRetrofit.create(it) }
                ?: throw NullPointerException()
        return inflater.inflate(R.layout.fragment_notification_list_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fragmentInteractionMessage(param1.toString())
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        // Resetting page before the first request keeps that request from adding a placeholder
        // row.
        listCall?.dispose()
        page = 1
        recyclerView.layoutManager = LinearLayoutManager(mContext)
        recyclerView.isNestedScrollingEnabled = false
        ViewCompat.setNestedScrollingEnabled(recyclerView, false)
        notificationList = ArrayList()
        val listener = object : MyRecyclerViewRowClickListener2 {
            override fun onRowClicked(position: Int) {
                // Every tap marks the notification as read, whatever page it opens; the result of
                // that request is not used.
                callMarkAsReadNotification(notificationList[position].id.toString())
                // Lowercasing makes the match case-insensitive, so "ApprovalRequest" also opens
                // the approval screen.
                val clickActionPage = notificationList[position].data?.clickActionPage?.toLowerCase()
                if (clickActionPage == "approvalrequest") {
                    val intent = Intent(mContext, ApprovalDetailActivity::class.java)
                    startActivity(intent.putExtra("id", notificationList[position].data?.modelId))
                } else {
                    // Any other value, including null, opens nothing, and the tap only marks the
                    // notification as read.
                    when (notificationList[position].data?.clickActionPage?.toLowerCase()) {
                        "resource" -> {
                            val intent = Intent(mContext, DetailActivity::class.java)
                            startActivity(intent.putExtra("id", notificationList[position].data?.modelId))
                        }
                        "article" -> {
                            val intent = Intent(mContext, NewAndAnnouncementDetail::class.java)
                            startActivity(intent.putExtra("id", notificationList[position].data?.modelId))
                        }
                    }
                }
            }

            override fun onViewClicked(v: View, position: Int) {
                // On success the whole list is rebuilt from page 1.
                callDeleteNotification(notificationList[position].id.toString())
            }
        }
        notificationListMoreAdapter = NotificationListMoreAdapter(notificationList, listener)

        notificationListMoreAdapter.setLoadMoreListener(object : MyAdapterOnLoadMoreListener {
            override fun onLoadMore() {
                // Posting to the view defers the page bump and the placeholder insert until the
                // current layout or scroll pass ends, when the adapter may be changed.
                recyclerView.post(Runnable {
                    page += 1
                    callNotificationList()
                })
            }
        })
        recyclerView.adapter = notificationListMoreAdapter
        callNotificationList()
    }

    fun callNotificationList() {
        // Only later pages get a placeholder row; the first page uses the progress bar instead.
        if (page >= 2) {
            // placeholder row shown while the next page loads
            notificationList.add(NotificationListModel.Data(isLoadMore = true))
            notificationListMoreAdapter.notifyItemInserted(notificationList.size - 1)
        }
        // Authorization is sent only for signed-in users, with content type and locale always
        // included.
        val map = mutableMapOf<String, String>()
        map.putAll(contentTypeH)
        if (!isGuest()) map.putAll(authorizationH)
        map.putAll(xAppLocaleH)
        compositeDisposable.add(myApiService.callNotificationList(map, page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Only the first page shows the progress bar.
                    if (page == 1) {
                        pbProgressBar.visibility = View.VISIBLE
                    }
                }
                .doAfterTerminate {
                    if (page == 1) {
                        pbProgressBar.visibility = View.GONE
                    }
                }
                .doFinally {
                    if (page == 1) {
                        pbProgressBar.visibility = View.GONE
                    }
                }
                .subscribe({
                    // A response without currentPage changes nothing, and any placeholder row
                    // stays.
                    it.currentPage?.let { currentPage ->
                        page = currentPage
                        if (page == 1) {
                            notificationList.addAll(it.data!!)
                            notificationListMoreAdapter.notifyDataChanged()
                            // An empty first page shows a "No Data" dialog and leaves the list
                            // empty.
                            if (it.data?.size == 0)
                                mContext?.let { context -> MyDialogUty.showInfoDialog(context, null, "", "No Data", "There is no data to display. Please Try again.", getString(android.R.string.yes)) }
                        } else {
                            // Removes the placeholder added for this page. With 20 rows plus the
                            // placeholder (21) and a page of 20 items, the list ends at 40 rows.
                            // An empty page switches load-more off, so the adapter asks no more.
                            notificationList.removeAt(notificationList.size - 1)
                            if ((it.data?.size ?: 0) != 0)
                                notificationList.addAll(it.data!!)
                            else
                                notificationListMoreAdapter.setMoreDataAvailable(false)
                            notificationListMoreAdapter.notifyDataChanged()
                        }
                    }
                }, {
                    if (page >= 2) {
                        // Drops the placeholder row and steps back. notifyItemRemoved, unlike
                        // notifyDataChanged, rebinds no last row, which would ask again at once.
                        notificationList.removeAt(notificationList.size - 1)
                        notificationListMoreAdapter.notifyItemRemoved(notificationList.size)
                        page -= 1
                    }
                    var msg = it.message
                    // For a 422 response the dialog shows the "error" field of the JSON body; if
                    // the body can't be parsed, the exception's message is kept.
                    if (it is HttpException && it.response()?.code() == 422)
                        msg = runCatching { JSONObject(it.response()?.errorBody()?.string()).getString("error") }.getOrDefault(msg)
                    mContext?.let { context -> MyDialogUty.showInfoDialog(context, null, "", "Error", msg.toString(), getString(android.R.string.yes)) }
                }).also { listCall = it }
        )
    }

    /**
     * Uses the Accept header rather than Content-Type; success and failure are both ignored.
     */
    private fun callMarkAsReadNotification(id: String) {
        val map = mutableMapOf<String, String>()
        map.putAll(acceptH)
        if (!isGuest()) map.putAll(authorizationH)
        map.putAll(xAppLocaleH)
        compositeDisposable.add(myApiService.callMarkAsReadNotification(map, id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                }, {
                })
        )
    }

    private fun callDeleteNotification(id: String) {
        val map = mutableMapOf<String, String>()
        map.putAll(acceptH)
        if (!isGuest()) map.putAll(authorizationH)
        map.putAll(xAppLocaleH)
        compositeDisposable.add(myApiService.callDeleteNotification(map, id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Dismissing first keeps only one loading dialog on screen.
                    loadingDialog?.dismiss()
                    loadingDialog = mContext?.let { MyDialogUty.showLoadingDialog(it) }
                }
                .doFinally {
                    // Runs on success, on failure and on disposal.
                    loadingDialog?.dismiss()
                }
                .subscribe({
                    // Shows the server's message, then reloads from page 1, dropping any rows
                    // already paged in; a failure shows nothing.
                    MyApp.showToast(it.message)
                    setupRecyclerView()
                }, {
                })
        )
    }

    /**
     * Does nothing when no host is attached.
     */
    private fun fragmentInteractionMessage(title: String) {
        listener?.onFragmentInteraction(title)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the listener; otherwise attaching fails with a RuntimeException.
        if (context is MyOnFragmentInteractionListener) {
            listener = context
            mContext = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clears the host's title before the reference is dropped.
        fragmentInteractionMessage("")
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposes every pending request so that no callback touches views from the destroyed
        // layout.
        compositeDisposable.clear()
    }


    companion object {

        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                NotificationListFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }
}
