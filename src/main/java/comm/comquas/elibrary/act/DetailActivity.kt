/*
 * Shows one library resource's detail screen and the actions a user can take on it. onCreate reads
 * the resource id and calls setupDetail, which starts three requests: the detail itself (user or
 * guest endpoint), the first page of reviews and the related resources. The detail response fills
 * the views, sets the menu flags and rebuilds the options menu, whose items lead to delete,
 * favourite, share, report and the edit or new-version upload screens. Those screens and the
 * related list report back through onActivityResult, which reloads the screen in place. All
 * requests share resourceId, resourceDetailModel, the single loadingDialog field and one
 * CompositeDisposable cleared in onDestroy.
 */
package comm.comquas.elibrary.act

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.webkit.URLUtil
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.GsonBuilder
import com.orhanobut.hawk.Hawk
import com.squareup.picasso.Picasso
import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.docagov.uty.itf.MyRecyclerViewRowClickListener
import comm.comquas.dynamicui.MyDynamicUty
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.MyApp.Companion.convertToUniFont
import comm.comquas.elibrary.MyApp.Companion.displayMyanmarFont
import comm.comquas.elibrary.MyApp.Companion.displayMyanmarFontRemoveHTML
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.related.ResourceRelatedListActivity
import comm.comquas.elibrary.adpt.RelatedResourceAdapter
import comm.comquas.elibrary.adpt.ReviewAdapter
import comm.comquas.elibrary.call.ApiService
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.model.RelatedResourceModel
import comm.comquas.elibrary.model.ResourceDetailModel
import comm.comquas.elibrary.model.ReviewModel
import comm.comquas.elibrary.model.ReviewTypeModel
import comm.comquas.elibrary.model.UploadResource1DataModel
import comm.comquas.elibrary.model.WriteReviewErrorModel
import comm.comquas.elibrary.model.home.MeModel
import comm.comquas.elibrary.uty.ResourceEnum
import comm.comquas.elibrary.uty.download.DownloadedDataModel
import comm.comquas.elibrary.uty.download.MyDownloadEnum
import comm.comquas.elibrary.uty.download.MyDownloadUty
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.android.synthetic.main.activity_detail.*
import org.json.JSONObject
import retrofit2.HttpException

class DetailActivity : MyBaseActivity() {

	/**
	 * Built on first use, so the Retrofit service is only created once a request is actually made.
	 */
	private val myApiService: ApiService by lazy { ProvideRetrofit.create(this) }
	/**
	 * Stays 0 until read from the intent; it is replaced when a related resource is opened or when
	 * a new version comes back, and every request reads this field.
	 */
	private var resourceId = 0
	/**
	 * Both related fields are assigned only in setDataRelated, so they must not be read before the
	 * first related response arrives.
	 */
	private lateinit var relatedResourceAdapter: RelatedResourceAdapter
	private lateinit var relatedResourceList: MutableList<RelatedResourceModel.Data>

	/**
	 * Null until a detail response arrives; prepareData and setupMeuLogic read it, so edit and
	 * clone data come from the most recently loaded resource.
	 */
	private var resourceDetailModel: ResourceDetailModel? = null
	private var fromDashBoard = false
	private lateinit var compositeDisposable: CompositeDisposable
	/**
	 * Only the most recent loading dialog is held here; each request dismisses the earlier one
	 * before showing its own, so at most one stays on screen.
	 */
	private var loadingDialog: AppCompatDialog? = null
	private var permalink: String? = null
	/**
	 * Tracks the favourite state from the server; it decides whether the favourite item calls add
	 * or remove and which star icon is drawn.
	 */
	private var isFavouriteMenu: Boolean = false
	/**
	 * Captured in onCreateOptionsMenu so the icon can be updated later without rebuilding the
	 * menu.
	 */
	private var favouriteMenu: MenuItem? = null

	/**
	 * True while a review page request is running; the View More button checks it so a second tap
	 * cannot jump ahead a page.
	 */
	private var isLoading = false
	/**
	 * The review page to request next; it starts at 1, goes up on each View More tap and goes back
	 * down when a later page fails.
	 */
	private var page = 1
	/**
	 * Kept apart from the composite so setupReviewRecycler can cancel just the review request
	 * still running for the old list.
	 */
	private var reviewCall: Disposable? = null
	private lateinit var reviewAdapter: ReviewAdapter
	private lateinit var reviewList: MutableList<ReviewModel.Data>

	/**
	 * Copied from the detail response, with 0 when the server leaves it out.
	 */
	private var isLocked = 0
	/**
	 * These three flags are set in setupMeuLogic and read in onCreateOptionsMenu, so they only
	 * take effect after invalidateOptionsMenu.
	 */
	private var showEditMenu = false
	private var showCloneMenu = false
	private var showRelatedMenu = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_detail)

		setupToolbar()
		compositeDisposable = CompositeDisposable()

		// Without extras nothing is loaded and only an error dialog is shown; with extras but no
		// "id", resourceId stays 0.
		if (intent.extras != null) {
			resourceId = intent.getIntExtra("id", 0)
			fromDashBoard = intent.getBooleanExtra("fromDashBoard", false)
			setupDetail()
		} else {
			MyDialogUty.showInfoDialog(
				this@DetailActivity,
				null,
				"",
				"Error",
				"Error In pass data.",
				getString(android.R.string.yes)
			)
		}
	}

	/**
	 * Called on first open and again whenever resourceId changes or an edit succeeds, so each call
	 * reloads all three parts of the screen.
	 */
	private fun setupDetail() {
		// The detail endpoint depends on whether Hawk holds this key; the same check gates writing
		// reviews, favourites, new versions and reports.
		if (Hawk.contains("SVYt2wf3y9ETg6FN")) {
			callUserResourceDetail(resourceId)
		} else {
			callGuestResourceDetail(resourceId)
		}

		// The review adapter is built here before setupViewClick installs the listener that reads
		// it, so this order keeps the lateinit from being read unset.
		setupReviewRecycler()
		callRelatedResource(resourceId)
		setupViewClick()
	}

	private fun setupViewClick() {
		btnViewMore.setSafeOnClickListener {
			// No more pages are asked for once an empty page has set isMoreDataAvailable to false,
			// or while a page is still loading.
			if (reviewAdapter.isMoreDataAvailable && !isLoading) {
				page++
				callReview()
			}
		}
	}

	private fun setupReviewRecycler() {
		// Resets paging and builds a new list and adapter, so calling this again after a review is
		// written reloads from page 1 instead of appending to stale rows; a page still in flight
		// for the old list is dropped.
		reviewCall?.dispose()
		page = 1
		reviewList = mutableListOf()
		reviewAdapter = ReviewAdapter(reviewList, object : MyRecyclerViewRowClickListener {
			override fun onRowClicked(position: Int) {
			}
		})
		recyclerView.layoutManager = LinearLayoutManager(this)
		recyclerView.isNestedScrollingEnabled = false
		ViewCompat.setNestedScrollingEnabled(recyclerView, false)
		recyclerView.adapter = reviewAdapter

		callReview()
	}

	/**
	 * For a page above 1, the placeholder is added before the request and removed when the
	 * response or error arrives. For example, if page 2 returns five reviews, the placeholder is
	 * removed and the five rows are appended. If page 2 returns none, the button is hidden and
	 * paging stops.
	 */
	private fun callReview() {
		if (page >= 2) {
			// placeholder row shown while the next page loads
			reviewList.add(
				ReviewModel.Data(
					loadingState = true
				)
			)
			reviewAdapter.notifyItemInserted(reviewList.size - 1)
		}

		// The page number is read when the call is built, and the callbacks below check the same
		// field to tell a first load from a later one.
		val disposable = myApiService.callReview(hMap(), resourceId, page = page)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.doOnSubscribe {
				isLoading = true
			}
			.doAfterTerminate {
			}
			.doFinally {
				isLoading = false
			}
			.subscribe(
				{ responseData ->
					if (page == 1) {
						reviewList.addAll(responseData.data!!)
						reviewAdapter.notifyDataChanged()
						if (responseData.data.isNotEmpty()) {
							tvReview.visibility = View.VISIBLE
							btnViewMore.visibility = View.VISIBLE
						}
					} else {
						reviewList.removeAt(reviewList.size - 1)
						if ((responseData.data?.size ?: 0) != 0) {
							reviewList.addAll(responseData.data!!)
						} else {
							MyApp.showToast("No More Data")
							btnViewMore.visibility = View.GONE
							reviewAdapter.isMoreDataAvailable = false
						}
						reviewAdapter.notifyDataChanged()
					}
				},
				{
					// On failure of a later page the placeholder is removed so it does not stay in
					// the list, and page steps back, so the next tap asks for the failed page again.
					if (page >= 2) {
						reviewList.removeAt(reviewList.size - 1)
						reviewAdapter.notifyDataChanged()
						page -= 1
					}
				}
			)
		// The review disposable is also kept in the composite, so onDestroy cancels it like every
		// other call.
		reviewCall = disposable
		compositeDisposable.add(disposable)
	}

	/**
	 * The dialogTitle argument only replaces the layout's title when both the string and the title
	 * view exist.
	 */
	private fun showWriteReviewDialog(dialogTitle: String? = null) {

		val dialog = AppCompatDialog(this, R.style.MyAppCompatDialog)
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
		dialog.setCancelable(true)
		dialog.setContentView(R.layout.dialog_write_review)

		val dialogTitle1 = dialog.findViewById<TextView>(R.id.dialogTitle)
		if (dialogTitle != null && dialogTitle1 != null) {
			dialogTitle1.text = dialogTitle
		}

		val ratingBar = dialog.findViewById<AppCompatRatingBar>(R.id.ratingBar)
		ratingBar?.isEnabled = true
		ratingBar?.isClickable = true

		// Rating starts at 0 and changes only through the listener, so sending without touching
		// the stars sends 0; toInt drops any fraction, so 3.5 becomes 3.
		var rating = 0F
		ratingBar?.setOnRatingBarChangeListener { _, rate, _ ->
			rating = rate
		}

		val etReview = dialog.findViewById<EditText>(R.id.etReview)

		val btnFeedbackSend = dialog.findViewById<Button>(R.id.btnFeedbackSend)
		btnFeedbackSend?.setSafeOnClickListener {
			// The dialog is dismissed before the request, so a failure is reported in a separate
			// info dialog and the typed text is not kept.
			dialog.dismiss()
			callWriteReviewModel(resourceId, rating.toInt(), etReview?.text.toString())
		}

		dialog.show()
	}

	/**
	 * Sends the review as form fields with the comment passed through convertToUniFont; on success
	 * the review list is rebuilt from page 1, so the new review can appear.
	 */
	private fun callWriteReviewModel(resourceId: Int, rating: Int, comment: String) {
		val rMap = mutableMapOf<String, String>()
		rMap["resource_id"] = resourceId.toString()
		rMap["rating"] = rating.toString()
		rMap["comment"] = comment.convertToUniFont()

		val disposable = myApiService.callWriteReviewModel(hMap(), resourceId, rMap)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.doOnSubscribe {
				loadingDialog?.dismiss()
				loadingDialog = MyDialogUty.showLoadingDialog(this)
			}
			.doFinally {
				loadingDialog?.dismiss()
			}
			.subscribe(
				{ responseData ->
					setupReviewRecycler()
				},
				{
					// The exception's own message is the fallback, used for network failures and
					// for any HTTP code other than 422.
					var errorMsg = it.message
					if (it is HttpException) {
						if (it.response()?.code() == 422) {
							// A 422 body is parsed as WriteReviewErrorModel; the server message
							// comes first, then the first message of each field error list is
							// appended on its own line. A body that is not one keeps the exception text.
							val errorModel = runCatching {
								GsonBuilder().create().fromJson(
									JSONObject(it.response()?.errorBody()?.string()).toString(),
									WriteReviewErrorModel::class.java
								)
							}.getOrNull()
							if (errorModel?.message != null) {
								errorMsg = errorModel.message
							}

							if (errorModel != null && errorModel.errors?.rating?.size != 0) {
								errorMsg = "$errorMsg\n" + errorModel?.errors?.rating?.get(0).toString()
							}

							if (errorModel != null && errorModel.errors?.comment?.size != 0) {
								errorMsg = "$errorMsg\n" + errorModel?.errors?.comment?.get(0).toString()
							}

							if (errorModel != null && errorModel.errors?.resourceId?.size != 0) {
								errorMsg = "$errorMsg\n" + errorModel?.errors?.resourceId?.get(0).toString()
							}
						}
					}

					MyDialogUty.showInfoDialog(
						this,
						null,
						"",
						"Error",
						errorMsg.toString(),
						getString(android.R.string.yes)
					)
				}
			)
		compositeDisposable.add(disposable)
	}

	/**
	 * On success the server message is toasted and the activity closes; on failure the toolbar
	 * menu is cleared and an error dialog is shown.
	 */
	private fun callDeleteResource(resourceId: Int) {

		val disposable = myApiService.callDeleteResource(hMap2(), resourceId)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.doOnSubscribe {
				loadingDialog?.dismiss()
				loadingDialog = MyDialogUty.showLoadingDialog(this)
			}
			.doFinally {
				loadingDialog?.dismiss()
			}
			.subscribe(
				{ responseData ->
					MyApp.showToast(responseData.message)
					this.finish()
				},
				{
					toolbar.menu.clear()

					var errorMsg = it.message
					if (it is HttpException) {
						if (it.response()?.code() == 422) {
							// For a 422 the JSON body's "error" string is shown; a body that
							// cannot be parsed or has no such field keeps the exception message.
							errorMsg = runCatching { JSONObject(it.response()?.errorBody()?.string()).getString("error") }.getOrDefault(errorMsg)
						}
					}

					MyDialogUty.showInfoDialog(
						this,
						null,
						"",
						"Error",
						errorMsg.toString(),
						getString(android.R.string.yes)
					)
				}
			)
		compositeDisposable.add(disposable)
	}

	/**
	 * Used when Hawk lacks the key checked in setupDetail; it differs from the user call only in
	 * the endpoint, and both hand the response to setDataDetail.
	 */
	private fun callGuestResourceDetail(resourceId: Int) {

		val disposable = myApiService.callGuestResourceDetail(hMap2(), resourceId)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.doOnSubscribe {
				loadingDialog?.dismiss()
				loadingDialog = MyDialogUty.showLoadingDialog(this)
			}
			.doFinally {
				loadingDialog?.dismiss()
			}
			.subscribe(
				{ responseData ->
					setDataDetail(responseData)
				},
				{
					// Clearing the menu on failure removes actions such as share and favourite,
					// which depend on a loaded resource.
					toolbar.menu.clear()
					var errorMsg = it.message
					if (it is HttpException) {
						if (it.response()?.code() == 422) {
							errorMsg = runCatching { JSONObject(it.response()?.errorBody()?.string()).getString("error") }.getOrDefault(errorMsg)
						}
					}

					MyDialogUty.showInfoDialog(
						this,
						null,
						"",
						"Error",
						errorMsg.toString(),
						getString(android.R.string.yes)
					)
				}
			)
		compositeDisposable.add(disposable)
	}

	/**
	 * Used when Hawk holds the key checked in setupDetail; the result goes through the same
	 * setDataDetail as the guest call.
	 */
	private fun callUserResourceDetail(resourceId: Int) {

		val disposable = myApiService.callUserResourceDetail(hMap2(), resourceId)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.doOnSubscribe {
				loadingDialog?.dismiss()
				loadingDialog = MyDialogUty.showLoadingDialog(this)
			}
			.doFinally {
				loadingDialog?.dismiss()
			}
			.subscribe(
				{ responseData ->
					setDataDetail(responseData)
				},
				{
					toolbar.menu.clear()
					var errorMsg = it.message
					if (it is HttpException) {
						if (it.response()?.code() == 422) {
							errorMsg = runCatching { JSONObject(it.response()?.errorBody()?.string()).getString("error") }.getOrDefault(errorMsg)
						}
					}

					MyDialogUty.showInfoDialog(
						this,
						null,
						"",
						"Error",
						errorMsg.toString(),
						getString(android.R.string.yes)
					)
				}
			)
		compositeDisposable.add(disposable)
	}

	/**
	 * Fills the whole detail screen from one response and wires the preview, download and review
	 * buttons. It is called for every resource loaded into this activity, so each view is set or
	 * reset here rather than only once.
	 */
	private fun setDataDetail(responseData: ResourceDetailModel) {
		footerDonate.visibility = View.VISIBLE

		isLocked = responseData.data?.isLocked ?: 0

		llRatingViewRow.visibility = View.VISIBLE
		btnWriteReview.visibility = View.VISIBLE
		// This model must be stored before setupMeuLogic runs, because that method reads its
		// isEditable and userId.
		resourceDetailModel = responseData

		permalink = responseData.data?.permalink
		isFavouriteMenu = responseData.data?.favourited!!
		// If the menu is not yet inflated, favouriteMenu is null and onCreateOptionsMenu applies
		// the icon when it runs.
		favouriteMenu?.let {
			setFavouriteMenuItem(it)
		}

		setupMeuLogic()
		// Rebuilding the menu makes onCreateOptionsMenu read the flags just set by setupMeuLogic.
		invalidateOptionsMenu()

		var newDateStr = ""
		var updatedAt = ""

		// The server time in the form yyyy-MM-dd HH:mm:ss becomes a short date (dd-MM-yyyy) for
		// the header and a full one for the details. A missing date parses as an empty string,
		// which throws ParseException, so both strings stay empty.
		try {
			val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
			val date = sdf.parse(responseData.data?.updatedAt?.date ?: "")
			val formattedDate = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)
			newDateStr = formattedDate.format(date!!)

			val formattedDate2 = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH)
			updatedAt = formattedDate2.format(date)

		} catch (e: ParseException) {
		}

		tvTitle.text = responseData.data?.title.toString().displayMyanmarFont()
		tvAuthor.text = responseData.data?.author.toString().displayMyanmarFont()
		tvDate.text = newDateStr
		// The cover is only requested when a medium URL exists; until it loads, the 16:9
		// placeholder is shown.
		responseData.data?.coverImage?.medium?.let {
			Picasso.get().load(responseData.data.coverImage?.medium)
				.placeholder(R.drawable.placeholder_16_9)
				.into(ivCoverImage)
		}

		var rate = 0f

		// The rating is parsed from its string form, so "4.5" gives 4.5, while a value that is not
		// a number leaves 0 on both the stars and the label.
		if (responseData.data?.rating != null) {
			try {
				rate = responseData.data.rating.toString().toFloat()
			} catch (e: NumberFormatException) {
			}
		}
		rbRating.rating = rate
		tvRating.text = rate.toString()
		tvNumberOfView.text = "${responseData.data?.totalPageViews} views"
		tvNumberOfDownlaoded.text = "${responseData.data?.totalDownloads} downloaded"

		// The file size is appended to the button label only when the server sends one; otherwise
		// the layout's label stays.
		if (responseData.data?.previewFile?.humanReadableSize != null) {
			btnPreview.text =
				"${resources.getString(R.string.btn_preview_text)} ${responseData.data?.previewFile?.humanReadableSize}"
		}

		if (responseData.data?.downloadFile?.humanReadableSize != null) {
			btnDownload.text =
				"${resources.getString(R.string.btn_download_text)} ${responseData.data?.downloadFile?.humanReadableSize}"
		}

		// mutableMapOf creates a LinkedHashMap, so the cast holds and the map keeps the insertion
		// order of the blocks below.
		val additionalElements: LinkedHashMap<String, String> =
			mutableMapOf<String, String>() as LinkedHashMap<String, String>

		if (responseData.data?.author != null) {
			additionalElements["Author"] = responseData.data.author.toString().displayMyanmarFont()
		}

		if (responseData.data?.resourceFormat != null) {
			additionalElements["Resource Format"] = responseData.data.resourceFormat.toString().displayMyanmarFont()
		}

		//Subject(s)/ Learning Area(s)
		val subject = mutableListOf<String>()
		// Titles are joined with a comma and space, so subjects titled "Math" and "Science" give
		// "Math, Science"; an empty or missing list adds no row.
		if ((responseData.data?.subjects?.size ?: 0) > 0) {
			responseData.data?.subjects?.forEach {
				subject.add(it?.title.toString())
			}
			additionalElements["Subject(s)/ Learning Area(s)"] = subject.joinToString(", ").displayMyanmarFont()
		}

		if (responseData.data?.publisher != null) {
			additionalElements["Publisher"] = responseData.data.publisher.toString().displayMyanmarFont()
		}

		val year = responseData.data?.publishingYear
		val month = responseData.data?.publishingMonth
		// The row is added when either part exists and joins both with a slash, so year 2019 and
		// month 6 give "2019/6".
		if (year != null || month != null) {
			additionalElements["Publishing Year/Publishing Month"] =
				"$year/$month".displayMyanmarFont()
		}

		if (responseData.data?.strand != null) {
			additionalElements["Strand"] = responseData.data.strand.toString().displayMyanmarFont()
		}

		if (responseData.data?.subStrand != null) {
			additionalElements["Sub-Stand"] = responseData.data.subStrand.toString().displayMyanmarFont()
		}

		//Keywords
		val keywords = mutableListOf<String>()
		if ((responseData.data?.keywords?.size ?: 0) > 0) {
			responseData.data?.keywords?.forEach {
				keywords.add(it?.value.toString())
			}
			additionalElements["Keywords"] = keywords.joinToString(", ").displayMyanmarFont()
		}

		if (responseData.data?.keywordsOther != null) {
			additionalElements["Keywords by Other"] =
				responseData.data.keywordsOther.toString().displayMyanmarFont()
		}

		if (responseData.data?.url != null) {
			additionalElements["URL"] = responseData.data.url.toString().displayMyanmarFont()
		}

		if (responseData.data?.additionalInformation != null) {
			additionalElements[getString(R.string.upload_resource_additional_info_hint)] =
				responseData.data.additionalInformation.toString().displayMyanmarFont()
		}

		//Suitable for Education College Year(s)
		val years = mutableListOf<String>()
		if ((responseData.data?.years?.size ?: 0) > 0) {
			responseData.data?.years?.forEach {
				years.add(it?.title.toString())
			}
			additionalElements["Suitable for Education College Year(s)"] = years.joinToString(", ").displayMyanmarFont()
		}

		if (responseData.data?.license?.title != null) {
			additionalElements["License"] = responseData.data.license?.title.toString().displayMyanmarFont()
		}

		if (updatedAt != null) {
			additionalElements["Updated At"] = updatedAt.displayMyanmarFont()
		}

		if (responseData.data?.user?.name != null) {
			additionalElements["Uploader Name"] = responseData.data.user?.name.toString().displayMyanmarFont()
		}

		// Old rows are removed first, so loading another resource replaces the details block
		// instead of adding a second one.
		linearLayout.removeAllViews()
		linearLayout.addView(
			MyDynamicUty.detailContent(
				this@DetailActivity,
				additionalElements
			)
		)

		tvWhatYouWillLearn.text = "What you'll learn"
		tvDescription.text = responseData.data?.description.toString().displayMyanmarFontRemoveHTML()

		// The preview button is only shown when a preview URL exists and is hidden again
		// otherwise, because this screen can be reused for another resource.
		if (!responseData.data.previewFile?.url.isNullOrEmpty()) {
			btnPreview.visibility = View.VISIBLE

			btnPreview.setSafeOnClickListener {
				// A MIME type such as "video/mp4" or "audio/mpeg" opens the in-app sample player;
				// any other type is handed to whatever app handles ACTION_VIEW for the URL.
				if ((responseData.data.previewFile?.mimeType?.lowercase()
						.toString().contains("video") or
					(responseData.data.previewFile?.mimeType?.lowercase()
						.toString().contains("audio"))
				)
				) {

					//Show Sample
					val intent: Intent = Intent(applicationContext, SamplePlayerActivity::class.java)
					startActivity(intent.putExtra("url", responseData.data.previewFile?.url))

				} else {
					val browserIntent = Intent(Intent.ACTION_VIEW)
					browserIntent.data = Uri.parse(responseData.data.previewFile?.url)
					startActivity(browserIntent)
				}
			}
		} else {
			btnPreview.visibility = View.GONE
		}

		// The download button only appears when the server allows downloads and a download URL is
		// present; it is hidden first, as an earlier resource may have shown it.
		btnDownload.visibility = View.GONE
		if (responseData.data.allowDownload == 1) {
			if (!responseData.data.downloadFile?.url.isNullOrEmpty()) {
				btnDownload.visibility = View.VISIBLE
				// The click handler gets the full response, so it works from the resource loaded
				// at this moment rather than the field, which a later load may replace.
				btnDownload.setSafeOnClickListener(DetailActivityDownloadClick(this, responseData))
			}
		}

		if (responseData.data.allowFeedback == 1) {
			btnWriteReview.setSafeOnClickListener {
				if (Hawk.contains("SVYt2wf3y9ETg6FN")) {
					showWriteReviewDialog()
				} else {
					MyDialogUty.defaultActionForGuestUser(this)
				}
			}

		} else {
			btnWriteReview.visibility = View.GONE
		}
	}

	/**
	 * Returns false after showing a dialog when the chosen file's URL is empty or not a valid URL.
	 * Otherwise it builds a DownloadedDataModel from the preview file or the download file, with
	 * the description stripped of HTML and the medium cover, and returns true.
	 */
	fun isStartDownload(
		data: ResourceDetailModel.Data,
		responseData: ResourceDetailModel,
		isPreview: Boolean
	): Boolean {
		val downloadedDataModel: DownloadedDataModel
		if (isPreview) {
			if (responseData.data?.previewFile?.url.isNullOrEmpty()) {
				MyDialogUty.defaultActionForDownloadNull(this)
				return false
			}
			if (!URLUtil.isValidUrl(responseData.data?.previewFile?.url)) {
				MyDialogUty.defaultActionForDownloadURLNotValid(this)
				return false
			}
			downloadedDataModel = DownloadedDataModel(
				id = null,
				resourceId = data.id,
				title = data.title,
				description = data.description.displayMyanmarFontRemoveHTML(),
				coverImage = data.coverImage?.medium,
				fileName = responseData.data?.previewFile?.fileName,
				url = responseData.data?.previewFile?.url,
				publisher = responseData.data?.publisher,
				isPreview = isPreview
			)
		} else {
			if (responseData.data?.downloadFile?.url.isNullOrEmpty()) {
				MyDialogUty.defaultActionForDownloadNull(this)
				return false
			}
			if (!URLUtil.isValidUrl(responseData.data?.downloadFile?.url)) {
				MyDialogUty.defaultActionForDownloadURLNotValid(this)
				return false
			}
			downloadedDataModel = DownloadedDataModel(
				id = null,
				resourceId = data.id,
				title = data.title,
				description = data.description.displayMyanmarFontRemoveHTML(),
				coverImage = data.coverImage?.medium,
				fileName = responseData.data?.downloadFile?.fileName,
				url = responseData.data?.downloadFile?.url,
				publisher = responseData.data?.publisher,
				isPreview = isPreview
			)
		}

		// The shared download state in Hawk defaults to OTHER; a new download only starts when
		// none is marked DOWNLOADING. Otherwise a toast is shown, and true is still returned
		// because the URL checks passed.
		val downloadState = Hawk.get(MyDownloadEnum.DOWNLOAD_STATE.toString(), MyDownloadEnum.OTHER.state())
		if (downloadState != MyDownloadEnum.DOWNLOADING.state()) {
			MyDownloadUty.startDownloading(this, downloadedDataModel)
		} else {
			Toast.makeText(this, "Downloading in process please try again.", Toast.LENGTH_LONG).show()
		}
		return true
	}

	/**
	 * This runs on first creation and again after each invalidateOptionsMenu, so the visible items
	 * follow the current flags. Hidden items are only turned on here, never off, because each call
	 * inflates a new menu.
	 */
	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.detail_menu, menu)
		favouriteMenu = menu.findItem(R.id.action_favourite)

		if (showEditMenu) {
			menu.findItem(R.id.action_edit).isVisible = true
			menu.findItem(R.id.action_delete).isVisible = true

			// The span colours the whole delete title red; it is rebuilt each time because the
			// menu is inflated again.
			val s = SpannableString(menu.findItem(R.id.action_delete).title)
			s.setSpan(ForegroundColorSpan(Color.RED), 0, s.length, 0)

			menu.findItem(R.id.action_delete).title = s
		}

		if (showRelatedMenu) {
			menu.findItem(R.id.action_related).isVisible = true
		}

		if (showCloneMenu) {
			menu.findItem(R.id.action_new_version).isVisible = true
		}

		changeMenuIconColor(menu.findItem(R.id.action_share))

		if (favouriteMenu != null) {
			setFavouriteMenuItem(favouriteMenu!!)
		}

		return true
	}

	/**
	 * The icon is wrapped before tinting, so the tint goes on the wrapped drawable DrawableCompat
	 * returns.
	 */
	private fun changeMenuIconColor(menu: MenuItem) {
		DrawableCompat.setTint(
			DrawableCompat.wrap(menu.icon),
			ContextCompat.getColor(this, R.color.colorAccentBlue)
		)
	}

	/**
	 * Each handled item returns true to consume the tap; other ids, such as home, go to the
	 * superclass.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {

			R.id.action_delete -> {
				// The delete request only runs when the confirm callback reports that OK was
				// pressed.
				MyDialogUty.alertDialogDefault(
					this,
					object : MyDialogUty.MyDialogCallback<String> {
						override fun myDialogCallback(action: String, pressOk: Boolean, data: String?) {
							if (pressOk) {
								callDeleteResource(resourceId)
							}
						}
					},
					"",
					"Delete Resource",
					"Are you sure you want to delete?"
				)
				return true
			}

			R.id.action_edit -> {
				actionEditResource()
				return true
			}

			R.id.action_favourite -> {
				if (Hawk.contains("SVYt2wf3y9ETg6FN")) {
					// The current isFavouriteMenu value decides the direction, and the flag flips
					// only after the server confirms, so a failed call leaves the icon unchanged.
					if (isFavouriteMenu) {
						callRemoveFromFavourite(resourceId, item)
					} else {
						callAddToFavourite(resourceId, item)
					}
				} else {
					MyDialogUty.defaultActionForGuestUser(this)
				}
				return true
			}

			R.id.action_new_version -> {
				if (Hawk.contains("SVYt2wf3y9ETg6FN")) {
					callNewVersionId()
				} else {
					MyDialogUty.defaultActionForGuestUser(this)
				}
				return true
			}

			R.id.action_related -> {
				// Request code 991 makes onActivityResult reload only the related list when that
				// screen returns RESULT_OK.
				startActivityForResult(
					Intent(this@DetailActivity, ResourceRelatedListActivity::class.java)
						.putExtra("id", resourceId), 991
				)
				return true
			}

			R.id.action_report -> {
				if (Hawk.contains("SVYt2wf3y9ETg6FN")) {
					callReportType()
				} else {
					MyDialogUty.defaultActionForGuestUser(this)
				}
				return true
			}

			R.id.action_share -> {
				// Share does nothing until a detail response has set permalink.
				if (permalink != null) {
					val sendIntent: Intent = Intent().apply {
						action = Intent.ACTION_SEND
						putExtra(Intent.EXTRA_TEXT, permalink)
						type = "text/plain"
					}
					val shareIntent = Intent.createChooser(sendIntent, "Share")

					startActivity(shareIntent)
				}
				return true
			}

			else -> return super.onOptionsItemSelected(item)
		}
	}

	/**
	 * Opens the upload form in edit mode with the current resource's data; request code 112
	 * triggers a full reload when it returns RESULT_OK.
	 */
	private fun actionEditResource() {
		startActivityForResult(
			Intent(this@DetailActivity, UploadResource1Activity::class.java)
				.putExtra(
					ResourceEnum::class.java.simpleName,
					ResourceEnum.ResourceEdit.toString()
				)
				.putExtra(
					"data",
					prepareData()
				),
			112
		)
	}

	/**
	 * Asks the server for a new version of this resource, then opens the upload form with the
	 * returned id, or 0 when the response has none.
	 */
	private fun callNewVersionId() {
		val rMap = mutableMapOf<String, String>()
		rMap["resource_id"] = resourceId.toString()

		val disposable =
			myApiService.callNewVersionId(hMap2(), resourceId, rMap)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSubscribe {
					loadingDialog?.dismiss()
					loadingDialog = MyDialogUty.showLoadingDialog(this)
				}
				.doAfterTerminate {
					loadingDialog?.dismiss()
				}
				.doFinally {
					loadingDialog?.dismiss()
				}
				.subscribe(
					{ responseData ->
						actionNewVersionResource(responseData.data?.id ?: 0)
					},
					{
						var errorMsg = it.message
						if (it is HttpException) {
							if (it.response()?.code() == 422) {
								errorMsg = runCatching { JSONObject(it.response()?.errorBody()?.string()).getString("error") }.getOrDefault(errorMsg)
							}
						}

						MyDialogUty.showInfoDialog(
							this,
							null,
							"",
							"Error",
							errorMsg.toString(),
							getString(android.R.string.yes)
						)
					}
				)
		compositeDisposable.add(disposable)
	}

	/**
	 * Request code 113 makes onActivityResult take the resulting resource id from the returned
	 * intent and load that resource.
	 */
	private fun actionNewVersionResource(nResourceId: Int) {
		startActivityForResult(
			Intent(this@DetailActivity, UploadResource1Activity::class.java)
				.putExtra(
					ResourceEnum::class.java.simpleName,
					ResourceEnum.ResourceNewVersion.toString()
				)
				.putExtra(
					"data",
					prepareData(nResourceId)
				),
			113
		)
	}

	/**
	 * Copies the loaded detail into the form model the upload screens take. Related items (years,
	 * subjects, user types, keywords) are sent as lists of their ids in string form, and 0/1 flags
	 * become booleans, with any value other than 1 giving false.
	 */
	private fun prepareData(nResourceId: Int? = null): UploadResource1DataModel {
		val uploadResource1DataModel = UploadResource1DataModel()

		uploadResource1DataModel.title = resourceDetailModel?.data?.title.displayMyanmarFontRemoveHTML()
		uploadResource1DataModel.strand = resourceDetailModel?.data?.strand.displayMyanmarFontRemoveHTML()
		uploadResource1DataModel.subStrand = resourceDetailModel?.data?.subStrand.displayMyanmarFontRemoveHTML()
		uploadResource1DataModel.lesson = resourceDetailModel?.data?.lesson.displayMyanmarFontRemoveHTML()
		uploadResource1DataModel.author = resourceDetailModel?.data?.author.displayMyanmarFontRemoveHTML()
		uploadResource1DataModel.publisher = resourceDetailModel?.data?.publisher.displayMyanmarFontRemoveHTML()
		// A missing publishing year gives 0, which the form shows as an empty field.
		uploadResource1DataModel.publishingYear = resourceDetailModel?.data?.publishingYear ?: 0
		uploadResource1DataModel.suitableYear = arrayListOf<String>().apply {
			resourceDetailModel?.data?.years?.forEach {
				this.add(it?.id.toString())
			}
		}

		uploadResource1DataModel.url = resourceDetailModel?.data?.url
		uploadResource1DataModel.additionalInfo = resourceDetailModel?.data?.additionalInformation.displayMyanmarFontRemoveHTML()
		uploadResource1DataModel.licenseId = resourceDetailModel?.data?.licenseId.toString()
		uploadResource1DataModel.description = resourceDetailModel?.data?.description.displayMyanmarFontRemoveHTML()
		uploadResource1DataModel.publishingMonth = resourceDetailModel?.data?.publishingMonth ?: 0

		val keywordList = mutableListOf<String>()
		resourceDetailModel?.data?.keywords?.let {
			for (keyword in it) {
				keywordList.add(keyword?.id.toString())
			}
		}
		// Keyword ids are joined with a bare comma, so ids 3 and 7 give "3,7".
		uploadResource1DataModel.keywords = keywordList.joinToString(",").displayMyanmarFontRemoveHTML()

		// actionType is ResourceEdit for both edit and new version; the two differ in the intent
		// extra set by the caller and in resourceId.
		uploadResource1DataModel.actionType = ResourceEnum.ResourceEdit.toString()

		uploadResource1DataModel.subject = arrayListOf<String>().apply {
			resourceDetailModel?.data?.subjects?.forEach {
				this.add(it?.id.toString())
			}
		}

		uploadResource1DataModel.accessibleRight = arrayListOf<String>().apply {
			resourceDetailModel?.data?.userType?.forEach {
				this.add(it?.id.toString())
			}
		}

		uploadResource1DataModel.allowFeedBack = resourceDetailModel?.data?.allowFeedback == 1
		uploadResource1DataModel.allowDownload = resourceDetailModel?.data?.allowDownload == 1
		uploadResource1DataModel.allowEdit = resourceDetailModel?.data?.allowEdit == 1
		uploadResource1DataModel.resourceFormat = resourceDetailModel?.data?.resourceFormat


		// For a new version the id from callNewVersionId replaces the current one, so the form
		// works on the new resource.
		uploadResource1DataModel.resourceId = nResourceId?: resourceId

		uploadResource1DataModel.coverImage = resourceDetailModel?.data?.coverImage?.medium
		uploadResource1DataModel.previewFile = resourceDetailModel?.data?.previewFile?.url
		uploadResource1DataModel.mediaFile = resourceDetailModel?.data?.downloadFile?.url

		uploadResource1DataModel.published = resourceDetailModel?.data?.published ?: 0
		// Missing values default to 0, except approvalStatus, which defaults to -1.
		uploadResource1DataModel.approvalStatus = resourceDetailModel?.data?.approvalStatus ?: -1
		uploadResource1DataModel.isFeatured = resourceDetailModel?.data?.isFeatured ?: 0

		uploadResource1DataModel.isLocked = resourceDetailModel?.data?.isLocked ?: 0

		return uploadResource1DataModel
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (requestCode == 112) {
			if (resultCode == RESULT_OK) {
				setupDetail()
			}

		} else if (requestCode == 991) {
			if (resultCode == RESULT_OK) {
				callRelatedResource(resourceId)
			}

		} else if (requestCode == 113) {
			if (resultCode == RESULT_OK) {
				// The new version's id replaces resourceId before the reload; a missing result
				// intent throws here, and a missing "id" extra gives 0.
				resourceId = data?.getIntExtra("id", 0)!!
				setupDetail()
			}

		}
	}

	/**
	 * Picks the filled or the outlined star by isFavouriteMenu and tints either one with the same
	 * accent colour.
	 */
	private fun setFavouriteMenuItem(item: MenuItem) {
		if (isFavouriteMenu) {
			item.icon = ContextCompat.getDrawable(this, R.drawable.baseline_star_24)
			DrawableCompat.setTint(
				DrawableCompat.wrap(item.icon),
				ContextCompat.getColor(this, R.color.colorAccentBlue)
			)

		} else {
			item.icon = ContextCompat.getDrawable(this, R.drawable.round_star_border_24)
			DrawableCompat.setTint(
				DrawableCompat.wrap(item.icon),
				ContextCompat.getColor(this, R.color.colorAccentBlue)
			)
		}
	}

	/**
	 * No loading dialog is shown for favourite calls; on success the flag and icon switch to
	 * favourited.
	 */
	private fun callAddToFavourite(resourceId: Int, item: MenuItem) {
		val disposable =
			myApiService.callAddToFavourite(hMap2(), resourceId)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
					{ responseData ->
						MyApp.showToast(responseData.message)
						isFavouriteMenu = true
						setFavouriteMenuItem(item)
					},
					{
						// Only the exception message reaches the dialog; the parsed 422 body is
						// not used.
						var errorMsg = it.message
						if (it is HttpException) {
							if (it.response()?.code() == 422) {
								val jObjError = runCatching { JSONObject(it.response()?.errorBody()?.string()) }.getOrNull()
							}
						}
						MyDialogUty.showInfoDialog(
							this,
							null,
							"",
							"Error",
							errorMsg.toString(),
							getString(android.R.string.yes)
						)
					}
				)
		compositeDisposable.add(disposable)
	}

	/**
	 * Mirror of callAddToFavourite: success sets the flag to false and shows the outlined star.
	 */
	private fun callRemoveFromFavourite(resourceId: Int, item: MenuItem) {
		val disposable =
			myApiService.callRemoveFromFavourite(hMap2(), resourceId)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
					{ responseData ->
						MyApp.showToast(responseData.message)
						isFavouriteMenu = false
						setFavouriteMenuItem(item)
					},
					{
						var errorMsg = it.message
						if (it is HttpException) {
							if (it.response()?.code() == 422) {
								val jObjError = runCatching { JSONObject(it.response()?.errorBody()?.string()) }.getOrNull()
							}
						}
						MyDialogUty.showInfoDialog(
							this,
							null,
							"",
							"Error",
							errorMsg.toString(),
							getString(android.R.string.yes)
						)
					}
				)
		compositeDisposable.add(disposable)
	}

	/**
	 * Runs at the same time as the detail request, and both replace the shared loadingDialog, so
	 * the field holds only the most recent one.
	 */
	private fun callRelatedResource(resourceId: Int) {

		val disposable = myApiService.callRelatedResource(hMap2(), resourceId)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.doOnSubscribe {
				loadingDialog?.dismiss()
				loadingDialog = MyDialogUty.showLoadingDialog(this)
			}
			.doFinally {
				loadingDialog?.dismiss()
			}
			.subscribe(
				{ responseData ->
					setDataRelated(responseData)
				},
				{
					var errorMsg = it.message
					if (it is HttpException) {
						if (it.response()?.code() == 422) {
							errorMsg = runCatching { JSONObject(it.response()?.errorBody()?.string()).getString("error") }.getOrDefault(errorMsg)
						}
					}

					MyDialogUty.showInfoDialog(
						this,
						null,
						"",
						"Error",
						errorMsg.toString(),
						getString(android.R.string.yes)
					)

				}
			)
		compositeDisposable.add(disposable)
	}

	/**
	 * Builds a new list and adapter for each response instead of updating the old ones. Tapping a
	 * row loads that resource into this same activity by replacing resourceId and running
	 * setupDetail again.
	 */
	private fun setDataRelated(responseData: RelatedResourceModel) {

		relatedResourceList = mutableListOf()
		relatedResourceAdapter = RelatedResourceAdapter(
			relatedResourceList,
			object : MyRecyclerViewRowClickListener {
				override fun onRowClicked(position: Int) {
					resourceId = relatedResourceList[position].id!!
					setupDetail()
				}
			}
		)

		rvRelated.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
		rvRelated.isNestedScrollingEnabled = false
		ViewCompat.setNestedScrollingEnabled(rvRelated, false)
		rvRelated.adapter = relatedResourceAdapter
		// A response whose data is null throws here; an empty list leaves the section heading
		// hidden.
		relatedResourceList.addAll(responseData.data!!)
		relatedResourceAdapter.notifyDataChanged()
		if (relatedResourceList.isNotEmpty()) {
			tvRelatedResource.visibility = View.VISIBLE
		}
	}

	/**
	 * Loads the report types and opens the report dialog; on failure nothing is shown apart from
	 * the loading dialog being dismissed.
	 */
	private fun callReportType() {

		val disposable = myApiService.callReportType(hMap2())
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.doOnSubscribe {
				loadingDialog?.dismiss()
				loadingDialog = MyDialogUty.showLoadingDialog(this)
			}
			.doFinally {
				loadingDialog?.dismiss()
			}
			.subscribe(
				{ responseData ->
					showReportDialog(responseData)
				},
				{
				}
			)
		compositeDisposable.add(disposable)
	}

	private fun showReportDialog(reportType: ArrayList<ReviewTypeModel>) {

		val dialog = AppCompatDialog(this, R.style.MyAppCompatDialog)
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
		dialog.setCancelable(true)
		dialog.setContentView(R.layout.dialog_report)

		val llReviewType = dialog.findViewById<LinearLayoutCompat>(R.id.llReportType)
		// Index 0 holds the "-Choose-" prompt, so spinner positions are one ahead of reportType
		// indices.
		val reportTypeList = mutableListOf<String>("-Choose-")
		reportType.forEach {
			reportTypeList.add(it.title.toString())
		}
		val reportTypeSpinner = MyDynamicUty.createSpinner(
			context = this,
			params = MyDynamicUty.llLayoutParamsMatchWarp(),
			list = reportTypeList,
			backgroundRes = R.drawable.my_spinner_background_rounded2,
			textColorRes = R.color.primary_text,
			paddingStartDimen = 0F,
			paddingEndDimen = resources.getDimension(R.dimen.myDefaultPadding16),
			radius = 0f
		)
		llReviewType?.addView(reportTypeSpinner)

		val etComment = dialog.findViewById<EditText>(R.id.etComment)

		val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
		btnCancel?.setSafeOnClickListener {
			dialog.dismiss()
		}

		val btnSave = dialog.findViewById<Button>(R.id.btnSave)
		btnSave?.setSafeOnClickListener {

			// Position 0 means no type was picked; the error mark and toast are shown and the
			// dialog stays open.
			if (reportTypeSpinner.selectedItemPosition == 0) {
				(reportTypeSpinner.selectedView as TextView).error = ""
				MyApp.showToast("The report type field is required.")
				return@setSafeOnClickListener
			}

			// A comment of only spaces counts as empty.
			if (etComment?.text.toString().isBlank()) {
				etComment?.error = "The comment field is required."
				return@setSafeOnClickListener
			}

			// The spinner position is shifted back by one, so position 3 selects reportType[2]; a
			// type with no id sends nothing, yet the dialog still closes.
			reportType[reportTypeSpinner.selectedItemPosition - 1].id?.let {
				callReport(resourceId, it, etComment?.text.toString())
			}

			dialog.dismiss()
		}

		dialog.show()
	}

	/**
	 * Sends the report as form fields with the comment passed through convertToUniFont. This call
	 * reads the JSON "message" for a 401 response, not "error" for a 422.
	 */
	private fun callReport(resourceId: Int, reportType: Int, comment: String) {
		val rMap = mutableMapOf<String, String>()
		rMap["resource_id"] = resourceId.toString()
		rMap["report_type"] = reportType.toString()
		rMap["comment"] = comment.convertToUniFont()

		val disposable =
			myApiService.callReport(hMap(), resourceId, rMap)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSubscribe {
					loadingDialog?.dismiss()
					loadingDialog = MyDialogUty.showLoadingDialog(this)
				}
				.doFinally {
					loadingDialog?.dismiss()
				}
				.subscribe(
					{ responseData ->
						MyApp.showToast("Report sent successfully.")
					},
					{
						var errorMsg = it.message
						if (it is HttpException) {
							if (it.response()?.code() == 401) {
								errorMsg = runCatching { JSONObject(it.response()?.errorBody()?.string()).getString("message") }.getOrDefault(errorMsg)
							}
						}

						MyDialogUty.showInfoDialog(
							this,
							null,
							"",
							"Error",
							errorMsg.toString(),
							getString(android.R.string.yes)
						)

					}
				)
		compositeDisposable.add(disposable)
	}

	/**
	 * The title is blanked, and the up arrow calls onBackPressed.
	 */
	private fun setupToolbar() {
		setSupportActionBar(toolbar)
		supportActionBar?.apply {
			title = ""
			setDisplayHomeAsUpEnabled(true)
		}
		toolbar.setNavigationOnClickListener { onBackPressed() }
	}

	private fun setupMeuLogic() {
		// The MeModel stored in Hawk under this key is read, with an empty MeModel when none is
		// stored, so its id is null and the comparison below falls back to 0.
		val meModel: MeModel = Hawk.get("LJKW4nDrCnkfjQKD", MeModel())

		// Menu options are only offered when opened from the dashboard and the user is not a
		// guest. Editable resources get edit, delete, related and clone; owners, admins and
		// managers get clone only. The flags start off for each resource, as a related one may
		// be opened in place of an editable one.
		showEditMenu = false
		showRelatedMenu = false
		showCloneMenu = false
		if (fromDashBoard) {
			if (!isGuest) {
				if (resourceDetailModel?.data?.isEditable == 1) {
					showEditMenu = true
					showRelatedMenu = true
					showCloneMenu = true
				} else if (resourceDetailModel?.data?.userId == (meModel.data?.id ?: 0)) {
					showCloneMenu = true
				} else if (meModel.data?.type.toString().lowercase() == "admin") {
					showCloneMenu = true
				} else if (meModel.data?.type.toString().lowercase() == "manager") {
					showCloneMenu = true
				}
			}
			Log.e("asdf", "setupMeuLogic: ")
		}

		// Invalidating here as well as in setDataDetail keeps the menu in step whichever caller
		// changes the flags.
		invalidateOptionsMenu()
	}

	// Headers for the review and report calls, whose form fields set their own content type.
	private fun hMap(): HashMap<String, String> {
		val map = HashMap<String, String>()
		map.putAll(acceptH)
		if (!isGuest) map.putAll(authorizationH)
		map.putAll(xAppLocaleH)
		return map
	}

	/**
	 * Adds contentTypeH on top of hMap's headers; most calls use this set.
	 */
	private fun hMap2(): HashMap<String, String> {
		val map = hMap()
		map.putAll(contentTypeH)
		return map
	}

	/**
	 * Clearing the composite cancels pending requests, so no callback touches views of a destroyed
	 * activity.
	 */
	override fun onDestroy() {
		super.onDestroy()
		compositeDisposable.clear()
	}
}
