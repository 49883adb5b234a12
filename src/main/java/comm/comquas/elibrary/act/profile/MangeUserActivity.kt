/*
 * Shows a paged, searchable list of users loaded from the API through Retrofit and RxJava, and
 * opens a detail screen for a tapped row. onCreate builds the toolbar and then calls
 * setupRecycler, which makes a fresh list and adapter and requests page 1. Reaching the bottom of
 * the scroll view raises page and calls callManageUser again, which adds a placeholder row and
 * swaps it for the fetched rows. The fields page, isLoading, manageUserList and manageUserCall are
 * shared between the scroll listener and the request callbacks, and all work runs on the main
 * thread.
 */
package comm.comquas.elibrary.act.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.docagov.uty.itf.MyRecyclerViewRowClickListener
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.MyBaseActivity
import comm.comquas.elibrary.adpt.ManageUserListMoreAdapter
import comm.comquas.elibrary.call.ApiService
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.model.ManageUserModel
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import retrofit2.HttpException

class MangeUserActivity : MyBaseActivity() {

    /**
     * Built on first access, which is the first callManageUser from setupRecycler in onCreate.
     */
    private val myApiService: ApiService by lazy { ProvideRetrofit.create(this) }
    /**
     * Holds every request subscription so onDestroy can cancel them together.
     */
    private lateinit var compositeDisposable: CompositeDisposable
    private lateinit var manageUserListMoreAdapter: ManageUserListMoreAdapter
    private var loadingDialog: AppCompatDialog? = null
    /**
     * Only the latest request is kept here, so setupRecycler can dispose it before a reload.
     */
    private var manageUserCall: Disposable? = null
    /**
     * The adapter gets this same list object, so adding or removing rows here changes what it
     * shows once it is notified.
     */
    private lateinit var manageUserList: MutableList<ManageUserModel.Data>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mange_user)
        // Keeps the soft keyboard hidden when the screen opens, even though a search field is on
        // it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // This must exist before setupRecycler runs, because that call starts the first request
        // and adds it here.
        compositeDisposable = CompositeDisposable()
        setupToolbar()
        setupRecycler()
        setupClickView()
    }

    private fun setupClickView() {
        // Searching rebuilds from page 1, and callManageUser reads the search field on each
        // request, so later pages keep the same query.
        findViewById<AppCompatTextView>(R.id.tvSearch).setSafeOnClickListener {
            setupRecycler()
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        if (supportActionBar != null)
            supportActionBar!!.title = resources.getString(R.string.profile_upload_manage_user_text)
        if (supportActionBar != null)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The toolbar's Up arrow acts like the back button.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * The page being requested or last loaded. On success the server's currentPage overwrites it,
     * and a failed later page steps it back.
     */
    var page = 1

    internal var isFABOpen = false
    val rotateIconPlus = 360F
    val rotateIconMinus = -360F


    /**
     * This rebuilds everything from page 1 with a new list and adapter. It runs on first load, on
     * search, and after a detail screen returns RESULT_OK. A page request still in flight for
     * the old list is dropped.
     */
    private fun setupRecycler() {
        manageUserCall?.dispose()
        page = 1

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(this)
        // Nested scrolling is off, so the outer NestedScrollView does the scrolling that the
        // bottom check below watches.
        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        ViewCompat.setNestedScrollingEnabled(
            findViewById<RecyclerView>(R.id.recyclerView), false
        )

        // A new list per rebuild, so rows from an earlier search or load are not kept.
        manageUserList = ArrayList()

        manageUserListMoreAdapter =
            ManageUserListMoreAdapter(
                manageUserList,
                object : MyRecyclerViewRowClickListener {
                    override fun onRowClicked(position: Int) {
                        // The tapped row goes to the detail screen as JSON under "selectedData".
                        // Request code 112 is matched in onActivityResult.
                        startActivityForResult(
                            Intent(
                                applicationContext, UserDetailActivity::class.java
                            ).putExtra("selectedData", Gson().toJson(manageUserList[position])),
                            112
                        )
                    }
                }
            )

        // Loads the next page once the scroll view reaches its bottom
        findViewById<NestedScrollView>(R.id.nsv)
            .setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
                override fun onScrollChange(
                    v: NestedScrollView?,
                    scrollX: Int,
                    scrollY: Int,
                    oldScrollX: Int,
                    oldScrollY: Int
                ) {
                    val view = v?.getChildAt(0)

                    // The child's height minus the viewport height is the largest scrollY. For
                    // example, 3000 px of content in a 1800 px viewport gives 1200, so a load
                    // starts only when scrollY is exactly 1200. With no child, diff is null and
                    // nothing happens.
                    val diff = view?.measuredHeight?.minus(v.measuredHeight)

                    diff?.let {
                        if (scrollY == it) {
                            // `and` checks both flags. isLoading stops a second request while one
                            // is still running.
                            if (manageUserListMoreAdapter.isMoreDataAvailable() and !isLoading) {
                                page += 1
                                callManageUser()
                            }
                        }
                    }
                }

            }
            )

        findViewById<RecyclerView>(R.id.recyclerView).adapter = manageUserListMoreAdapter

        // The first request, for page 1, starts only after the list, adapter and listener are set.
        callManageUser()

    }

    /**
     * True from subscription until the request ends or is disposed. The scroll listener reads it.
     */
    private var isLoading = false
    private fun callManageUser() {
        // Only later pages get a placeholder row. Page 1 shows the progress bar instead.
        if (page >= 2) {
            // Placeholder row shown while the next page loads
            manageUserList.add(
                ManageUserModel.Data(
                    isLoading = true
                )
            )
            manageUserListMoreAdapter.notifyItemInserted(manageUserList.size - 1)
        }

        // Header
        val headers: MutableMap<String, String> = LinkedHashMap()
        // contentTypeH, authorizationH, xAppLocaleH and isGuest are not defined here. Guests send
        // no authorization header, and the LinkedHashMap keeps the headers in the order they are
        // added.
        headers.putAll(contentTypeH)
        if (!isGuest()) headers.putAll(authorizationH)
        headers.putAll(xAppLocaleH)

        // Param
        val params = mutableMapOf<String, String>()

        // The search key is sent only when the field has text. Otherwise the server gets just the
        // page.
        if (findViewById<AppCompatEditText>(R.id.etSearch).text.toString() != "") {
            params.put(
                "search", findViewById<AppCompatEditText>(R.id.etSearch).text.toString()
            )
        }

        params.put("page", page.toString())

        compositeDisposable.add(
            myApiService.callManageUser(headers, params).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).doOnSubscribe {
                    // The spinner appears only for page 1. Later pages show their placeholder row
                    // instead.
                    isLoading = true
                    if (page == 1) findViewById<ProgressBar>(R.id.pbProgressBar).visibility =
                        View.VISIBLE
                }.doAfterTerminate {
                    if (page == 1) findViewById<ProgressBar>(R.id.pbProgressBar).visibility =
                        View.GONE
                }.doFinally {
                    // doFinally also runs when the request is disposed, so isLoading is reset even
                    // when setupRecycler drops a request still in flight.
                    isLoading = false
                    if (page == 1) findViewById<ProgressBar>(R.id.pbProgressBar).visibility =
                        View.GONE
                }

                .subscribe(object : Consumer<ManageUserModel> {
                    override fun accept(manageUserResponse: ManageUserModel) {
                        // A response without meta.currentPage changes nothing, so any placeholder
                        // row stays in the list.
                        if (manageUserResponse.meta?.currentPage != null) {
                            page = manageUserResponse.meta!!.currentPage!!
                            if (page == 1) {
                                // After setupRecycler the list is empty, so page 1 fills it from
                                // scratch.
                                manageUserList.addAll(manageUserResponse.data as List<ManageUserModel.Data>)
                                manageUserListMoreAdapter.notifyDataChanged()

                                // An empty first page shows a No Data dialog and leaves the list
                                // empty.
                                if (manageUserResponse.data!!.isEmpty()) {
                                    MyDialogUty.showInfoDialog(
                                        this@MangeUserActivity, null, "", "No Data",
                                        "There is no data to display. Please Try again.",
                                        getString(android.R.string.yes)
                                    )
                                }

                            } else {
                                if (manageUserList.isEmpty().not()) {
                                    // The last row is the placeholder added by callManageUser, so
                                    // it is removed before the new rows are added.
                                    manageUserList.removeAt(manageUserList.size - 1)
                                }
                                // An empty later page turns off further loading. For example, if
                                // page 4 returns 0 rows, the adapter reports no more data and the
                                // scroll listener stops asking.
                                if ((manageUserResponse.data?.size ?: 0) != 0) manageUserList.addAll(
                                    manageUserResponse.data as List<ManageUserModel.Data>
                                )
                                else manageUserListMoreAdapter.setMoreDataAvailable(false)
                                manageUserListMoreAdapter.notifyDataChanged()
                            }
                        }
                    }
                }, object : Consumer<Throwable?> {
                    override fun accept(t: Throwable?) {
                        // A failed later page drops its placeholder row and steps the page back,
                        // so the next scroll asks for the same page again.
                        if (page >= 2) {
                            if (manageUserList.isEmpty().not()) manageUserList.removeAt(manageUserList.size - 1)
                            manageUserListMoreAdapter.notifyDataChanged()
                            page -= 1
                        }
                        // The exception message is shown unless a 422 body gives a more specific
                        // one.
                        var errorMessage = t?.message
                        if (t is HttpException) {
                            // A 422 body is parsed for its "error" field, when it has one, and
                            // shown in place of the exception message.
                            if (t.response()?.code() == 422) {
                                // If the error body is not JSON or has no "error" key, runCatching
                                // keeps the earlier message.
                                errorMessage = runCatching {
                                    JSONObject(t.response()?.errorBody()?.string()).getString("error")
                                }.getOrDefault(errorMessage)
                            }
                        }
                        MyDialogUty.showInfoDialog(
                            this@MangeUserActivity, null, "", "Error", errorMessage.toString(),
                            getString(android.R.string.yes)
                        )
                    }
                }).also { manageUserCall = it }

        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK from the detail screen opened with code 112 reloads the list from page
        // 1. Other results leave the current list as it is.
        if (requestCode == 112) {
            if (resultCode == Activity.RESULT_OK) {
                setupRecycler()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing the pending requests stops their callbacks from touching views after the
        // activity is gone.
        compositeDisposable.clear()
    }

}
