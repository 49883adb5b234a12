/*
 * Loads a list of FAQ entries from a remote API and shows them as an expandable list, with each
 * question as a row and its answer beneath it. The param1 argument, set through newInstance, picks
 * one of four endpoints: "0" for all entries and "1" to "3" for the categories. onAttach stores
 * the host context and listener, and onCreateView builds the API service and the disposable
 * container from that context. onViewCreated then reports to the host and starts the chosen
 * request, whose success path runs setData to fill the RecyclerView and whose error path shows a
 * dialog. Pending requests are cleared in onDestroyView.
 */
package comm.comquas.elibrary.frag

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.MyBaseActivity
import comm.comquas.elibrary.adpt.FAQExpandableAdapter
import comm.comquas.elibrary.call.ApiService
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.model.FAQAllModel
import comm.comquas.elibrary.uty.frag.MyOnFragmentInteractionListener
import comm.comquas.elibrary.uty.ui.expandable.MyExpandableRecyclerClickListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import org.json.JSONObject

import retrofit2.HttpException

/**
 * Bundle keys written by newInstance and read back in onCreate.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 */
class FAQFragment : Fragment() {

    /**
     * Endpoint selector read in onViewCreated. Null or any value other than "0" to "3" starts no
     * request, and the list stays empty.
     */
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Set in onAttach and cleared in onDetach. While it is null, fragmentInteractionMessage does
     * nothing.
     */
    private var listener: MyOnFragmentInteractionListener? = null
    /**
     * Host context from onAttach. onCreateView needs it to build the API service, and the error
     * dialogs need it too.
     */
    private var mContext: Context? = null
    /**
     * Assigned in onCreateView. Calling any request method before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var myApiService: ApiService
    private lateinit var compositeDisposable: CompositeDisposable

    /**
     * With no arguments bundle, both params stay null, so onViewCreated loads nothing.
     */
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

        // A new container per view. onDestroyView clears it, which disposes any request still in
        // flight.
        compositeDisposable = CompositeDisposable()
        // onAttach runs before this in the fragment lifecycle, so mContext is normally set. If it
        // is null, this throws NullPointerException and the service is never left unassigned.
        myApiService = mContext?.let { ProvideRetrofit.create(it) } ?: throw NullPointerException()

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_faq, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tells the host which screen is showing, using the simple class name "FAQFragment".
        fragmentInteractionMessage(javaClass.simpleName)

        // The when has no else branch, so an unmatched value such as "4" is silently ignored.
        param1?.let {
            when (it) {
                "0" -> callFAQAll()
                "1" -> callFAQGeneralCategory()
                "2" -> callFAQLearningCategory()
                "3" -> callFAQELibraryCategory()
            }
        }
    }

    /**
     * Builds the headers in a fixed order: content type, then authorization for non-guests, then
     * locale. putAll replaces existing keys, so if two maps shared a key, the later map's value
     * would win.
     */
    private fun callFAQAll() {
        val options = mutableMapOf<String, String>()
        options.putAll(MyBaseActivity.contentTypeH)
        if (!MyBaseActivity.isGuest) {
            options.putAll(MyBaseActivity.authorizationH)
        }
        options.putAll(MyBaseActivity.xAppLocaleH)

        // The subscription is kept in compositeDisposable so that onDestroyView can dispose it.
        // The network call runs on the io scheduler, and results are observed on the main thread
        // because the callbacks change views.
        compositeDisposable.add(
            myApiService.callFAQAll(options)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Runs when the subscription starts, which is from onViewCreated, so
                    // requireView finds the view here.
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.VISIBLE
                }
                .doAfterTerminate {
                    // doAfterTerminate hides the bar after success or error. doFinally also runs
                    // when the subscription is disposed, so the bar is hidden in that case too.
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.GONE
                }
                .doFinally {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.GONE
                }
                .subscribe({ responseData ->
                    setData(responseData)
                }, { throwable ->
                    var errorMessage = throwable.message
                    // A 422 body is parsed as JSON, and its "error" string becomes the message.
                    // Any other failure, or a body without it, keeps throwable.message. If that
                    // is null, toString() shows the text "null".
                    if (throwable is HttpException && throwable.response()?.code() == 422) {
                        // OkHttp's errorBody can be read only once, so it is read into a string
                        // here. runCatching catches a null body, invalid JSON or a missing "error"
                        // key, and each of these falls back to the earlier message.
                        val errorJsonString = throwable.response()?.errorBody()?.string()
                        errorMessage = runCatching { JSONObject(errorJsonString).getString("error") }.getOrDefault(errorMessage)
                    }
                    // The dialog is shown only while a context is stored. It has the title "Error"
                    // and the platform's "yes" string as its button label.
                    mContext?.let { context ->
                        MyDialogUty.showInfoDialog(
                            context,
                            null,
                            "",
                            "Error",
                            errorMessage.toString(),
                            getString(android.R.string.yes)
                        )
                    }
                })
        )
    }

    /**
     * Same header building, progress handling and error dialog as callFAQAll; only the endpoint
     * differs. This one runs for param1 "1".
     */
    private fun callFAQGeneralCategory() {
        val options = mutableMapOf<String, String>()
        options.putAll(MyBaseActivity.contentTypeH)
        if (!MyBaseActivity.isGuest) {
            options.putAll(MyBaseActivity.authorizationH)
        }
        options.putAll(MyBaseActivity.xAppLocaleH)

        compositeDisposable.add(
            myApiService.callFAQGeneralCategory(options)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.VISIBLE
                }
                .doAfterTerminate {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.GONE
                }
                .doFinally {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.GONE
                }
                .subscribe({ responseData ->
                    setData(responseData)
                }, { throwable ->
                    var errorMessage = throwable.message
                    if (throwable is HttpException && throwable.response()?.code() == 422) {
                        val errorJsonString = throwable.response()?.errorBody()?.string()
                        errorMessage = runCatching { JSONObject(errorJsonString).getString("error") }.getOrDefault(errorMessage)
                    }
                    mContext?.let { context ->
                        MyDialogUty.showInfoDialog(
                            context,
                            null,
                            "",
                            "Error",
                            errorMessage.toString(),
                            getString(android.R.string.yes)
                        )
                    }
                })
        )
    }

    /**
     * Same flow as callFAQAll against the learning-category endpoint, selected when param1 is "2".
     */
    private fun callFAQLearningCategory() {
        val options = mutableMapOf<String, String>()
        options.putAll(MyBaseActivity.contentTypeH)
        if (!MyBaseActivity.isGuest) {
            options.putAll(MyBaseActivity.authorizationH)
        }
        options.putAll(MyBaseActivity.xAppLocaleH)

        compositeDisposable.add(
            myApiService.callFAQLearningCategory(options)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.VISIBLE
                }
                .doAfterTerminate {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.GONE
                }
                .doFinally {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.GONE
                }
                .subscribe({ responseData ->
                    setData(responseData)
                }, { throwable ->
                    var errorMessage = throwable.message
                    if (throwable is HttpException && throwable.response()?.code() == 422) {
                        val errorJsonString = throwable.response()?.errorBody()?.string()
                        errorMessage = runCatching { JSONObject(errorJsonString).getString("error") }.getOrDefault(errorMessage)
                    }
                    mContext?.let { context ->
                        MyDialogUty.showInfoDialog(
                            context,
                            null,
                            "",
                            "Error",
                            errorMessage.toString(),
                            getString(android.R.string.yes)
                        )
                    }
                })
        )
    }

    /**
     * Same flow as callFAQAll against the e-library-category endpoint, selected when param1 is
     * "3".
     */
    private fun callFAQELibraryCategory() {
        val options = mutableMapOf<String, String>()
        options.putAll(MyBaseActivity.contentTypeH)
        if (!MyBaseActivity.isGuest) {
            options.putAll(MyBaseActivity.authorizationH)
        }
        options.putAll(MyBaseActivity.xAppLocaleH)

        compositeDisposable.add(
            myApiService.callFAQELibraryCategory(options)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.VISIBLE
                }
                .doAfterTerminate {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.GONE
                }
                .doFinally {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.GONE
                }
                .subscribe({ responseData ->
                    setData(responseData)
                }, { throwable ->
                    var errorMessage = throwable.message
                    if (throwable is HttpException && throwable.response()?.code() == 422) {
                        val errorJsonString = throwable.response()?.errorBody()?.string()
                        errorMessage = runCatching { JSONObject(errorJsonString).getString("error") }.getOrDefault(errorMessage)
                    }
                    mContext?.let { context ->
                        MyDialogUty.showInfoDialog(
                            context,
                            null,
                            "",
                            "Error",
                            errorMessage.toString(),
                            getString(android.R.string.yes)
                        )
                    }
                })
        )
    }

    /**
     * Called on the main thread after a successful response. The donate footer is shown even when
     * data is null, in which case the list gets zero items.
     */
    private fun setData(responseData: FAQAllModel) {
        requireView().findViewById<View>(R.id.footerDonate).apply {
            visibility = View.VISIBLE
        }

        // Items are built in the order of the response, and the adapter receives the list in that
        // order.
        val items = mutableListOf<FAQExpandableAdapter.MyItemExpandable>()

        // Each question becomes a parent row with its answer as the only child
        responseData.data?.forEach {
            // A null entry or a null question becomes the text "null" through toString before it
            // is passed to MyApp.displayMyanmarFontRemoveHTML.
            val item = FAQExpandableAdapter.MyItemExpandable(
                FAQExpandableAdapter.PARENT,
                MyApp.displayMyanmarFontRemoveHTML(it?.question.toString())
            )

            val child =
                FAQExpandableAdapter.MyItemExpandable(
                    FAQExpandableAdapter.CHILD,
                    MyApp.displayMyanmarFontRemoveHTML(it?.answer.toString())
                )
            // Each parent has exactly one child, so expanding a question reveals a single answer
            // row.
            item.children = listOf(child)

            items.add(item)
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            // A new LinearLayoutManager is set on every call, so a second response would replace
            // the earlier layout manager and adapter.
            layoutManager = LinearLayoutManager(mContext)
        }

        // Both click callbacks have empty bodies, so this fragment takes no action of its own when
        // rows are tapped.
        val adapter = FAQExpandableAdapter(items, object : MyExpandableRecyclerClickListener {
            override fun onParentClicked(id: String, text: String) {

            }

            override fun onChildClicked(
                id: String,
                text: String,
                description: String?,
                isCheck: Boolean?
            ) {
            }

        })

        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            this.adapter = adapter
        }
    }

    /**
     * Forwards the name to the host only if a listener is set.
     */
    private fun fragmentInteractionMessage(name: String) {
        listener?.onFragmentInteraction(name)
    }

    /**
     * Rejects any host that does not implement MyOnFragmentInteractionListener by throwing
     * RuntimeException before mContext is stored.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is MyOnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
        mContext = context
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the reference means later interaction messages are ignored rather than sent to
        // a detached host.
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear disposes every tracked subscription but keeps the container usable. onCreateView
        // still replaces it on the next view.
        compositeDisposable.clear()
    }

    companion object {

        /**
         * Example: newInstance("0", x) loads every FAQ entry, while newInstance("2", x) loads only
         * the learning category.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            FAQFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
