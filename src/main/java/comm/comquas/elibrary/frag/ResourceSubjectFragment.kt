/*
 * Shows one subject's resources as a paged grid. The host activity supplies the context and
 * receives a message, and callResourceSubject fetches each page from ApiService on an IO thread
 * and applies it on the main thread. The page field is shared by the load-more listener, the
 * request and its callbacks. Page 1 shows the progress bar and fills the empty list, while later
 * pages first append a placeholder row and then swap it for the results. onAttach must run before
 * onCreateView, because the API client is built from the context it stores.
 */
package comm.comquas.elibrary.frag

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatDialog
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager

import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.docagov.uty.itf.MyAdapterOnLoadMoreListener
import comm.comquas.docagov.uty.itf.MyRecyclerViewRowClickListener
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.DetailActivity
import comm.comquas.elibrary.act.MyBaseActivity
import comm.comquas.elibrary.adpt.ResourceSubjectMoreAdapter
import comm.comquas.elibrary.call.ApiService
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.model.home.ResourceSubjectModel
import comm.comquas.elibrary.uty.frag.MyOnFragmentInteractionListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.Serializable
import java.util.LinkedHashMap

import kotlinx.android.synthetic.main.fragment_resource_subject_more.*

import org.json.JSONObject

import retrofit2.HttpException

/**
 * Argument keys: param1 is sent to the host listener as a message, and param2 is sent to the API
 * with every page request.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class ResourceSubjectFragment : Fragment() {
    private var mContext: Context? = null
    private var param1: String? = null
    private var param2: String? = null
    private var listener: MyOnFragmentInteractionListener? = null
    private var loadingDialog: AppCompatDialog? = null
    private lateinit var compositeDisposable: CompositeDisposable
    private lateinit var myApiService: ApiService
    private lateinit var resourceList: MutableList<ResourceSubjectModel.Data>
    private lateinit var resourceSubjectMoreAdapter: ResourceSubjectMoreAdapter
    /**
     * Page number of the request in flight or last loaded. A successful response overwrites it
     * with the server's currentPage.
     */
    var page = 1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    /**
     * Putting both strings in the arguments Bundle lets them survive fragment recreation, and
     * onCreate reads them back.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            ResourceSubjectFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        compositeDisposable = CompositeDisposable()
        // mContext is set in onAttach, which the framework calls before onCreateView, so the
        // non-null assertion holds in normal lifecycle order.
        myApiService = ProvideRetrofit.create(mContext!!)

        return inflater.inflate(R.layout.fragment_resource_subject_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tells the host param1 each time a view is created. onDetach later sends an empty string.
        fragmentInteractionMessage(param1.toString())

        // large and extra-large screens get three columns
        if ((resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
            recyclerView.layoutManager = GridLayoutManager(mContext, 3, GridLayoutManager.VERTICAL, false)
        else
            recyclerView.layoutManager = GridLayoutManager(mContext, 2, GridLayoutManager.VERTICAL, false)
        recyclerView.isNestedScrollingEnabled = false
        ViewCompat.setNestedScrollingEnabled(recyclerView, false)
        // A new view starts a new list, so paging starts again from page 1.
        page = 1
        resourceList = mutableListOf()
        // Clicks open DetailActivity with the tapped row's id, read from the same list the adapter
        // shows.
        resourceSubjectMoreAdapter = ResourceSubjectMoreAdapter(resourceList, object : MyRecyclerViewRowClickListener {
            override fun onRowClicked(position: Int) {
                startActivity(
                    Intent(mContext, DetailActivity::class.java)
                        .putExtra("id", resourceList[position].id as Serializable)
                )
            }
        })
        resourceSubjectMoreAdapter.setLoadMoreListener(object : MyAdapterOnLoadMoreListener {
            override fun onLoadMore() {
                // Posting defers the insert of the placeholder row until RecyclerView has finished
                // the bind or scroll that asked for more, so the list is not changed mid-layout.
                recyclerView.post(object : Runnable {
                    override fun run() {
                        // Incremented before the request; a failed request removes the
                        // placeholder row and steps the page back.
                        page += 1
                        callResourceSubject()
                    }
                })
            }
        })
        recyclerView.adapter = resourceSubjectMoreAdapter

        callResourceSubject()
    }

    fun callResourceSubject() {
        // Only later pages get a placeholder row. Page 1 relies on the progress bar instead.
        if (page >= 2) {
            // A row whose fields are all null except the final true, appended at the end so the
            // success or error callback can remove it by taking the last index.
            resourceList.add(ResourceSubjectModel.Data(null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,true))
            resourceSubjectMoreAdapter.notifyItemInserted(resourceList.size - 1)
        }

        // A LinkedHashMap keeps the headers in insertion order: content type, then authorization
        // (only for signed-in users), then locale. A later putAll replaces any same key added
        // earlier.
        val mHeaderHashMap: HashMap<String?, String?> = LinkedHashMap()
        mHeaderHashMap.putAll(MyBaseActivity.contentTypeH)
        if (!MyBaseActivity.isGuest()) mHeaderHashMap.putAll(MyBaseActivity.authorizationH)
        mHeaderHashMap.putAll(MyBaseActivity.xAppLocaleH)

        // Each subscription joins the composite, so onDestroyView can cancel it before the
        // callbacks touch views that no longer exist.
        compositeDisposable.add(
            myApiService.callResourceSubject(mHeaderHashMap, param2.toString(), page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { if (page == 1) pbProgressBar.visibility = View.VISIBLE }
                .doAfterTerminate { if (page == 1) pbProgressBar.visibility = View.GONE }
                .doFinally { if (page == 1) pbProgressBar.visibility = View.GONE }
                .subscribe(
                    { resp ->
                        if (resp.meta?.currentPage != null) {
                            // The server's page number wins over the local one. For example, if
                            // page was 2 and the response says 2, the code takes the later-page
                            // branch below.
                            this@ResourceSubjectFragment.page = resp.meta!!.currentPage!!
                            if (this@ResourceSubjectFragment.page == 1) {
                                resourceList.addAll(resp.data as List<ResourceSubjectModel.Data>)
                                resourceSubjectMoreAdapter.notifyDataChanged()
                                // An empty first page shows a "No Data" dialog, but an empty later
                                // page only stops further loading.
                                if (resp.data!!.isEmpty()) {
                                    mContext?.let { MyDialogUty.showInfoDialog(it, null, "", "No Data", "There is no data to display. Please Try again.",getString(android.R.string.yes)) }
                                }
                            }
                            else {
                                // Removes the placeholder row added for this request, which is
                                // still the last item because loading more waits on it.
                                resourceList.removeAt(resourceList.size - 1)
                                if ((resp.data?.size ?: 0) != 0) {
                                    resourceList.addAll(resp.data as List<ResourceSubjectModel.Data>)
                                }
                                else {
                                    // An empty later page means the end has been reached, so the
                                    // adapter stops asking for more.
                                    resourceSubjectMoreAdapter.setMoreDataAvailable(false)
                                }
                                resourceSubjectMoreAdapter.notifyDataChanged()
                            }
                        }
                    },
                    { error ->
                        if (page >= 2) {
                            // Drops the placeholder row and steps back. notifyItemRemoved, unlike
                            // notifyDataChanged, rebinds no last row, which would ask again at once.
                            resourceList.removeAt(resourceList.size - 1)
                            // After removal the size equals the removed index. For example, 10
                            // items plus a placeholder at index 10 leave size 10, so position 10
                            // is reported removed.
                            resourceSubjectMoreAdapter.notifyItemRemoved(resourceList.size)
                            page -= 1
                        }
                        // Falls back to the exception's own message unless a 422 body gives a
                        // better one.
                        var errMsg: String? = error.message
                        if (error is HttpException) {
                            if (error.response()?.code() == 422) {
                                val body = error.response()?.errorBody()
                                // Reads the JSON "error" field of a 422 body. If the body is
                                // missing or is not such JSON, runCatching keeps the earlier
                                // message.
                                errMsg = runCatching { JSONObject(body?.string()).getString("error") }.getOrDefault(errMsg)
                            }
                        }
                        mContext?.let { MyDialogUty.showInfoDialog(it, null, "", "Error", errMsg.toString(),getString(android.R.string.yes)) }
                    }
                )
        )
    }

    private fun fragmentInteractionMessage(message: String) {
        listener?.onFragmentInteraction(message)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the listener, otherwise attaching fails at once with a
        // RuntimeException.
        if (context is MyOnFragmentInteractionListener) {
            listener = context
            mContext = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Sent before the listener is set to null; in the reverse order the empty message would
        // never reach the host.
        fragmentInteractionMessage("")
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear cancels pending requests but leaves the composite usable, and onCreateView builds
        // a new one for the next view anyway.
        compositeDisposable.clear()
    }
}
