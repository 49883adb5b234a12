/*
 * Shows a searchable list of users from the API, one page at a time, and loads the next page when
 * the outer scroll view reaches its bottom. setupRecycler builds a new list and adapter, resets
 * paging and asks for page 1. The scroll listener then raises page and calls callViewUser.
 * callViewUser sends the request on the io scheduler and changes the list on the main thread. The
 * fields page, isLoading, viewUserList and viewUserCall are shared between these steps, and
 * onDestroy ends any pending request.
 */
package comm.comquas.elibrary.act.profile

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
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
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.MyBaseActivity
import comm.comquas.elibrary.adpt.ViewUserListMoreAdapter
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.model.ViewUserModel
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ViewUserActivity : AppCompatActivity() {

    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * Created on first use, which is inside callViewUser, after the activity exists.
     */
    private val myApiService by lazy { ProvideRetrofit.create(this) }
    private lateinit var viewUserList: MutableList<ViewUserModel.Data>
    private lateinit var viewUserListMoreAdapter: ViewUserListMoreAdapter
    /**
     * Set true when a request is subscribed and false in doFinally. While it is true, the scroll
     * listener starts no second request.
     */
    private var isLoading = false
    private var loadingDialog: AppCompatDialog? = null
    /**
     * The page being asked for. It is reset to 1 on every search, and a successful reply
     * overwrites it with the server's currentPage.
     */
    var page = 1
    /**
     * Holds the latest request so that a new search can dispose it.
     */
    private var viewUserCall: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_user)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // This must come before setupRecycler, because setupRecycler ends in callViewUser, which
        // adds to this container.
        compositeDisposable = CompositeDisposable()
        setupToolbar()
        setupRecycler()
        setupClickView()
    }

    private fun setupClickView() {
        val tvSearch: AppCompatTextView = findViewById(R.id.tvSearch)
        tvSearch.setSafeOnClickListener {
            // callViewUser reads etSearch each time it runs, so rebuilding here picks up the text
            // typed now.
            setupRecycler()
        }
    }

    private fun setupRecycler() {
        // This is called again from the search button. The page is reset to 1 and a new list and
        // adapter are built, so a search starts from an empty first page. A page request still in
        // flight for the old list is dropped.
        viewUserCall?.dispose()
        page = 1
        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Nested scrolling is off, so the list scrolls as part of the NestedScrollView, and the
        // listener on that view drives paging.
        recyclerView.isNestedScrollingEnabled = false
        ViewCompat.setNestedScrollingEnabled(recyclerView, false)
        viewUserList = ArrayList()
        viewUserListMoreAdapter = ViewUserListMoreAdapter(viewUserList,object :
            MyRecyclerViewRowClickListener {
            override fun onRowClicked(position: Int) {
                // The clicked item is turned into JSON with Gson and passed under "selectedData".
                // The position indexes the same list the adapter shows.
                startActivity(Intent(this@ViewUserActivity, ViewUserDetailActivity::class.java).putExtra("selectedData", Gson().toJson(viewUserList[position])))
            }
        })
        val nestedScrollView: NestedScrollView = findViewById(R.id.nsv)
        // Setting a listener replaces the one from the previous search, so only one paging
        // listener is active.
        nestedScrollView.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(view: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                if (view != null) {
                    val child = view.getChildAt(0)
                    // The bottom is reached when scrollY equals the content height minus the
                    // viewport height. For example, with 2400 and 1800 this fires only at exactly
                    // 600.
                    if (scrollY == (child.measuredHeight - view.measuredHeight)) {
                        if (viewUserListMoreAdapter.isMoreDataAvailable() and !isLoading) {
                            page++
                            callViewUser()
                        }
                    }
                }
            }
        })
        recyclerView.adapter = viewUserListMoreAdapter
        callViewUser()
    }
    private fun callViewUser() {

        // Page 1 uses the progress bar instead of a placeholder row.
        if (page >= 2) {
            // placeholder row shown while the next page loads
            viewUserList.add(
                ViewUserModel.Data(isLoading = true))

            viewUserListMoreAdapter.notifyItemInserted(viewUserList.size - 1)
        }
        // Headers are merged in order, and a later map overwrites any matching key. The
        // authorization header is added only for non-guest users.
        val h: MutableMap<String, String> = mutableMapOf()
        h.putAll(MyBaseActivity.contentTypeH)
        if (!MyBaseActivity.isGuest()) h.putAll(MyBaseActivity.authorizationH)
        h.putAll(MyBaseActivity.xAppLocaleH)
        Log.e("asdf", "callViewUser: aaaa" )
        val query: MutableMap<String, String> = mutableMapOf()
        val etSearch :AppCompatEditText = findViewById(R.id.etSearch)
        // With an empty box, the search key is left out and only the page is sent.
        if(etSearch.text.toString() != "")
            query["search"] = etSearch.text.toString()
        query["page"] = page.toString()
        // The also block stores this request in viewUserCall as well as in the composite
        // container.
        compositeDisposable.add(myApiService.callViewUser(h,query)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Only page 1 shows the full progress bar, since later pages show the placeholder
                // row.
                if (page == 1) findViewById<ProgressBar>(R.id.pbProgressBar).visibility = View.VISIBLE
                isLoading = true }
            .doAfterTerminate {
                // This runs after success or error, but not when the request is disposed.
                if (page == 1)
                    findViewById<ProgressBar>(R.id.pbProgressBar).visibility = View.GONE
            }
            .doFinally {
                // doFinally also runs on dispose. So a search that cancels a request still hides
                // the bar and clears isLoading.
                if (page == 1)
                    findViewById<ProgressBar>(R.id.pbProgressBar).visibility = View.GONE
                isLoading = false
            }
            .subscribe({model ->

                if ((model.message?.length ?: 0) > 1){
                    // A later page's loading row is dropped before the message is shown.
                    if (page >= 2 && viewUserList.isNotEmpty()) {
                        viewUserList.removeAt(viewUserList.size - 1)
                        viewUserListMoreAdapter.notifyDataChanged()
                    }
                    // Any message longer than one character counts as a no-user reply. It is shown
                    // instead of data, and the list is left unchanged.
                    MyDialogUty.showInfoDialog(
                        this,
                        null,
                        "",
                        "No User",
                        model.message.toString(),
                        getString(android.R.string.yes)
                    )
                }
                else {
                    if (model.meta?.currentPage != null) {
                        // The reply's page number replaces the local counter, so the next scroll
                        // asks for the page after it.
                        page = model.meta.currentPage
                        if (page == 1) {
                            Log.e("asdf", "callViewUser: bbb " +model.message )
                            if ((model.message?.length ?: 0) > 1){
                                MyDialogUty.showInfoDialog(
                                    this,
                                    null,
                                    "",
                                    "No User",
                                    model.message.toString(),
                                    getString(android.R.string.yes)
                                )
                            }else {
                                // The !! throws if data is null on page 1.
                                viewUserList.addAll(model.data!!)

                                viewUserListMoreAdapter.notifyDataChanged()

                                // An empty first page shows a dialog, and the list stays empty.
                                if (model.data.isEmpty())
                                    MyDialogUty.showInfoDialog(
                                        this,
                                        null,
                                        "",
                                        "No Data",
                                        "There is no data to display. Please Try again.",
                                        getString(android.R.string.yes)
                                    )
                            }
                        } else {
                            // Removes the placeholder row added for this page before its data is
                            // added.
                            if(viewUserList.isNotEmpty())
                                viewUserList.removeAt(viewUserList.size-1)

                            if ((model.data?.size ?: 0) != 0) {

                                viewUserList.addAll(model.data!!)
                            } else {

                                // An empty later page turns off further paging. The placeholder
                                // row was already removed above.
                                viewUserListMoreAdapter.setMoreDataAvailable(false)
                            }
                            viewUserListMoreAdapter.notifyDataChanged()

                        }
                    }
                }

            }, { e ->
                // A failed later page drops its loading row and steps the page back, so the next
                // scroll asks for the same page again.
                if (page >= 2) {
                    if (viewUserList.isNotEmpty()) viewUserList.removeAt(viewUserList.size - 1)
                    viewUserListMoreAdapter.notifyDataChanged()
                    page--
                }
                // Errors on any page, including page 1, show the exception message.
                MyDialogUty.showInfoDialog(this, null, "", "Error", e.message.toString(), getString(android.R.string.yes))
            }).also { viewUserCall = it })
    }

    private fun setupToolbar() {
        val toolBar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolBar)
        supportActionBar?.title = MyApp.displayMyanmarFont(resources.getString(R.string.profile_view_user_text))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolBar.setNavigationOnClickListener {
            // The toolbar's up arrow acts like the back button.
            onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes pending requests, so no callback touches this activity's views after
        // it is destroyed.
        compositeDisposable.clear()
    }
}
