/*
 * Shows a paged grid of resources for one format and opens the detail screen for a tapped item.
 * onAttach stores the host context, and onCreateView needs it to build the API service, so that
 * order of calls is required. onViewCreated sets up the grid and adapter, then requests page 1.
 * Each later page is requested when the adapter reports load-more: a placeholder row is added,
 * page is increased, and the row is swapped for the results. On failure, the placeholder and the
 * page step are undone. The server's currentPage then becomes the value of page.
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
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.docagov.uty.itf.MyAdapterOnLoadMoreListener
import comm.comquas.docagov.uty.itf.MyRecyclerViewRowClickListener
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.DetailActivity
import comm.comquas.elibrary.act.MyBaseActivity
import comm.comquas.elibrary.adpt.ResourceFormatMoreAdapter
import comm.comquas.elibrary.call.ApiService
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.model.SearchModel
import comm.comquas.elibrary.uty.frag.MyOnFragmentInteractionListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.Serializable

import org.json.JSONObject

import retrofit2.HttpException

/**
 * Bundle keys written by newInstance and read back in onCreate.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [ResourceFormatFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ResourceFormatFragment : Fragment() {
    /**
     * param1 is sent to the host as a message, and param2 is the identifier passed to the API
     * call.
     */
    private var param1: String? = null
    private var param2: String? = null
    private var listener: MyOnFragmentInteractionListener? = null
    private lateinit var myApiService: ApiService
    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * Number of the page last requested or confirmed by the server. On a response it is set to
     * meta.currentPage, and on a failed later page it is lowered again.
     */
    var page: Int = 1
    private var mContext: Context? = null
    /**
     * Backing list shared with the adapter. Its last entry may be the placeholder row while a
     * later page loads.
     */
    private lateinit var resourceList: MutableList<SearchModel.Data>
    private lateinit var resourceFormatMoreAdapter: ResourceFormatMoreAdapter
    private var loadingDialog: AppCompatDialog? = null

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
        // The !! throws when onAttach has not yet stored a context. Without this line,
        // myApiService stays uninitialised and callResourceFormat fails.
        myApiService = this.mContext?.let { ProvideRetrofit.create(it) }!!
        return inflater.inflate(R.layout.fragment_resource_format_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fragmentInteractionMessage(param1.toString())
        // Masks out the size bucket. For example, large or xlarge screens get 3 columns, and small
        // or normal screens get 2.
        val screenLayout = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        if (screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                GridLayoutManager(mContext, 3, GridLayoutManager.VERTICAL, false)
        } else {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                GridLayoutManager(mContext, 2, GridLayoutManager.VERTICAL, false)
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        ViewCompat.setNestedScrollingEnabled(
            requireView().findViewById<RecyclerView>(R.id.recyclerView), false
        )
        // A new view starts a new list, so paging starts again from page 1.
        page = 1
        resourceList = ArrayList<SearchModel.Data>()
        resourceFormatMoreAdapter =
            ResourceFormatMoreAdapter(resourceList,
                object : MyRecyclerViewRowClickListener {
                    override fun onRowClicked(position: Int) {
                        // Reads the id at the tapped position in resourceList, so positions in the
                        // adapter and in the list must match.
                        startActivity(
                            Intent(mContext, DetailActivity::class.java).putExtra(
                                "id", resourceList[position].id as Serializable
                            )
                        )
                    }
                })
        // The adapter calls onLoadMore, and its own rules decide when. setMoreDataAvailable(false)
        // stops these calls once a page comes back empty.
        resourceFormatMoreAdapter.setLoadMoreListener(object : MyAdapterOnLoadMoreListener {
            override fun onLoadMore() {
                // post runs the page bump and request after the current RecyclerView pass.
                // RecyclerView rejects adapter changes made while it computes layout or scrolls,
                // and notifyItemInserted is such a change.
                requireView().findViewById<RecyclerView>(R.id.recyclerView).post {
                    page += 1
                    callResourceFormat()
                }
            }
        })

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter =
            resourceFormatMoreAdapter
        callResourceFormat()
    }

    /**
     * Fetches one page into resourceList, using the current page value. Page 1 fills an empty list
     * and uses the full-screen progress bar. Page 2 or higher uses a trailing placeholder row
     * instead.
     */
    fun callResourceFormat() {
        if (page >= 2) {
            // Placeholder row shown as the loading indicator while the next page loads
            resourceList.add(
                SearchModel.Data(
                    null, null, null,
                    null, null, null, null,
                    null, null, null, null,
                    null, null, null,
                    null, null, null,
                    null, null, null,
                    null, null, null,
                    null, null, null,
                    null, null, null,
                    null, null, null,
                    true
                )
            )
            // Only the new last row is reported, so the rows already on screen are not rebound.
            resourceFormatMoreAdapter.notifyItemInserted(resourceList.size - 1)
        }
        // LinkedHashMap keeps insertion order. A later putAll with the same key replaces the
        // earlier value. Guests send no authorization header.
        val headers: MutableMap<String, String> = LinkedHashMap<String, String>()
        headers.putAll(MyBaseActivity.contentTypeH)
        if (!MyBaseActivity.isGuest) {
            headers.putAll(MyBaseActivity.authorizationH)
        }
        headers.putAll(MyBaseActivity.xAppLocaleH)
        compositeDisposable.add(
            myApiService.callResourceFormat(headers, param2.toString(), page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // The progress bar is shown and hidden only for page 1. Later pages rely on
                    // the placeholder row.
                    if (page == 1) {
                        requireView().findViewById<ProgressBar>(R.id.pbProgressBar).visibility =
                            View.VISIBLE
                    }
                }
                .doAfterTerminate {
                    if (page == 1) {
                        requireView().findViewById<ProgressBar>(R.id.pbProgressBar).visibility =
                            View.GONE
                    }
                }
                .doFinally {
                    // doFinally also runs on disposal, for example when onDestroyView clears the
                    // composite. doAfterTerminate runs only on success or error.
                    if (page == 1) {
                        requireView().findViewById<ProgressBar>(R.id.pbProgressBar).visibility =
                            View.GONE
                    }
                }
                .subscribe(
                    {
                        // With no meta or no currentPage, the response is ignored, and the list
                        // and page stay as they are.
                        if (it.meta?.currentPage != null) {
                            page = it.meta.currentPage
                            if (page == 1) {
                                resourceList.addAll(it.data as List<SearchModel.Data>)
                                resourceFormatMoreAdapter.notifyDataChanged()
                                // The No Data dialog appears only for an empty first page, after
                                // the empty list has been pushed to the adapter.
                                if (it.data.isEmpty()) {
                                    if (mContext != null) {
                                        MyDialogUty.showInfoDialog(
                                            mContext!!, null, "",
                                            "No Data",
                                            "There is no data to display. Please Try again.",
                                            getString(android.R.string.yes)
                                        )
                                    }
                                }
                            } else {
                                // Removes the placeholder, which is assumed to be the last entry.
                                // It is added before every request for page 2 or higher.
                                resourceList.removeAt(resourceList.size - 1)
                                if ((it.data?.size ?: 0) != 0) {
                                    resourceList.addAll(it.data as List<SearchModel.Data>)
                                } else {
                                    // An empty later page ends paging, so no further onLoadMore
                                    // calls follow.
                                    resourceFormatMoreAdapter.setMoreDataAvailable(false)
                                }
                                resourceFormatMoreAdapter.notifyDataChanged()
                            }
                        }
                    },
                    {
                        if (page >= 2) {
                            // Drops the placeholder row and steps back. notifyItemRemoved, unlike
                            // notifyDataChanged, rebinds no last row, which would ask again at once.
                            resourceList.removeAt(resourceList.size - 1)
                            resourceFormatMoreAdapter.notifyItemRemoved(resourceList.size)
                            // Undoing the bump lets the next load-more ask for the same page
                            // again. For example, a failed page 3 leaves page at 2, and the retry
                            // requests 3.
                            page -= 1
                        }
                        var errorMessage = it.message
                        if (it is HttpException) {
                            // For HTTP 422, the message is taken from the "error" field of the
                            // JSON error body. If the body is missing, is not JSON, or lacks that
                            // field, runCatching keeps the exception message.
                            if (it.response() != null && it.response()?.code() == 422) {
                                errorMessage = runCatching {
                                    JSONObject(it.response()?.errorBody()?.string()).getString("error")
                                }.getOrDefault(errorMessage)
                            }
                        }
                        // mContext is only set in onAttach and is never cleared here, so this
                        // check mainly guards a fragment that was never attached.
                        if (mContext != null) {
                            MyDialogUty.showInfoDialog(
                                mContext!!, null,
                                "", "Error", errorMessage.toString(),
                                getString(android.R.string.yes)
                            )
                        }
                    }
                )
        )
    }

    /**
     * A message is sent only while a listener is attached.
     */
    private fun fragmentInteractionMessage(message: String) {
        listener?.onFragmentInteraction(message)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener interface is rejected immediately with a
        // RuntimeException.
        if (context is MyOnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
        mContext = context
    }

    override fun onDetach() {
        super.onDetach()
        // Sends an empty message before the listener is dropped, so the host receives a final
        // empty string.
        fragmentInteractionMessage("")
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear disposes the pending request, so its callbacks no longer run against a destroyed
        // view. The next onCreateView creates a fresh composite.
        compositeDisposable.clear()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment ResourceFormatFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            ResourceFormatFragment().apply {
                // Arguments are kept by the framework across fragment re-creation, which is why
                // onCreate reads them from the arguments and not from constructor fields.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
