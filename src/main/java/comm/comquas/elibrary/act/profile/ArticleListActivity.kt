/*
 * Shows a paged list of articles inside a nested scroll view, filtered by search text and a
 * category spinner, and opens an article's detail screen or an add screen from it. On create, the
 * category list is fetched and turned into a spinner, while setupRecycler resets paging to page 1,
 * builds a fresh list and adapter, and asks callArticleList for the first page. Reaching the
 * bottom of the scroll view requests the next page. The scroll listener and the network callbacks
 * share page, isLoading, articleList and the adapter, and all of them run on the main thread.
 * Coming back from the add screen with a result reloads the list, and the back press reports
 * whether an article was added.
 */
package comm.comquas.elibrary.act.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Spinner

import androidx.appcompat.app.AppCompatDialog
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager

import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.docagov.uty.itf.MyRecyclerViewRowClickListener
import comm.comquas.dynamicui.MyDynamicUty
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.MyBaseActivity
import comm.comquas.elibrary.act.NewAndAnnouncementDetail
import comm.comquas.elibrary.adpt.ArticleListMoreAdapter
import comm.comquas.elibrary.call.ApiService
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.model.ArticleListModel
import comm.comquas.elibrary.model.home.ArticleCategoryListModel
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_article_list.*

import org.json.JSONObject

import retrofit2.HttpException

class ArticleListActivity : MyBaseActivity() {
    private val compositeDisposable = CompositeDisposable()
    /**
     * Built lazily on first use, which is the category request in onCreate, after the activity
     * exists.
     */
    private val myApiService: ApiService by lazy { ProvideRetrofit.create(this) }
    private var loadingDialog: AppCompatDialog? = null
    /**
     * Assigned only by setupRecycler, which must run before callArticleList because that method
     * adds rows to this list and notifies its adapter.
     */
    private lateinit var articleList: MutableList<ArticleListModel.Data>
    private lateinit var articleListMoreAdapter: ArticleListMoreAdapter
    /**
     * Set when a page request subscribes and cleared in doFinally, so the scroll listener starts
     * at most one page request at a time.
     */
    private var isLoading: Boolean = false
    private var spinnerArticleCategory: Spinner? = null
    /**
     * Index i here matches spinner position i + 1, because position 0 of the spinner holds the
     * placeholder entry.
     */
    private var articleCategoryList: ArrayList<ArticleCategoryListModel> = arrayListOf()
    /**
     * Filled from the add screen's result and handed back to the caller on back press.
     */
    private var addNewArticle: Boolean = false
    /**
     * The scroll listener raises this before a request, the server's meta.currentPage overwrites
     * it on success, and it is stepped back after a failed later page.
     */
    var page: Int = 1
    /**
     * Holds the latest page request so that setupRecycler can dispose it before restarting.
     */
    private var articleListCall: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article_list)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setupToolbar()
        // The categories and the first page load at the same time. Until the categories arrive,
        // articleCategoryList is empty, so callArticleList adds no category filter.
        callArticleCategoryList()
        setupRecycler()
        setupViewClick()
    }

    private fun setupViewClick() {
        // A search restarts the list from page 1 using the current text and the selected category.
        tvSearch.setSafeOnClickListener {
            setupRecycler()
        }
    }

    private fun setupArticleCategoryList(value: ArrayList<ArticleCategoryListModel>?) {
        // The list is replaced, not appended to. With null input the spinner gets only the
        // placeholder entry.
        articleCategoryList = arrayListOf()
        if (value != null) {
            articleCategoryList.addAll(value)
        }
        val list = arrayListOf<String>()
        // Position 0 is a placeholder that means no category filter.
        list.add("-Select Category-")
        articleCategoryList.forEach {
            list.add("${MyApp.displayMyanmarFont(it.title)}")
        }
        spinnerArticleCategory = MyDynamicUty.createSpinner(
            context = this,
            params = MyDynamicUty.llLayoutParamsMatchWarp(),
            list = list,
            textColorRes = R.color.primary_text
        )
        llCategory?.addView(spinnerArticleCategory)
    }

    private fun callArticleCategoryList() {
        // Headers are added in a fixed order: content type, then authorization only for signed-in
        // users, then locale. LinkedHashMap keeps that order.
        val headers = LinkedHashMap<String, String>()
        headers.putAll(contentTypeH)
        if (!isGuest()) {
            headers.putAll(authorizationH)
        }
        headers.putAll(xAppLocaleH)
        compositeDisposable.add(myApiService
            .callArticleCategoryList(headers)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                setupArticleCategoryList(it)
            }, {
                // On failure the spinner is still built, with only the placeholder, so the screen
                // keeps a category control.
                setupArticleCategoryList(null)
            })
        )
    }


    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = resources.getString(R.string.profile_manage_article_text)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_article_list, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.new_article -> {
                // Request code 23 is matched in onActivityResult, and the category list goes along
                // so the add screen can offer the same choices.
                startActivityForResult(
                    Intent(this, ArticleAddActivity::class.java)
                        .putExtra("category", articleCategoryList), 23
                )
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 23 && resultCode == Activity.RESULT_OK) {
            addNewArticle = data?.getBooleanExtra("added", false)
                ?: throw NullPointerException()

            // Reloads from page 1 so that a newly added article shows up.
            setupRecycler()
        }
    }

    private fun setupRecycler() {
        // A new search or category choice restarts paging from page 1 with a fresh list and
        // adapter; a page request still in flight for the old list is dropped.
        articleListCall?.dispose()
        page = 1
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Nested scrolling is turned off, so the outer NestedScrollView scrolls the list and its
        // scroll listener drives the paging.
        recyclerView.isNestedScrollingEnabled = false
        ViewCompat.setNestedScrollingEnabled(recyclerView, false)
        articleList = mutableListOf()
        articleListMoreAdapter = ArticleListMoreAdapter(articleList, object :
            MyRecyclerViewRowClickListener {
            override fun onRowClicked(position: Int) {
                startActivity(
                    Intent(this@ArticleListActivity, NewAndAnnouncementDetail::class.java)
                        .putExtra("id", articleList[position].id)
                        .putExtra("category", articleCategoryList)
                )
            }


        })
        // Load the next page once the scroll view reaches its bottom
        nsv.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, _ ->
            v?.let {
                val view: View = v.getChildAt(0)
                // The largest possible scroll offset. For example, a child 3000 px tall in an 1800
                // px view gives 1200, and the next page loads when scrollY is exactly 1200.
                val diff: Int = view.measuredHeight - v.measuredHeight
                if (scrollY == diff) {
                    // `and` evaluates both operands. A page loads only while the adapter reports
                    // more data and no request is running.
                    if (articleListMoreAdapter.isMoreDataAvailable() and !isLoading) {
                        page += 1
                        callArticleList()
                    }
                }
            }
        })
        recyclerView.adapter = articleListMoreAdapter
        callArticleList()
    }

    private fun callArticleList() {
        // Later pages show a placeholder row marked more = true at the end. The success or error
        // handler removes it again.
        if (page >= 2) {
            // Placeholder row shown while the next page is loading
            articleList.add(
                ArticleListModel.Data(
                    more = true
                )
            )
            articleListMoreAdapter.notifyItemInserted(articleList.size - 1)
        }

        val headers = LinkedHashMap<String, String>()
        headers.putAll(contentTypeH)
        if (!isGuest()) {
            headers.putAll(authorizationH)
        }
        headers.putAll(xAppLocaleH)

        val query = LinkedHashMap<String, String>()
        // Empty search text sends no search parameter.
        if (etSearch.text.toString() != "") {
            query["search"] = etSearch.text.toString()
        }
        // Spinner position p maps to articleCategoryList[p - 1]. For example, position 3 filters
        // by the category at index 2.
        if (spinnerArticleCategory?.selectedItemPosition != 0 && !articleCategoryList.isEmpty()) {
            query["category_id"] =
                articleCategoryList[spinnerArticleCategory?.selectedItemPosition?.minus(1)
                    ?: throw NullPointerException()].id
                    .toString()
        }
        query["page"] = page.toString()
        compositeDisposable.add(myApiService
            .callArticleList(headers, query)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Only the first page uses the full progress bar. Later pages rely on the
                // placeholder row.
                if (page == 1) pbProgressBar.visibility = View.VISIBLE
                isLoading = true
            }
            .doAfterTerminate { if (page == 1) pbProgressBar.visibility = View.GONE }
            .doFinally {
                if (page == 1) pbProgressBar.visibility = View.GONE
                // doFinally also runs when setupRecycler disposes the request, so paging is not
                // left blocked after a new search.
                isLoading = false
            }
            .subscribe({ articleResponse ->
                if (articleResponse.meta?.currentPage != null) {
                    // The server's page number becomes the current page. A response without
                    // meta.currentPage changes nothing.
                    page = articleResponse.meta?.currentPage!!
                    // The first page fills the list that setupRecycler just emptied, and an empty
                    // first page shows a no-article dialog.
                    if (page == 1) {
                        articleList.addAll(
                            articleResponse.data as List<ArticleListModel.Data>
                        )
                        articleListMoreAdapter.notifyDataChanged()
                        if (articleResponse.data.isEmpty()) {
                            MyDialogUty.showInfoDialog(
                                this,
                                null,
                                "",
                                "No Article Found.",
                                "There is no data to display. Please Try again.",
                                getString(android.R.string.yes)
                            )
                        }
                    } else {
                        // Removes the placeholder row added before this request.
                        if (!articleList.isEmpty()) articleList.removeAt(articleList.size - 1)
                        if ((articleResponse.data?.size ?: 0) != 0) {
                            articleList.addAll(
                                articleResponse.data as List<ArticleListModel.Data>
                            )
                        } else {
                            // An empty later page means the end of the list, which stops the
                            // scroll listener from requesting more pages.
                            articleListMoreAdapter.setMoreDataAvailable(false)
                        }
                        articleListMoreAdapter.notifyDataChanged()
                    }
                }
            }, {
                // A failed later page drops its placeholder row and steps the page back, so the
                // next scroll asks for the same page again.
                if (page >= 2) {
                    if (!articleList.isEmpty()) articleList.removeAt(articleList.size - 1)
                    articleListMoreAdapter.notifyDataChanged()
                    page -= 1
                }
                var message = it.message
                if (it is HttpException) {
                    // For a 422 response the message shown is read from the "error" field of the
                    // JSON error body, when it has one, instead of the exception text.
                    if (it.response()?.code() == 422)
                        message = runCatching {
                            // A missing body, invalid JSON or a missing "error" key all make
                            // runCatching fall back to the exception message.
                            JSONObject(it.response()?.errorBody()?.string()).getString("error")
                        }.getOrDefault(message)
                }
                MyDialogUty.showInfoDialog(
                    this,
                    null,
                    "",
                    "Error",
                    message.toString(),
                    getString(android.R.string.yes)
                )
            }).also { articleListCall = it })
    }

    override fun onBackPressed() {
        // Back always returns RESULT_OK, and the "added" flag tells the caller whether an article
        // was added.
        val resultIntent = Intent()
        resultIntent.putExtra("added", addNewArticle)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes pending requests so their callbacks do not touch views after the activity is
        // destroyed.
        compositeDisposable.clear()
    }

}
