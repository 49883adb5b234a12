/*
 * Shows a grid of resources from the latest-resource endpoint, one page at a time, and loads the
 * next page when the scroll view reaches its bottom. onAttach stores the host as listener and
 * context. onCreateView builds the disposable container and API service, and onViewCreated wires
 * the grid, adapter and scroll listener, then asks for page 1. The scroll listener and
 * callFeatureResources share page, isLoading and latestResourceList. Pages after the first append
 * a placeholder row that the result or error handler removes again.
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
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.docagov.uty.itf.MyRecyclerViewRowClickListener
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.DetailActivity
import comm.comquas.elibrary.act.MyBaseActivity
import comm.comquas.elibrary.adpt.FeatureResourceMoreAdapter
import comm.comquas.elibrary.call.ApiService
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.model.home.LatestResourceModel
import comm.comquas.elibrary.uty.frag.MyOnFragmentInteractionListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import org.json.JSONObject

import retrofit2.HttpException

class FeatureResourceMoreFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    private var mContext: Context? = null
    private var listener: MyOnFragmentInteractionListener? = null
    private var loadingDialog: AppCompatDialog? = null
    private lateinit var myApiService: ApiService
    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * The adapter holds this same list, so each change to it is followed by a notify call on the
     * adapter.
     */
    private lateinit var latestResourceList: MutableList<LatestResourceModel.Data>
    private lateinit var featureResourceMoreAdapter: FeatureResourceMoreAdapter
    /**
     * True from subscribe until the request ends, so the scroll listener cannot start a second
     * request meanwhile.
     */
    private var isLoading: Boolean = false
    /**
     * Number of the page last asked for, set back to the server's currentPage on success and
     * decremented on a failed later page.
     */
    var page: Int = 1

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

        // mContext is set in onAttach, which runs before onCreateView; if it were still null, the
        // !! would throw here.
        myApiService = mContext?.let { ProvideRetrofit.create(it) }!!

        return inflater.inflate(R.layout.fragment_feature_resource_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Passes param1 to the host; a null param1 becomes the text "null" through toString.
        fragmentInteractionMessage(param1.toString())

        // The infix and binds tighter than >=, so only the masked size bits are compared: large
        // and xlarge screens get 3 columns, all others 2.
        if (this.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            requireView().findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager = GridLayoutManager(mContext, 3, LinearLayoutManager.VERTICAL, false)
        } else {
            requireView().findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager = GridLayoutManager(mContext, 2, LinearLayoutManager.VERTICAL, false)
        }
        // A new view starts a new list, so paging starts again from page 1.
        page = 1
        latestResourceList = ArrayList()
        featureResourceMoreAdapter = FeatureResourceMoreAdapter(latestResourceList, object : MyRecyclerViewRowClickListener {
            override fun onRowClicked(position: Int) {
                startActivity(Intent(activity, DetailActivity::class.java).putExtra("id", latestResourceList[position].id))
            }
        })

        requireView().findViewById<NestedScrollView>(R.id.nsv).setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(
                v: NestedScrollView?,
                scrollX: Int,
                scrollY: Int,
                oldScrollX: Int,
                oldScrollY: Int
            ) {
                // on scroll change we are checking when users scroll as bottom.
                if (scrollY == v?.getChildAt(0)?.measuredHeight?.minus(v.measuredHeight) && featureResourceMoreAdapter.isMoreDataAvailable && !isLoading) {
                    // The condition above holds only at the very bottom, where scrollY equals the
                    // content height minus the viewport height (content 2400, viewport 1800 gives
                    // scrollY 600). Incrementing first makes the request below fetch the next
                    // page.
                    page++
                    callFeatureResources()
                }
            }
        })

        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.adapter = featureResourceMoreAdapter

        callFeatureResources()
    }

    private fun callFeatureResources() {
        // Later pages show a loading row instead of the progress bar; both handlers remove the
        // last item on the assumption that it is this row.
        if (page >= 2) {
            latestResourceList.add(LatestResourceModel.Data(isLoading = true))
            featureResourceMoreAdapter.notifyItemInserted(latestResourceList.size - 1)
        }

        // Headers are merged in order, so a key repeated in a later map overwrites the earlier
        // value; authorization is sent only for non-guest users.
        val myHeaders: MutableMap<String, String> = mutableMapOf()
        myHeaders.putAll(MyBaseActivity.contentTypeH)
        if (!MyBaseActivity.isGuest) {
            myHeaders.putAll(MyBaseActivity.authorizationH)
        }
        myHeaders.putAll(MyBaseActivity.xAppLocaleH)

        compositeDisposable.add(myApiService.callLatestResource(myHeaders, page)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Only the first page uses the full progress bar.
                if (page == 1) {
                    requireView().findViewById<ProgressBar>(R.id.pbProgressBar)?.visibility = View.VISIBLE
                }
                isLoading = true
            }
            .doAfterTerminate {
                if (page == 1) {
                    requireView().findViewById<ProgressBar>(R.id.pbProgressBar)?.visibility = View.GONE
                }
            }
            .doFinally {
                // doFinally also runs when the subscription is disposed, so isLoading is reset
                // there as well as on success or error.
                if (page == 1) {
                    requireView().findViewById<ProgressBar>(R.id.pbProgressBar)?.visibility = View.GONE
                }
                isLoading = false
            }
            .subscribe(
                { myResponse: LatestResourceModel ->
                    if (myResponse.meta?.currentPage != null) {
                        // The local counter follows the server's currentPage. A response without
                        // meta.currentPage changes nothing, not even the placeholder row.
                        page = myResponse.meta?.currentPage!!
                        if (page == 1) {
                            requireView().findViewById<View>(R.id.footerDonate)?.visibility = View.VISIBLE
                            latestResourceList.addAll(myResponse.data as List<LatestResourceModel.Data>)
                            featureResourceMoreAdapter.notifyDataChanged()
                        } else {
                            // drop the loading placeholder row
                            latestResourceList.removeAt(latestResourceList.size - 1)
                            // An empty later page marks the end of the data, and from then on the
                            // scroll listener stops requesting.
                            if ((myResponse.data?.size ?: 0) != 0) {
                                latestResourceList.addAll(myResponse.data as List<LatestResourceModel.Data>)
                            } else {
                                featureResourceMoreAdapter.isMoreDataAvailable = false
                            }
                            featureResourceMoreAdapter.notifyDataChanged()
                        }
                    }
                },
                { e ->
                    if (page >= 2) {
                        // Drops the placeholder row and steps back, so the next scroll asks for
                        // the failed page again.
                        latestResourceList.removeAt(latestResourceList.size - 1)
                        featureResourceMoreAdapter.notifyDataChanged()
                        page -= 1
                    }
                    // For a 422 response the body is read as JSON and its "error" field is shown.
                    // A missing body, invalid JSON or a missing key falls back to the exception
                    // message.
                    val errMsg = if (e is HttpException && e.response()?.code() == 422) {
                        runCatching { JSONObject(e.response()?.errorBody()?.string()).getString("error") }.getOrDefault(e.message)
                    } else {
                        e.message
                    }
                    // The message is shown in an info dialog titled "Error", with the platform's
                    // yes string as its button.
                    mContext?.let {
                        MyDialogUty.showInfoDialog(
                            it, null, "",
                            "Error", errMsg.toString(), getString(android.R.string.yes)
                        )
                    }
                }
            ))
    }

    private fun fragmentInteractionMessage(message: String?) {
        listener?.onFragmentInteraction(message)
    }

    /**
     * The host activity must implement the listener, or attaching throws. The host also serves as
     * the context for the API service and the dialogs.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is MyOnFragmentInteractionListener) {
            listener = context
            mContext = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Sends an empty message to the host before the listener reference is dropped.
        fragmentInteractionMessage("")
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing disposes the pending requests so their callbacks no longer run; onCreateView
        // makes a new container when a view is built again.
        compositeDisposable.clear()
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            FeatureResourceMoreFragment().apply {
                // These arguments are read back into param1 and param2 in onCreate.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
