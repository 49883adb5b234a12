/*
 * Shows one news or announcement item, chosen by the "id" extra, as a dated header plus an HTML
 * body in a WebView. onCreate decides the category list source and the edit-menu flag, then
 * callNewsAndAnnouncementDetail picks the guest or member endpoint from stored Hawk data. Either
 * endpoint's success stores the model and hands it to setupData, which formats the date and loads
 * the body. Editing opens ArticleAddActivity with request code 23, and a RESULT_OK reply reloads
 * the same id. All requests share compositeDisposable, which onDestroy clears.
 */
package comm.comquas.elibrary.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebSettings
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.google.gson.Gson
import com.orhanobut.hawk.Hawk
import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.profile.ArticleAddActivity
import comm.comquas.elibrary.call.ApiService
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.model.home.ArticleCategoryListModel
import comm.comquas.elibrary.model.home.MeModel
import comm.comquas.elibrary.model.home.NewsAndAnnouncementDetailModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.android.synthetic.main.activity_new_and_announcement_detail.*
import org.json.JSONObject
import retrofit2.HttpException

class NewAndAnnouncementDetail : MyBaseActivity() {

    /**
     * Built lazily, so Retrofit is only created when the first request runs.
     */
    private val myApiService: ApiService by lazy { ProvideRetrofit.create(this) }
    /**
     * Assigned in onCreate before any request is subscribed, because every call adds to it.
     */
    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * Holds the currently shown loading dialog so a new request or its completion can dismiss it.
     */
    private var loadingDialog: AppCompatDialog? = null
    private var articleCategoryList = arrayListOf<ArticleCategoryListModel>()
    /**
     * Null until a detail response arrives; the edit action serializes whatever is held here.
     */
    private var newsAndAnnouncementDetailModel: NewsAndAnnouncementDetailModel? = null
    private var showEditMenu = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_and_announcement_detail)

        compositeDisposable = CompositeDisposable()

        setupToolbar()

        // Without extras there is no id to load, so only an error dialog is shown and nothing is
        // fetched.
        if (intent.extras != null) {
            val isFromHome = intent.getBooleanExtra("fromHome", false)
            // From home the categories must be fetched; otherwise the caller passed them in the
            // "category" extra.
            if (isFromHome) callArticleCategoryList()
            else articleCategoryList = intent.getParcelableArrayListExtra("category")
            callNewsAndAnnouncementDetail(intent.getIntExtra("id", 0))
        } else MyDialogUty.showInfoDialog(this, null, "", "Error", "Error In pass data.", getString(android.R.string.yes))


        // Edit is allowed only when the stored profile type, lowercased, is "admin" or "manager";
        // a missing type leaves it false.
        val localData = Hawk.get("LJKW4nDrCnkfjQKD", MeModel())
        if(localData.data?.type?.lowercase(Locale.getDefault())!="admin"){
            if(localData.data?.type?.lowercase(Locale.getDefault())=="manager"){
                showEditMenu = true
            }
        }else{
            showEditMenu = true
        }

        // Rebuilds the options menu so onCreateOptionsMenu sees the flag just computed.
        invalidateOptionsMenu()
    }

    private fun callArticleCategoryList() {
        val mHeaders = LinkedHashMap<String, String>().apply {
            putAll(contentTypeH)
            if (!isGuest()) putAll(authorizationH)
            putAll(xAppLocaleH)
        }
        // A failed request is ignored, leaving the list as it was, possibly empty.
        val disposable = myApiService.callArticleCategoryList(mHeaders)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                articleCategoryList = it
            }, {})

        compositeDisposable.add(disposable)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_atritcle, menu)

        // Edit stays hidden unless showEditMenu is set; the delete item's look is only restyled
        // here.
        if(showEditMenu){
            menu.findItem(R.id.action_edit).isVisible = true


            val menuItem: MenuItem = menu.findItem(R.id.action_delete)
            // A ForegroundColorSpan over the whole title, from 0 to its length, draws the delete
            // label in red.
            val menuItemSpanString = SpannableString(menuItem.title.toString())

            val start = 0
            val end: Int = menuItemSpanString.length
            val red = Color.RED

            menuItemSpanString.setSpan(ForegroundColorSpan(red), start, end, 0)

            menu.findItem(R.id.action_delete).title = menuItemSpanString

            // The icon is wrapped so tinting affects a mutable copy; the last setTint leaves it
            // red to match the title.
            val drawableDelete = DrawableCompat.wrap(menu.findItem(R.id.action_delete).icon)
            DrawableCompat.setTint(
                drawableDelete,
                ContextCompat.getColor(this, R.color.colorAccentBlue)
            )
            DrawableCompat.setTint(drawableDelete, red)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_edit -> {

                // Replaces the body in the held model with its HTML-stripped text before it is
                // serialized, so later edits start from that changed model.
                newsAndAnnouncementDetailModel?.data?.let { data ->
                    data.body = MyApp.displayMyanmarFontRemoveHTML(newsAndAnnouncementDetailModel?.data?.body)
                }

                startActivityForResult(Intent(this, ArticleAddActivity::class.java).apply {
                    // Sends the category list as held now; when loaded from home it stays empty
                    // until callArticleCategoryList's response arrives.
                    putExtra("category", articleCategoryList)
                    // The model travels as a Gson JSON string under "selectedData", with "edit"
                    // marking an update rather than a new article.
                    putExtra("edit", true).putExtra("selectedData", Gson().toJson(newsAndAnnouncementDetailModel))
                }, 23)
            }
            R.id.action_delete -> {

            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from request 23, the edit screen, triggers a reload, using the
        // id from the original intent.
        if (requestCode == 23 && resultCode == RESULT_OK) {
            callNewsAndAnnouncementDetail(intent.getIntExtra("id", 0))
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        // The title starts blank and is replaced by the article title in setupData.
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun callNewsAndAnnouncementDetail(id: Int) {
        // With a stored entry under this key, teacher educators still use the guest endpoint and
        // every other type uses the member endpoint; with no entry, the guest endpoint is used.
        if (Hawk.contains("SVYt2wf3y9ETg6FN")) {
            //mem or teacher
            if (checkTeacherEducator()) {
                callNewsAndAnnouncementDetailGuest(id)
            } else {
                callNewsAndAnnouncementDetailMember(id)
            }
        } else {
            //guest
            callNewsAndAnnouncementDetailGuest(id)
        }

    }

    /**
     * Compares the lowercased stored type with "teacher_educator"; a missing profile or type
     * yields false.
     */
    private fun checkTeacherEducator(): Boolean {
        val data: MeModel = Hawk.get("LJKW4nDrCnkfjQKD", MeModel())
        return (data.data?.type?.lowercase(Locale.getDefault()) == "teacher_educator")
    }

    //guest or teacher educator
    private fun callNewsAndAnnouncementDetailGuest(id: Int) {
        val mHeaders = LinkedHashMap<String, String>().apply {
            putAll(contentTypeH)
            if (!isGuest()) putAll(authorizationH)
            putAll(xAppLocaleH)
        }
        val disposable = myApiService.callNewsAndAnnouncementDetail(mHeaders, id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Any earlier loading dialog is closed first, so a reload after editing does not
                // stack dialogs.
                loadingDialog?.dismiss()
                loadingDialog = MyDialogUty.showLoadingDialog(this)
            }
            .doFinally {
                // Runs after success, error or disposal, so the dialog never outlives the request.
                loadingDialog?.dismiss()
            }
            .subscribe({
                newsAndAnnouncementDetailModel = it
                setupData(it)
            }, {
                var errMsg = it.message
                if (it is HttpException) {
                    // For HTTP 422 the body is read as JSON and its "error" field is shown; if
                    // that parsing throws, runCatching keeps the exception message.
                    if (it.response()?.code() == 422) {
                        errMsg = runCatching { JSONObject(it.response()?.errorBody()?.string()).getString("error") }.getOrDefault(errMsg)
                    }
                }
                MyDialogUty.showInfoDialog(
                    this, null, "", "Error", errMsg.toString(), getString(android.R.string.yes)
                )
            })

        compositeDisposable.add(disposable)
    }

    //member or teacher
    private fun callNewsAndAnnouncementDetailMember(id: Int) {
        // Same headers as the guest call; only the endpoint differs.
        val mHeaders = LinkedHashMap<String, String>().apply {
            putAll(contentTypeH)
            if (!isGuest()) putAll(authorizationH)
            putAll(xAppLocaleH)
        }
        val disposable = myApiService.callNewsAndAnnouncementDetailMember(mHeaders, id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                loadingDialog?.dismiss()
                loadingDialog = MyDialogUty.showLoadingDialog(this)
            }
            .doFinally {
                loadingDialog?.dismiss()
            }
            .subscribe({
                newsAndAnnouncementDetailModel = it
                setupData(it)
            }, {
                // Error handling mirrors the guest call: a 422 body's "error" field if readable,
                // else the throwable message.
                var errMsg = it.message
                if (it is HttpException) {
                    if (it.response()?.code() == 422) {
                        errMsg = runCatching { JSONObject(it.response()?.errorBody()?.string()).getString("error") }.getOrDefault(errMsg)
                    }
                }
                MyDialogUty.showInfoDialog(
                    this, null, "", "Error", errMsg.toString(), getString(android.R.string.yes)
                )
            })

        compositeDisposable.add(disposable)
    }

    private fun setupData(responseData: NewsAndAnnouncementDetailModel) {
        var parsedDate = ""
        // The footer stays hidden until a detail has loaded.
        footerDonate.visibility = View.VISIBLE

        // updatedAt.date in "yyyy-MM-dd HH:mm:ss" is reformatted to "dd-MM-yyyy", dropping the
        // time; a missing date parses "" and throws ParseException, leaving parsedDate empty.
        try {
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            val dateReceived = formatter.parse(responseData.data?.updatedAt?.date ?: "")
            val formatDate = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)
            parsedDate = formatDate.format(dateReceived!!)
        } catch (e: ParseException) {
        }

        toolbar.title =
            MyApp.displayMyanmarFontRemoveHTML(responseData.data?.title.toString())

        // The body keeps its HTML, passed through displayMyanmarFont, while the title and date
        // have HTML removed.
        setupWebView(MyApp.displayMyanmarFont(responseData.data?.body.toString()))

        // With an unparseable date the line reads "Posted on  in" followed by the category name.
        tvDate.text =
            "Posted on ${MyApp.displayMyanmarFontRemoveHTML(parsedDate)} in ${responseData.data?.categoryName}"
    }

    private fun setupWebView(body: String) {

        // Wraps the fragment in a full document whose meta charset declares UTF-8 for the body
        // text.
        val head = """<!DOCTYPE html>
<html lang="en">
<head>
	<meta charset="UTF-8">
</head>
<body>
<div>
${body}
</div>
</body>
</html>"""

        webView.settings.javaScriptEnabled = true;
        // Together with loadWithOverviewMode and useWideViewPort, the minimal initial scale lets
        // the page zoom out to fit the screen width.
        webView.setInitialScale(1);
        webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.defaultTextEncodingName = "utf-8";
        webView.settings.setSupportZoom(true)
        webView.settings.useWideViewPort = true

        // loadData takes the markup inline with "UTF-8" as its encoding, so nothing is fetched
        // from a base URL.
        webView.loadData(head, "text/html", "UTF-8")


    }

    /**
     * Switches the toolbar between a text title and the image view, hiding whichever is not used.
     */
    private fun myToolBarAction(
        title: String = "",
        showImage: Boolean = false
    ) {
        if (showImage) {
            toolbar.title = ""
            ivToolbarImage.visibility = View.VISIBLE
        } else {
            toolbar.title = title
            ivToolbarImage.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes pending requests so their callbacks do not reach views of a destroyed activity.
        compositeDisposable.clear()
    }

}
