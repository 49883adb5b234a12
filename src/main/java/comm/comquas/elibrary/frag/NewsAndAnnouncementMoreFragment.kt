/*
 * Shows a searchable, paged list of news and announcements with a category filter, fetched from
 * the API through RxJava. The host is bound in onAttach, the API service and disposable container
 * are built in onCreateView, and onViewCreated loads categories, wires the search button and
 * builds the list. setupRecycler resets page to 1 with a fresh list and adapter, then
 * callNewsAndAnnouncement fetches; the adapter's load-more callback bumps page and fetches again.
 * page, the list, the adapter and newsCall are shared by these steps. All subscriptions are
 * cleared in onDestroyView.
 */
package comm.comquas.elibrary.frag

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Spinner

import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.docagov.uty.itf.MyAdapterOnLoadMoreListener
import comm.comquas.docagov.uty.itf.MyRecyclerViewRowClickListener
import comm.comquas.dynamicui.MyDynamicUty
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.MyBaseActivity
import comm.comquas.elibrary.act.NewAndAnnouncementDetail
import comm.comquas.elibrary.adpt.NewsAndAnnouncementMoreAdapter
import comm.comquas.elibrary.call.ApiService
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.model.home.ArticleCategoryListModel
import comm.comquas.elibrary.model.home.NewsAndAnnouncementModel
import comm.comquas.elibrary.uty.frag.MyOnFragmentInteractionListener
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.LinkedHashMap

import org.json.JSONObject

import retrofit2.HttpException

/**
 * Bundle keys written by newInstance and read back in onCreate.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class NewsAndAnnouncementMoreFragment : Fragment() {

    /*INTENT BUNDLE INFO*/
    private var param1: String? = null
    private var param2: String? = null

    /*GLOBAL CONTEXT*/
    private lateinit var myApiService: ApiService
    /**
     * Set in onAttach, which runs before onCreateView, so the non-null assertion in onCreateView
     * holds.
     */
    private var mContext: Context? = null
    /**
     * Built in onCreateView and holds every request of this view; onDestroyView clears it.
     */
    private lateinit var compositeDisposable: CompositeDisposable
    private var listener: MyOnFragmentInteractionListener? = null
    private var loadingDialog: AppCompatDialog? = null

    /*GLOBAL UI*/
    private var spinnerArticleCategory: Spinner? = null

    /*GLOBAL DATA*/
    private var articleCategoryList: ArrayList<ArticleCategoryListModel> = ArrayList()
    /**
     * Page being shown or fetched. setupRecycler sets it to 1, load-more adds one, a reply
     * overwrites it with meta.currentPage, and a failed load-more steps it back. At 2 or more, a
     * placeholder row sits at the end of the list.
     */
    var page = 1
    /**
     * Replaced by each setupRecycler; the adapter holds this same instance, so rows added here
     * appear after a notify call.
     */
    private lateinit var newAndAnnouncementList: MutableList<NewsAndAnnouncementModel.Data>
    private lateinit var newsAndAnnouncementMoreAdapter: NewsAndAnnouncementMoreAdapter
    // The list's request in flight, disposed when a search rebuilds the list so that its reply
    // never reaches the new list.
    private var newsCall: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        compositeDisposable = CompositeDisposable()
        myApiService = ProvideRetrofit.create(mContext!!)

        return inflater.inflate(R.layout.fragment_news_and_announcement_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Announces this fragment's class name to the host.
        fragmentInteractionMessage(javaClass.simpleName)

        // Runs alongside the first news request; until it returns, the category list is empty and
        // no category filter is sent.
        callArticleCategoryList()

        // Search rebuilds the list from page 1 using the current search text and category.
        requireView().findViewById<AppCompatTextView>(R.id.tvSearch).setSafeOnClickListener {
            setupRecycler()
        }

        setupRecycler()
    }

    private fun setupRecycler(){

        newsCall?.dispose()
        // Back to page 1, so the next fetch shows the progress bar instead of adding a placeholder
        // row.
        page = 1

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)

        // A new list and adapter replace the old ones, so rows from an earlier search are dropped.
        newAndAnnouncementList = ArrayList()

        newsAndAnnouncementMoreAdapter =
            NewsAndAnnouncementMoreAdapter(
                newAndAnnouncementList,
                object : MyRecyclerViewRowClickListener {
                    // position indexes the current list; the detail screen gets the item's id and
                    // the fromHome flag.
                    override fun onRowClicked(position: Int) {
                        Intent(mContext, NewAndAnnouncementDetail::class.java)
                            .putExtra("fromHome", true)
                            .putExtra("id", newAndAnnouncementList[position].id).run {
                                startActivity(this)
                            }
                    }

                })

        newsAndAnnouncementMoreAdapter.setLoadMoreListener(object : MyAdapterOnLoadMoreListener {
            override fun onLoadMore() {
                // Posting defers the page step and fetch until RecyclerView's current work is
                // done, so the placeholder insert does not happen in the middle of it.
                requireView().findViewById<RecyclerView>(R.id.recyclerView).post {
                    page++

                    callNewsAndAnnouncement()

                }
            }
        })

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = newsAndAnnouncementMoreAdapter

        // Fetches page 1 for the new list.
        callNewsAndAnnouncement()

    }

    /**
     * Builds headers and query params from the search box, spinner and page, fetches that page,
     * then merges the reply into the list or shows an error dialog.
     */
    fun callNewsAndAnnouncement() {
        if (page >= 2) {
            // Placeholder row shown while the next page loads
            newAndAnnouncementList.add(
                NewsAndAnnouncementModel.Data(
                    null, null, null, null, null,
                    null, null, null, null, null, null, null, null, null, true
                )
            )

            // The placeholder was just appended, so its index is size - 1.
            newsAndAnnouncementMoreAdapter.notifyItemInserted(newAndAnnouncementList.size - 1)
        }

        // LinkedHashMap keeps insertion order: content type, then authorization for signed-in
        // users, then locale.
        val headers = LinkedHashMap<String, String>()
        headers.putAll(MyBaseActivity.contentTypeH)
        if (!MyBaseActivity.isGuest) {
            headers.putAll(MyBaseActivity.authorizationH)
        }
        headers.putAll(MyBaseActivity.xAppLocaleH)

        val params = LinkedHashMap<String, String>()
        // An empty search box sends no search parameter.
        if (requireView().findViewById<AppCompatEditText>(R.id.etSearch).text.toString() != "") {
            params["search"] = requireView().findViewById<AppCompatEditText>(R.id.etSearch).text.toString()
        }
        // Position 0 is the "-Select Category-" entry
        if (spinnerArticleCategory?.selectedItemPosition != 0 && articleCategoryList.isNotEmpty()) {
            // Spinner entry 0 is the placeholder, so spinner position 3 maps to
            // articleCategoryList[2]. Before categories load, the list is empty and no category_id
            // is sent.
            params["category_id"] = articleCategoryList[spinnerArticleCategory?.selectedItemPosition!! - 1].id.toString()
        }
        // Newest first; page selects the slice.
        params["sort"] = "created_at"
        params["direction"] = "desc"
        params["page"] = page.toString()

        // Runs on the io scheduler and delivers on the main thread. The subscription goes both to
        // compositeDisposable and to newsCall.
        compositeDisposable.add(
            myApiService.callNewsAndAnnouncement(headers, params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Only the first page uses the full progress bar; later pages use the
                    // placeholder row.
                    if (page == 1) {
                        requireView().findViewById<ProgressBar>(R.id.pbProgressBar).visibility = View.VISIBLE
                    }
                }
                .doAfterTerminate {
                    if (page == 1) {
                        requireView().findViewById<ProgressBar>(R.id.pbProgressBar).visibility = View.GONE
                    }
                }
                .doFinally {
                    // doFinally also runs when the subscription is disposed, so a cancelled
                    // first-page request still hides the bar.
                    if (page == 1) {
                        requireView().findViewById<ProgressBar>(R.id.pbProgressBar).visibility = View.GONE
                    }
                }
                .subscribe(
                    { newsAndAnnouncementModelParent ->

                        if (newsAndAnnouncementModelParent.meta?.currentPage != null) {
                            // A reply without meta.currentPage changes nothing. Otherwise the
                            // server's page number replaces the local one.
                            page = newsAndAnnouncementModelParent!!.meta!!.currentPage!!
                            if (page == 1) {
                                // The footer appears once a first page has arrived.
                                requireView().findViewById<View>(R.id.footerDonate).visibility = View.VISIBLE
                                newAndAnnouncementList.addAll(newsAndAnnouncementModelParent.data as List<NewsAndAnnouncementModel.Data>)
                                newsAndAnnouncementMoreAdapter.notifyDataChanged()
                                // An empty first page leaves the list empty and tells the user
                                // with an info dialog.
                                if (newsAndAnnouncementModelParent.data.isEmpty()) {
                                    mContext?.let {
                                        MyDialogUty.showInfoDialog(
                                            it,
                                            null,
                                            "",
                                            "No Article Found.",
                                            "There is no data to display. Please Try again.",
                                            getString(android.R.string.yes)
                                        )
                                    }
                                }
                            } else {
                                // Remove the loading placeholder row
                                newAndAnnouncementList.removeAt(newAndAnnouncementList.size - 1)
                                // Null or empty data on a later page means the end. For example,
                                // page 4 returning 0 items removes the placeholder and calls
                                // setMoreDataAvailable(false), so the adapter asks for no more
                                // pages.
                                if ((newsAndAnnouncementModelParent.data?.size ?: 0) != 0){
                                    newAndAnnouncementList.addAll(newsAndAnnouncementModelParent.data as List<NewsAndAnnouncementModel.Data>)
                                } else {
                                    newsAndAnnouncementMoreAdapter.setMoreDataAvailable(false)
                                }
                                newsAndAnnouncementMoreAdapter.notifyDataChanged()
                            }
                        }

                    },
                    { error ->
                        if (page >= 2) {
                            // Drops the placeholder row and steps back. notifyItemRemoved, unlike
                            // notifyDataChanged, rebinds no last row, which would ask again at once.
                            newAndAnnouncementList.removeAt(newAndAnnouncementList.size - 1)
                            // After removeAt, size equals the removed row's index. With 11 rows
                            // including the placeholder, index 10 is removed and size becomes 10.
                            newsAndAnnouncementMoreAdapter.notifyItemRemoved(newAndAnnouncementList.size)
                            // Stepping back means the next load-more asks for the same page again.
                            page -= 1
                        }
                        // Starts from the exception's message.
                        var msg: String? = error.message
                        if (error is HttpException) {
                            // A 422 response body is read as JSON with an "error" field for the
                            // message; other failures, and a body without it, show the exception's.
                            if (error.response()?.code() == 422) {
                                // runCatching falls back to the exception message when the body is
                                // null, is not JSON, or has no "error" key.
                                msg = runCatching { JSONObject(error.response()?.errorBody()?.string()).getString("error") }.getOrDefault(msg)
                            }
                        }
                        // The dialog is skipped when no context is held.
                        mContext?.let {
                            MyDialogUty.showInfoDialog(
                                it,
                                null,
                                "",
                                "Error",
                                msg.toString(),
                                getString(android.R.string.yes)
                            )
                        }
                    }
                ).also { newsCall = it }
        )
    }

    /**
     * Fetches categories for the filter spinner. Success and failure both build the spinner, so
     * the filter row always appears.
     */
    private fun callArticleCategoryList() {
        val headers = LinkedHashMap<String, String>()
        headers.putAll(MyBaseActivity.contentTypeH)
        if (!MyBaseActivity.isGuest) {
            headers.putAll(MyBaseActivity.authorizationH)
        }
        headers.putAll(MyBaseActivity.xAppLocaleH)

        compositeDisposable.add(
            myApiService.callArticleCategoryList(headers)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { articleCategories ->
                        setupArticleCategoryList(articleCategories)
                    },
                    {
                        // On failure, the spinner holds only the placeholder entry.
                        setupArticleCategoryList(null)
                    }
                )
        )
    }

    private fun setupArticleCategoryList(articleCategories: ArrayList<ArticleCategoryListModel>?) {

        // A new list, so the spinner's indexes match only this reply.
        articleCategoryList = ArrayList()

        if (articleCategories != null){
            articleCategoryList.addAll(articleCategories)
        }

        val categoryStr = arrayListOf<String>()

        // Entry 0 is the placeholder, which is why callNewsAndAnnouncement subtracts 1 from the
        // spinner position.
        categoryStr.add("-Select Category-")

        for (i in 0 until articleCategoryList.size) {
            // Titles are added in list order, so spinner position i + 1 shows category i, after
            // passing through MyApp.displayMyanmarFont.
            categoryStr.add(MyApp.displayMyanmarFont(articleCategoryList[i].title).toString())
        }

        // The spinner is null when no context is held.
        spinnerArticleCategory = mContext?.let {
            MyDynamicUty.createSpinner(
                it,
                MyDynamicUty.llLayoutParamsMatchWarp(),
                categoryStr,
                0,
                null,
                R.color.primary_text,
                0,
                0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
                true
            )
        }
        // Adds the spinner into the llCategory container; the category request runs once per view
        // creation, so one spinner is added each time.
        requireView().findViewById<LinearLayoutCompat>(R.id.llCategory)?.addView(spinnerArticleCategory)

    }

    /**
     * Does nothing when no host listener is bound.
     */
    private fun fragmentInteractionMessage(msg: String?) {
        listener?.onFragmentInteraction(msg)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement MyOnFragmentInteractionListener, or attaching throws.
        if (context is MyOnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
        mContext = context
    }

    override fun onDetach() {
        super.onDetach()
        // Sends an empty message to the host before the listener is dropped.
        fragmentInteractionMessage("")
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear disposes every request of this view, including newsCall, so no reply reaches views
        // that are gone.
        compositeDisposable.clear()
    }

    companion object {

        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            NewsAndAnnouncementMoreFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
