/*
 * Lets the user search resources page by page and attach one as related to the resource whose id
 * arrives in the intent extra "id". setupRecycler resets the list, page and adapter, then
 * callSearchInRelated fetches a page with header and query maps and appends the rows. Reaching the
 * bottom of the NestedScrollView requests the next page. Tapping the add view of a row calls
 * callAddResourceRelated and sets haveChanges, which makes back return RESULT_OK. Every request is
 * held in compositeDisposable, which is cleared in onDestroy.
 */
package comm.comquas.elibrary.act.related

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.docagov.uty.itf.MyRecyclerViewRowClickListener2
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.MyBaseActivity
import comm.comquas.elibrary.adpt.SearchResourceForRelatedAdapter
import comm.comquas.elibrary.call.ApiService
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.model.SearchModel
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class SearchResourceForRelatedActivity:MyBaseActivity(){
    /**
     * Built lazily, so the Retrofit service is created on the first request, not when the activity
     * is constructed.
     */
    private val myApiService: ApiService by lazy { ProvideRetrofit.create(this) }
    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * Stays 0 when the extra is absent, and that 0 is then sent as the target resource in add
     * calls.
     */
    private var resourceId=0
    private var loadingDialog: AppCompatDialog? = null

    private lateinit var searchResourceForRelatedAdapter: SearchResourceForRelatedAdapter
    private lateinit var mutableList: MutableList<SearchModel.Data>
    /**
     * Set true in doOnSubscribe and false in doFinally, so the scroll listener cannot start a
     * second page load while one is in flight.
     */
    private var isLoading=false
    /**
     * Incremented before a next-page request, replaced by the server's meta.currentPage on
     * success, and stepped back on a failed later page.
     */
    private var page=1
    /**
     * Set as soon as add is tapped, before the add call's outcome is known, and it decides the
     * result given in onBackPressed.
     */
    private var haveChanges=false
    /**
     * Holds only the latest search subscription, so a new search can dispose the earlier one
     * without touching pending add calls.
     */
    private var searchCall: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_resource_for_related)

        compositeDisposable= CompositeDisposable()

        setupToolbar()

        // With no extras, neither the list nor the click listeners are set up, so the screen only
        // shows the error dialog.
        if(intent.extras!=null){
            resourceId=intent.getIntExtra("id",0)

            setupRecycler()
            setupClickView()
        }else{
            MyDialogUty.showInfoDialog(this,
                null,
                "",
                "Error",
                "Error In pass data.",
                getString(android.R.string.yes))
        }
    }

    private fun setupToolbar(){
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title="Attach Related Resource"
    }

    private fun setupClickView(){
        findViewById<AppCompatImageView>(R.id.ivRight).setSafeOnClickListener { onBackPressed() }
        // Re-running setupRecycler restarts the search from page 1 with whatever text is in
        // etSearch at that moment.
        findViewById<AppCompatTextView>(R.id.tvSearch).setSafeOnClickListener { setupRecycler() }
    }

    private fun callAddResourceRelated(id:Int){
        val headerMap = mutableMapOf<String, String>()
        headerMap.putAll(acceptH)
        headerMap.putAll(contentTypeH)
        // Guests send no authorization header.
        if(!isGuest) {
            headerMap.putAll(authorizationH)
        }
        headerMap.putAll(xAppLocaleH)

        compositeDisposable.add(
            myApiService.callAddResourceRelated(headerMap,
                resourceId,
                id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe{
                    // The earlier dialog is dismissed before its reference is overwritten, so
                    // overlapping add calls do not leave a dialog that can no longer be closed.
                    loadingDialog?.dismiss()
                    loadingDialog=MyDialogUty.showLoadingDialog(this)
                }
                .doAfterTerminate{
                    loadingDialog?.dismiss()
                }
                .doFinally{
                    // doFinally also runs when the call is disposed, for example by clear in
                    // onDestroy, while doAfterTerminate runs only on success or error.
                    loadingDialog?.dismiss()
                }
                .subscribe({
                    // On success, only the server's message is shown, and the list is not changed.
                    MyApp.showToast(it.message)
                },{
                    MyDialogUty.showInfoDialog(this,
                        null,
                        "",
                        "Error",
                        it.message.toString(),
                        getString(android.R.string.yes))
                })
        )
    }

    private fun setupRecycler(){
        // Each search starts over: the earlier query's request is dropped, then page 1, a new
        // empty list and a new adapter, so rows from the earlier query are not kept.
        searchCall?.dispose()
        page=1
        // Nested scrolling is turned off so the outer NestedScrollView does the scrolling, which
        // is what its scroll listener below watches for paging.
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager=LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled=false
        ViewCompat.setNestedScrollingEnabled(findViewById<RecyclerView>(R.id.recyclerView),false)

        mutableList= mutableListOf()

        val listener=object :MyRecyclerViewRowClickListener2{
            override fun onRowClicked(position: Int) {

            }

            override fun onViewClicked(v: View, position: Int) {
                if(v.id==R.id.tvAdd){
                    haveChanges=true
                    // A row with a null id sends 0.
                    callAddResourceRelated(mutableList[position].id?:0)
                }
            }
        }

        searchResourceForRelatedAdapter=SearchResourceForRelatedAdapter(mutableList,listener)
        // load the next page once the scroll view reaches its bottom
        findViewById<NestedScrollView>(R.id.nsv).setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener{ v, scrollX, scrollY, oldScrollX, oldScrollY ->
            if(v!=null){
                // The bottom is reached when scrollY equals the content height minus the viewport
                // height. For example, with a 3000 px child and a 1000 px view, scrollY must be
                // exactly 2000.
                if (scrollY == v.getChildAt(0).measuredHeight - v.measuredHeight) {
                    // isMoreDataAvailable becomes false after an empty later page and stays false
                    // until a new search builds a new adapter.
                    if (searchResourceForRelatedAdapter.isMoreDataAvailable && !isLoading) {
                        page++
                        callSearchInRelated()
                    }
                }
            }

        })
        findViewById<RecyclerView>(R.id.recyclerView).adapter=searchResourceForRelatedAdapter

        callSearchInRelated()
    }

    private fun callSearchInRelated(){
        if(page>=2) {
            // loading row shown while the next page is fetched
            mutableList.add(
                SearchModel.Data(
                    null, null, null, null, null,
                    null, null, null, null, null,
                    null, null, null, null, null,
                    null, null, null, null, null,
                    null, null, null, null, null,
                    null, null, null, null, null,
                    null, null, true
                )
            )

            // The placeholder is the last item, so only that position is announced.
            searchResourceForRelatedAdapter.notifyItemInserted(mutableList.size - 1)
        }

        val headerMap = mutableMapOf<String, String>()
        // Unlike the add call, no accept header is added here.
        headerMap.putAll(contentTypeH)
        if(!isGuest) {
            headerMap.putAll(authorizationH)
        }
        headerMap.putAll(xAppLocaleH)

        val queryMap= mutableMapOf<String,String>()
        // Blank text leaves out the search key, so the request asks for an unfiltered page.
        if(findViewById<AppCompatEditText>(R.id.etSearch).text.toString()!="") {
            queryMap["search"] = findViewById<AppCompatEditText>(R.id.etSearch).text.toString()
        }
        // For example, page 3 is sent as the string "3".
        queryMap["page"]="$page"

        // The subscription goes into compositeDisposable for onDestroy and is also kept in
        // searchCall, so a new search can cancel it.
        compositeDisposable.add(
            myApiService.callSearchInRelated(headerMap,queryMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe{
                    // The full-screen progress bar is only for the first page, and later pages
                    // rely on the placeholder row instead.
                    if(page==1) {
                        findViewById<ProgressBar>(R.id.pbProgressBar).visibility= View.VISIBLE
                    }
                    isLoading=true
                }
                .doAfterTerminate{
                    if(page==1) {
                        findViewById<ProgressBar>(R.id.pbProgressBar).visibility= View.GONE
                    }
                }
                .doFinally{
                    if(page==1) {
                        findViewById<ProgressBar>(R.id.pbProgressBar).visibility= View.GONE
                    }
                    isLoading=false
                }
                .subscribe({
                    // A response without meta.currentPage leaves the list and the adapter
                    // untouched.
                    if(it.meta?.currentPage!=null){
                        // page follows the server's number, so the next scroll counts on from the
                        // page that was actually returned.
                        page=it.meta.currentPage

                        if(page==1) {
                            // The first page fills the list that setupRecycler has just emptied.
                            mutableList.addAll(it.data as List<SearchModel.Data>)
                            searchResourceForRelatedAdapter.notifyDataChanged()
                            if (it.data.isEmpty()) {
                                MyDialogUty.showInfoDialog(
                                    this,
                                    null,
                                    "",
                                    "No Data",
                                    "There is no data to display. Please Try again.",
                                    getString(android.R.string.yes)
                                )
                            }
                        }else{
                            if(mutableList.isNotEmpty()) {
                                // The last item is the placeholder added before this request, so
                                // it is removed before the new rows are appended.
                                mutableList.removeAt(mutableList.size - 1)
                            }
                            if((it.data?.size ?: 0)!=0) {
                                mutableList.addAll(it.data as List<SearchModel.Data>)
                            }else{
                                // An empty later page ends paging for this search.
                                searchResourceForRelatedAdapter.isMoreDataAvailable = false
                            }
                            searchResourceForRelatedAdapter.notifyDataChanged()
                        }
                    }
                },{
                    if(page>=2) {
                        // The loading row goes and the page steps back, so the next scroll asks
                        // for the failed page again.
                        mutableList.removeAt(mutableList.size - 1)
                        searchResourceForRelatedAdapter.notifyDataChanged()
                        page -= 1
                    }
                    MyDialogUty.showInfoDialog(this,
                        null,
                        "",
                        "Error",
                        it.message.toString(),
                        getString(android.R.string.yes)
                    )
                }).also { searchCall = it }
        )
    }

    override fun onBackPressed() {
        // Finishing with RESULT_OK and an empty Intent tells the caller that at least one add was
        // attempted. Otherwise the default back handling leaves Android's default result,
        // RESULT_CANCELED.
        if(haveChanges){
            val intent = Intent()
            setResult(Activity.RESULT_OK, intent)
            finish()
        }else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes every pending search and add call, so their callbacks no longer touch
        // this activity's views after it is destroyed.
        compositeDisposable.clear()
    }
}
