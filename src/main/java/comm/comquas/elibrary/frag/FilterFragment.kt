/*
 * Shows a paged grid of search results filtered by two string lists passed in as arguments, and
 * opens a detail screen when a row is tapped. onAttach stores the context, onCreate reads the
 * lists, onCreateView builds the API service and subscription container, and onViewCreated sets up
 * the grid and requests page 1. When the enclosing NestedScrollView reaches its bottom, the next
 * page is requested, with a placeholder row appended while it loads. isLoading blocks overlapping
 * requests, and pending subscriptions are cleared when the view is destroyed.
 */
package comm.comquas.elibrary.frag

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatDialog
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import comm.comquas.abcpay.uty.MyDialogUty.showInfoDialog
import comm.comquas.docagov.uty.itf.MyRecyclerViewRowClickListener
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.DetailActivity
import comm.comquas.elibrary.act.MyBaseActivity
import comm.comquas.elibrary.adpt.SearchAdapter
import comm.comquas.elibrary.call.ApiService
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.model.SearchModel
import comm.comquas.elibrary.uty.frag.MyOnFragmentInteractionListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import org.json.JSONObject

import retrofit2.HttpException

/**
 * Argument keys: callSearch sends the list under ARG_PARAM1 as "subject" and the list under
 * ARG_PARAM2 as "resource_format".
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class FilterFragment : Fragment() {

    /**
     * A null or empty list leaves its query parameter out of every request.
     */
    private var param1: ArrayList<String>? = null
    private var param2: ArrayList<String>? = null
    private var listener: MyOnFragmentInteractionListener? = null

    private lateinit var myApiService: ApiService
    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * Set in onAttach and used for the service, layout managers, intents and dialogs.
     */
    private var mContext: Context? = null
    private var loadingDialog: AppCompatDialog? = null

    private lateinit var searchAdapter: SearchAdapter
    private lateinit var searchList: MutableList<SearchModel.Data>
    /**
     * Page number sent in the next request: raised before a load-more call, replaced by the
     * server's meta.currentPage on success, and lowered again when a later page fails.
     */
    var page: Int = 1
    /**
     * Set in doOnSubscribe and cleared in doFinally, so the scroll listener cannot start a second
     * request while one is running.
     */
    private var isLoading: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getStringArrayList(ARG_PARAM1)
            param2 = it.getStringArrayList(ARG_PARAM2)

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Building the service needs mContext from onAttach; if it is null, a NullPointerException
        // is thrown here.
        super.onCreateView(inflater, container, savedInstanceState)

        //  RxJava
        compositeDisposable = CompositeDisposable()

        //  Retrofit
        myApiService = mContext?.let { ProvideRetrofit.create(it) } ?: throw NullPointerException()

        return inflater.inflate(R.layout.fragment_filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupRecycler calls requireView, so it can only run once the view exists.
        setupRecycler()
    }

    private fun setupRecycler() {
        // Resetting to 1 makes a recreated view start over, and callSearch then treats the request
        // as a first load with the full-screen progress bar.
        page = 1
        // Large and extra-large screens get three columns; all others get two.
        when {
            (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE -> {
                requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                    GridLayoutManager(mContext, 3, RecyclerView.VERTICAL, false)
            }
            else -> {
                requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                    GridLayoutManager(mContext, 2, RecyclerView.VERTICAL, false)
            }
        }

        // Nested scrolling is switched off so the grid scrolls with the NestedScrollView, whose
        // listener drives paging.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        requireView().findViewById<RecyclerView>(R.id.recyclerView).let {
            ViewCompat.setNestedScrollingEnabled(it, false)
        }

        // The adapter shares this list, so list indexes match adapter positions in the click
        // handler and the placeholder logic.
        searchList = mutableListOf()
        searchAdapter =
            SearchAdapter(searchList, object : MyRecyclerViewRowClickListener {
                override fun onRowClicked(position: Int) {
                    // The tapped row's id is passed to DetailActivity under the extra key "id".
                    startActivity(
                        Intent(
                            mContext,
                            DetailActivity::class.java
                        ).putExtra("id", searchList[position].id)
                    )
                }
            })

        requireView().findViewById<NestedScrollView>(R.id.nsv).setOnScrollChangeListener(object :
            NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(
                v: NestedScrollView?,
                scrollX: Int,
                scrollY: Int,
                oldScrollX: Int,
                oldScrollY: Int,
            ) {
                // The trigger fires only when scrollY exactly equals child height minus viewport
                // height. For example, 3000 px of content in a 1200 px viewport fires at scrollY
                // 1800. The adapter must also report more data, and no load may be in flight.
                if (v == null) return
                // on scroll change we are checking when users scroll as bottom.
                if (scrollY == v.getChildAt(0).measuredHeight - v.measuredHeight
                    &&
                    searchAdapter.isMoreDataAvailable
                    &&
                    !isLoading
                ) {
                    //  calling api for getting more data
                    page += 1
                    // page is raised first so the request asks for the next page number.
                    callSearch()
                }
            }
        })

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = searchAdapter
        callSearch()
    }

    private fun callSearch() {
        // Later pages get a row with isLoading = true as a placeholder. Both the success and error
        // handlers remove the last row, assuming it is still this placeholder.
        if (page >= 2) {
            searchList.add(SearchModel.Data(isLoading = true))
            searchAdapter.notifyItemInserted(searchList.size - 1)
        }

        //  OKHTTP Headers
        val headers = mutableMapOf<String, String>().apply {
            // Maps are merged in order, so a later map overwrites any repeated key. The
            // authorization header is added only for non-guest users.
            putAll(MyBaseActivity.contentTypeH)
            if (!MyBaseActivity.isGuest) putAll(MyBaseActivity.authorizationH)
            putAll(MyBaseActivity.xAppLocaleH)
        }

        //  OKHTTP Parameters
        val params = mutableMapOf<String, String>().apply {
            param1?.let {
                if (it.isNotEmpty()) {
                    // Values are comma-joined with no prefix or suffix, e.g. ["a", "b"] becomes
                    // "a,b".
                    put("subject", it.joinToString(",", "", ""))
                }
            }
            param2?.let {
                if (it.isNotEmpty()) {
                    put("resource_format", it.joinToString(",", "", ""))
                }
            }
            put("page", "$page")
        }

        // The request runs on the io scheduler and its callbacks on the main thread. The progress
        // bar is shown and hidden only for page 1.
        compositeDisposable.add(myApiService.callSearchInELibrary(headers, params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { if (page == 1) requireView().findViewById<ProgressBar>(R.id.pbProgressBar).visibility = View.VISIBLE; isLoading = true }
            .doAfterTerminate { if (page == 1) requireView().findViewById<ProgressBar>(R.id.pbProgressBar).visibility = View.GONE }
            .doFinally { if (page == 1) requireView().findViewById<ProgressBar>(R.id.pbProgressBar).visibility = View.GONE; isLoading = false }
            .subscribe({ model ->
                if (model.meta?.currentPage != null) {
                    // The server's page number replaces the local one; a response without
                    // meta.currentPage is ignored entirely.
                    page = model.meta?.currentPage ?: 1
                    if (page == 1) {
                        requireView().findViewById<View>(R.id.footerDonate).visibility = View.VISIBLE
                        // The first page is appended without clearing the list, and the donate
                        // footer is shown.
                        this.searchList.addAll(model.data as List<SearchModel.Data>)
                        searchAdapter.notifyDataChanged()

                        // An empty first page shows a "No Resource Found" dialog instead of a
                        // grid.
                        if (model.data.isEmpty()) {
                            mContext?.let {
                                showInfoDialog(
                                    it,
                                    null,
                                    "",
                                    "No Resource Found",
                                    "No resource found. Please Try again.",
                                    getString(android.R.string.yes)
                                )
                            }
                        }
                    } else {
                        // Drops the placeholder row added before this request.
                        this.searchList.removeAt(this.searchList.size - 1)

                        // An empty later page marks the end of the results, which stops the scroll
                        // trigger from requesting more.
                        if ((model.data?.size ?: 0) != 0) {
                            this.searchList.addAll(model.data as List<SearchModel.Data>)
                        } else
                            searchAdapter.isMoreDataAvailable = false

                        searchAdapter.notifyDataChanged()
                    }
                }
            }, { error ->
                if (page >= 2) {
                    // Drops the placeholder row and steps back, so the next scroll asks for the
                    // failed page again.
                    searchList.removeAt(searchList.size - 1)
                    searchAdapter.notifyDataChanged()
                    page -= 1
                }
                // Starts from the exception message and falls back to it if the 422 body cannot be
                // parsed.
                var message: String? = error.message
                // A 422 response carries a JSON body whose "error" field, when present, replaces
                // the exception message.
                if (error is HttpException && error.response()?.code() == 422) message =
                    runCatching { JSONObject(error.response()?.errorBody()?.string() ?: null).getString("error") }.getOrDefault(message)
                // The dialog is skipped when no context is held.
                mContext?.let {
                    showInfoDialog(
                        it,
                        null,
                        "",
                        "Error",
                        message.toString(),
                        getString(android.R.string.yes)
                    )
                }
            })
        )
    }

    /**
     * Forwards the message to the host only while a listener is attached.
     */
    private fun fragmentInteractionMessage(message: String?) {
        listener?.onFragmentInteraction(message)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement MyOnFragmentInteractionListener, otherwise attaching throws.
        if (context is MyOnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
        mContext = context
    }

    override fun onDetach() {
        super.onDetach()
        // Sends an empty message to the host before the reference is dropped.
        fragmentInteractionMessage("")
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposes any running request so its callbacks do not call requireView after the view is
        // gone. The container stays usable because onCreateView creates a new one.
        compositeDisposable.clear()
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: ArrayList<String>, param2: ArrayList<String>): FilterFragment {
            return FilterFragment().apply {
                arguments = Bundle().apply {
                    putStringArrayList(ARG_PARAM1, param1)
                    putStringArrayList(ARG_PARAM2, param2)
                }
            }
        }
    }
}
