/*
 * Builds the home screen by loading a slide banner, a row of featured resources, a row of news and
 * announcements, and a row of latest resources, each from the API service. onViewCreated wires the
 * "more" links and the banner before callData runs one chained request: slides, then features,
 * then the first news page. Only after that chain succeeds does callLatestResources start its own
 * request. The two paged rows each keep a page counter and a loading flag, and they append a
 * placeholder row while pages after the first load. All subscriptions go into compositeDisposable,
 * which onDestroyView clears, and the host activity must implement
 * MyOnFragmentInteractionListener.
 */
package comm.comquas.elibrary.frag

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.freegeek.android.materialbanner.MaterialBanner
import com.freegeek.android.materialbanner.view.indicator.CirclePageIndicator

import comm.comquas.abcpay.uty.MyDialogUty.showInfoDialog
import comm.comquas.docagov.uty.itf.MyAdapterOnLoadMoreListener
import comm.comquas.docagov.uty.itf.MyRecyclerViewRowClickListener
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.DetailActivity
import comm.comquas.elibrary.act.MainActivity
import comm.comquas.elibrary.act.MyBaseActivity.Companion.authorizationH
import comm.comquas.elibrary.act.MyBaseActivity.Companion.contentTypeH
import comm.comquas.elibrary.act.MyBaseActivity.Companion.isGuest
import comm.comquas.elibrary.act.MyBaseActivity.Companion.xAppLocaleH
import comm.comquas.elibrary.act.NewAndAnnouncementDetail
import comm.comquas.elibrary.adpt.FeatureResourceAdapter
import comm.comquas.elibrary.adpt.LatestResourceAdapterNew
import comm.comquas.elibrary.adpt.NewsAndAnnouncementAdapter
import comm.comquas.elibrary.call.ApiService
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.model.SlideListModel
import comm.comquas.elibrary.model.home.FeatureResourceModel
import comm.comquas.elibrary.model.home.LatestResourceModel
import comm.comquas.elibrary.model.home.NewsAndAnnouncementModel
import comm.comquas.elibrary.uty.frag.MyOnFragmentInteractionListener
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener
import comm.comquas.elibrary.uty.ui.mybanner.DepthPageTransformer
import comm.comquas.elibrary.uty.ui.mybanner.MySimpleBannerData
import comm.comquas.elibrary.uty.ui.mybanner.MySimpleHolderCreator

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.LinkedHashMap

import org.json.JSONObject

import retrofit2.HttpException

/**
 * Bundle keys that newInstance writes and onCreate reads back into param1 and param2.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class HomeFragment : Fragment() {

    /**
     * Filled from the arguments in onCreate; they stay null when the fragment was built without
     * newInstance.
     */
    private var param1: String? = null
    private var param2: String? = null

    /**
     * Set in onAttach and cleared in onDetach; fragmentInteractionMessage does nothing while it is
     * null.
     */
    private var listener: MyOnFragmentInteractionListener? = null
    private var loadingDialog: AppCompatDialog? = null

    /**
     * Set to the host in onAttach and never cleared here. It serves as the Context for Retrofit,
     * layout managers, the banner indicator and dialogs.
     */
    private var mContext: Context? = null

    /**
     * Both are created in onCreateView, so every request method here depends on the view having
     * been built first.
     */
    private lateinit var myApiService: ApiService
    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * Each list is replaced by a new one whenever its row is set up, and the new adapter receives
     * that same instance. Later addAll and removeAt calls on the field are therefore what the
     * adapter shows, and the click listeners read the field at click time.
     */
    private lateinit var featureResourceList: MutableList<FeatureResourceModel.Data>
    private lateinit var latestResourceList: MutableList<LatestResourceModel.Data>
    private lateinit var latestResourcesAdapter: LatestResourceAdapterNew
    private lateinit var featureResourceAdapter: FeatureResourceAdapter
    private lateinit var newAndAnnouncementList: MutableList<NewsAndAnnouncementModel.Data>
    private lateinit var newsAndAnnouncementAdapter: NewsAndAnnouncementAdapter
    /**
     * Assigned by initBanner; setDataBanner reaches them through ?. and passes the indicator to
     * the banner.
     */
    private var myMaterialBanner: MaterialBanner<MySimpleBannerData>? = null
    private var circlePageIndicator: CirclePageIndicator? = null

    /**
     * Kept across views of this fragment. setDataBanner empties it first, so the banner shows each
     * slide once.
     */
    private val mySimpleBannerDataList: MutableList<MySimpleBannerData> = mutableListOf()
    /**
     * Page of latest resources being requested. callLatestResources resets it to 1, the load-more
     * listener raises it, and a failed page lowers it again.
     */
    private var page = 1
    /**
     * Page of news and announcements. The scroll listener raises it, a failure lowers it, and each
     * successful response overwrites it with meta.currentPage.
     */
    private var pageAnnouncement = 1
    /**
     * True from subscription until doFinally of a latest-resources request.
     */
    private var isLoading = false
    /**
     * True while an announcement page request runs; the scroll listener checks it so that a second
     * page request is not started.
     */
    private var isLoadingAnnouncement = false

    /**
     * Only copies the two optional arguments; all loading happens once the view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    /**
     * Runs after onAttach, so mContext is already set when it is passed to ProvideRetrofit.create.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState)

        // A new container is made for each view; onDestroyView clears it when that view goes away.
        compositeDisposable = CompositeDisposable()
        myApiService = ProvideRetrofit.create(mContext!!)

        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * setupClickAll must run before callData, because its initBanner call sets the banner and
     * indicator that setDataBanner uses. Otherwise the banner calls would be skipped through ?..
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reports the class's simple name to the host through the interaction listener.
        fragmentInteractionMessage(javaClass.simpleName)

        setupClickAll()
        callData()
    }

    /**
     * Builds two header maps and runs the slide, feature and first-news requests in sequence. Each
     * stage fills its view on the main thread before the next request is made.
     */
    private fun callData() {
        // Headers for the slide list: authorization only for signed-in users, plus locale, but no
        // content type. LinkedHashMap keeps insertion order, and a later putAll replaces any key
        // already present.
        val hAuth: MutableMap<String, String> = LinkedHashMap()

        if (!isGuest()) {
            hAuth.putAll(authorizationH)
        }

        hAuth.putAll(xAppLocaleH)

        // Headers for the feature and news requests: content type, authorization when not a guest,
        // then locale.
        val h: MutableMap<String, String> = LinkedHashMap()
        h.putAll(contentTypeH)

        if (!isGuest()) {
            h.putAll(authorizationH)
        }

        h.putAll(xAppLocaleH)

        // If any stage fails, the later flatMaps never run and the error consumer shows a dialog.
        // For example, a failed slide request leaves features, news and latest resources unloaded.
        compositeDisposable.add(myApiService.callSlideList(hAuth)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { responseData ->
                setDataBanner(responseData)

                // observeOn the main thread lets the next flatMap touch views while the request
                // itself runs on io.
                myApiService.callFeatureResource(h)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

            }
            .flatMap { responseData ->
                setDataFeature(responseData)
                // The section headings appear only after feature data has been placed in the list.
                requireView().findViewById<TextView>(R.id.tvFeatureResource).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvFeatureResourceMore).visibility = View.VISIBLE

                // The first news page is requested here directly rather than through
                // callNewsAndAnnouncement. It therefore gets no placeholder row, and
                // setDataNewsAndAnnouncement sets the counter to 1 itself.
                val map: MutableMap<String, String> = mutableMapOf()
                map["sort"] = "created_at"
                map["direction"] = "desc"
                map["page"] = "1"

                myApiService.callNewsAndAnnouncement(h,map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

            }
            .doOnSubscribe {
                // Runs when the chain is subscribed, on the calling main thread, so the progress
                // bar covers all three requests.
                requireView().findViewById<ProgressBar>(R.id.pbProgressBar).visibility = View.VISIBLE
            }

            .doAfterTerminate {
                // Both this and doFinally hide the bar; doFinally also runs when the subscription
                // is disposed rather than completed.
                requireView().findViewById<ProgressBar>(R.id.pbProgressBar).visibility = View.GONE
            }
            .doFinally {
                requireView().findViewById<ProgressBar>(R.id.pbProgressBar).visibility = View.GONE
            }
            .subscribe(
                { responseData ->
                    requireView().findViewById<View>(R.id.footerDonate).visibility = View.VISIBLE
                    // Latest resources load only after this whole chain succeeds, as a separate
                    // subscription with its own paging.
                    setDataNewsAndAnnouncement(responseData)
                    requireView().findViewById<TextView>(R.id.tvLatestNewAnnouncement).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvLatestNewAnnouncementMore).visibility = View.VISIBLE
                    callLatestResources()
                },
                { err ->
                    var errorMsg: String? = err.message

                    // Any other error, HTTP or not, keeps err.message as the text shown.
                    if (err is HttpException) {
                        // A 422 response is expected to have a JSON body with an "error" string.
                        // That string replaces the exception message. If the body is missing or
                        // has no such key, the exception message stays.
                        if (err.response()?.code() == 422) {
                            val errorBody = err.response()?.errorBody()
                            errorMsg =
                                runCatching { JSONObject(errorBody?.string()).getString("error") }.getOrDefault(errorMsg)
                        }
                    }

                    // A dialog needs a context, so nothing is shown when none is held.
                    if (mContext == null) return@subscribe
                    // Shows title "Error" and the message with the platform's "yes" string as the
                    // button. A null message appears as the text "null" because of toString on a
                    // null String?.
                    showInfoDialog(
                        mContext!!,
                        null,
                        "",
                        "Error",
                        "${errorMsg.toString()}",
                        getString(android.R.string.yes)
                    )
                }
            )
        )
    }

    /**
     * Each "more" link acts only when the host is MainActivity. The featured and latest links both
     * open addFeatureResourceMoreFragment and differ only by the title string passed.
     */
    private fun setupClickAll() {
        val tvFeatureResourceMore = requireView().findViewById<TextView>(R.id.tvFeatureResourceMore)
        tvFeatureResourceMore.setSafeOnClickListener {
            if (mContext is MainActivity) {
                (mContext as MainActivity).addFeatureResourceMoreFragment("Featured Resources More")
            }
        }
        val tvLatestNewAnnouncementMore = requireView().findViewById<TextView>(R.id.tvLatestNewAnnouncementMore)
        tvLatestNewAnnouncementMore.setSafeOnClickListener {
            if (mContext is MainActivity) {
                (mContext as MainActivity).addNewsAndAnnouncementMoreFragment("")
            }
        }
        val tvLatestResourceMore = requireView().findViewById<TextView>(R.id.tvLatestResourceMore)
        tvLatestResourceMore.setSafeOnClickListener {
            if (mContext is MainActivity) {
                (mContext as MainActivity).addFeatureResourceMoreFragment("Latest Resources More")
            }
        }

        // Banner setup happens here, so it is done before callData can deliver slides.
        initBanner()
    }

    /**
     * Styles the page indicator with white stroke and fill, a radius of 3 converted by dip2Pix,
     * and a spacing of 20. The indicator is attached to the banner later, in setDataBanner.
     */
    private fun initBanner() {
        circlePageIndicator = CirclePageIndicator(mContext)
        circlePageIndicator!!.strokeColor = Color.WHITE
        circlePageIndicator!!.fillColor = Color.WHITE
        circlePageIndicator!!.radius = MaterialBanner.dip2Pix(mContext, 3f).toFloat()
        circlePageIndicator!!.between = 20f

        myMaterialBanner = requireView().findViewById<MaterialBanner<MySimpleBannerData>>(R.id.materialBanner)
    }

    /**
     * Rebuilds the slide list from the response. Each entry keeps id as a string, title,
     * description and mediumImage.
     */
    private fun setDataBanner(slideListModel: SlideListModel) {
        mySimpleBannerDataList.clear()
        // A null data list leaves the banner with no pages. A null entry still adds an item, and
        // its description becomes the text "null", because toString on a null value returns
        // "null".
        slideListModel.data?.forEach {
            mySimpleBannerDataList.add(
                MySimpleBannerData(
                    it?.id?.toString(),
                    it?.title,
                    it?.description.toString(),
                    it?.mediumImage
                )
            )
        }

        // Pages and indicator are set together, then the depth transformer, then automatic turning
        // with 5000 as the interval argument.
        myMaterialBanner?.setPages(MySimpleHolderCreator(), mySimpleBannerDataList)?.setIndicator(circlePageIndicator)
        myMaterialBanner?.setTransformer(DepthPageTransformer())
        myMaterialBanner?.startTurning(5000)
    }

    private fun setupBanner(slideListModel: SlideListModel) {
        circlePageIndicator = CirclePageIndicator(mContext)
        circlePageIndicator!!.strokeColor = Color.WHITE
        circlePageIndicator!!.fillColor = Color.WHITE
        circlePageIndicator!!.radius = MaterialBanner.dip2Pix(mContext, 3f).toFloat()
        circlePageIndicator!!.between = 20f

        slideListModel.data?.forEach {
            mySimpleBannerDataList.add(
                MySimpleBannerData(
                    it?.id?.toString(),
                    it?.title,
                    it?.description.toString(),
                    it?.mediumImage
                )
            )
        }

        myMaterialBanner = requireView().findViewById<MaterialBanner<MySimpleBannerData>>(R.id.materialBanner)
        myMaterialBanner
            ?.setPages(MySimpleHolderCreator(), mySimpleBannerDataList)
            ?.setIndicator(circlePageIndicator)
        myMaterialBanner?.setTransformer(DepthPageTransformer())
        myMaterialBanner?.startTurning(5000)

        myMaterialBanner?.setOnItemClickListener { }
    }

    /**
     * Builds the horizontal featured row from one response. A null data list throws inside the
     * flatMap, which ends the chain in the error dialog.
     */
    private fun setDataFeature(responseData: FeatureResourceModel) {
        featureResourceList = mutableListOf()

        // The row position indexes featureResourceList, and that item's id is sent to
        // DetailActivity as the "id" extra.
        val listener = object : MyRecyclerViewRowClickListener {
            override fun onRowClicked(position: Int) {
                 startActivity(Intent(activity, DetailActivity::class.java).putExtra("id", featureResourceList[position].id))
            }
        }

        featureResourceAdapter = FeatureResourceAdapter(featureResourceList, listener)


        // Nested scrolling is turned off both through the property and through ViewCompat on the
        // same RecyclerView.
        requireView().findViewById<RecyclerView>(R.id.rvFeature).apply {
            layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
            isNestedScrollingEnabled = false
            ViewCompat.setNestedScrollingEnabled(requireView().findViewById(R.id.rvFeature), false)

            adapter = featureResourceAdapter
        }
        // Items are added after the adapter is attached, then the adapter's own notifyDataChanged
        // redraws the row.
        featureResourceList.addAll(responseData.data!!)
        featureResourceAdapter.notifyDataChanged()
    }

    /**
     * Builds the horizontal news row from the first page and adds the scroll listener that fetches
     * further pages.
     */
    private fun setDataNewsAndAnnouncement(responseData: NewsAndAnnouncementModel) {
        // The list starts again from page 1, also when the view is made again.
        pageAnnouncement = 1
        newAndAnnouncementList = mutableListOf()

        val listener = object : MyRecyclerViewRowClickListener {
            override fun onRowClicked(position: Int) {
                // The detail screen receives "fromHome" true and the item's id, taken from the
                // current list at click time.
                startActivity(Intent(mContext, NewAndAnnouncementDetail::class.java).putExtra("fromHome", true).putExtra("id", newAndAnnouncementList[position].id))
            }
        }

        newsAndAnnouncementAdapter = NewsAndAnnouncementAdapter(newAndAnnouncementList, listener)


        // Fixed size tells RecyclerView that adapter changes do not alter the view's own size.
        requireView().findViewById<RecyclerView>(R.id.rvAnnouncement).apply {
            setHasFixedSize(true)
        }

        requireView().findViewById<RecyclerView>(R.id.rvAnnouncement).apply {
            layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
            isNestedScrollingEnabled = false
            ViewCompat.setNestedScrollingEnabled(requireView().findViewById(R.id.rvAnnouncement), false)

            adapter = newsAndAnnouncementAdapter
        }
        // A null data list throws here, inside the chain's subscribe consumer.
        newAndAnnouncementList.addAll(responseData.data!!)
        newsAndAnnouncementAdapter.notifyDataChanged()

        // Loads the next page once scrolling stops at the end of the list
        requireView().findViewById<RecyclerView>(R.id.rvAnnouncement).addOnScrollListener(object : RecyclerView.OnScrollListener() {

            // Only one listener is added per view, because callData calls this method once per
            // view.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Loads more only when the list is idle and cannot scroll further to the end of
                // the row, the adapter still reports more data, and no announcement request is
                // in flight.
                if (!recyclerView.canScrollHorizontally(1) && newState == RecyclerView.SCROLL_STATE_IDLE
                    && newsAndAnnouncementAdapter.isMoreDataAvailable()
                    and !isLoadingAnnouncement
                ) {
                    // Raising the counter first lets callNewsAndAnnouncement see a value of 2 or
                    // more and add its placeholder row, so page 1 becomes a request for page 2.
                    pageAnnouncement++
                    callNewsAndAnnouncement()
                }
            }

        })
    }

    /**
     * Resets paging to page 1, builds a new list and adapter with a load-more hook, attaches them
     * to the row, and requests the first page.
     */
    private fun callLatestResources() {
        page = 1
        latestResourceList = mutableListOf()
        val listener = object : MyRecyclerViewRowClickListener {
            override fun onRowClicked(position: Int) {
                // The clicked position indexes latestResourceList, so it must match what the
                // adapter shows.
                startActivity(Intent(activity, DetailActivity::class.java).putExtra("id", latestResourceList[position].id))
            }
        }

        latestResourcesAdapter = LatestResourceAdapterNew(latestResourceList, listener)
        latestResourcesAdapter.setLoadMoreListener(object : MyAdapterOnLoadMoreListener {
            // Posting to the RecyclerView runs the page bump and request after the current
            // main-thread work. callLatestResourcesMore calls notifyItemInserted, which
            // RecyclerView does not allow during a layout pass.
            override fun onLoadMore() {
                requireView().findViewById<RecyclerView>(R.id.recyclerView).post {
                    page++
                    callLatestResourcesMore()
                }
            }
        })

        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
            isNestedScrollingEnabled = false
            ViewCompat.setNestedScrollingEnabled(requireView().findViewById(R.id.recyclerView), false)
            adapter = latestResourcesAdapter
        }

        // Called with page 1, so no placeholder is added and the progress bar shows.
        callLatestResourcesMore()
    }

    /**
     * Requests the current page of latest resources and merges it into the row.
     */
    private fun callLatestResourcesMore() {
        // From page 2 on, an item with every field null except the last one, set true, is appended
        // as the loading row. Both result paths then remove the last element, relying on it still
        // being this placeholder.
        if (page >= 2) {
            latestResourceList.add(
                LatestResourceModel.Data(
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    true
                )
            )
            latestResourcesAdapter.notifyItemInserted(latestResourceList.size - 1)
        }


        val h: MutableMap<String, String> = LinkedHashMap()
        h.putAll(contentTypeH)

        if (!isGuest()) {
            h.putAll(authorizationH)
        }

        h.putAll(xAppLocaleH)


        // The page number goes to the service as its own argument alongside the headers.
        compositeDisposable.add(myApiService.callLatestResource(h, page)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Only the first page shows the full-screen progress bar; later pages show the
                // placeholder row instead.
                if (page == 1) requireView().findViewById<ProgressBar>(R.id.pbProgressBar).visibility = View.VISIBLE
                isLoading = true
            }
            .doAfterTerminate {
                if (page == 1) requireView().findViewById<ProgressBar>(R.id.pbProgressBar).visibility = View.GONE
            }
            .doFinally {
                isLoading = false
                if (page == 1) requireView().findViewById<ProgressBar>(R.id.pbProgressBar).visibility = View.GONE
            }
            .subscribe(
                { responseData ->
                    requireView().findViewById<TextView>(R.id.tvLatestResource).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvLatestResourceMore).visibility = View.VISIBLE

                    // Page 1 simply fills the list. Later pages first drop the placeholder, then
                    // either append the new items or, on an empty page, turn off more data. For
                    // example, if page 4 returns 0 items, the placeholder goes and load-more
                    // stops.
                    if (page == 1) {
                        latestResourceList.addAll(responseData.data!!)
                        latestResourcesAdapter.notifyDataChanged()
                    } else {
                        // The last element is the placeholder added before the request, since all
                        // list changes run on the main thread.
                        latestResourceList.removeAt(latestResourceList.size - 1)

                        if ((responseData.data?.size ?: 0) == 0) {
                            latestResourcesAdapter.isMoreDataAvailable = false
                        } else {
                            latestResourceList.addAll(responseData.data!!)
                        }
                        latestResourcesAdapter.notifyDataChanged()
                    }

                },
                { err ->
                    if (page >= 2) {
                        // Removes the loading row and steps back. notifyItemRemoved, unlike
                        // notifyDataChanged, rebinds no last row, which would ask again at once.
                        latestResourceList.removeAt(latestResourceList.size - 1)
                        // After removal, size equals the placeholder's old index. For example, 21
                        // items including the placeholder become 20, and index 20 is reported
                        // removed.
                        latestResourcesAdapter.notifyItemRemoved(latestResourceList.size)
                        // Page 3 failing sets the counter back to 2, so the next load-more asks
                        // for 3 again.
                        page -= 1
                    }

                    // Same 422 handling as callData: a JSON "error" string replaces the exception
                    // message when it can be read.
                    var errorMsg: String? = err.message

                    if (err is HttpException) {
                        if (err.response()?.code() == 422) {
                            val errorBody = err.response()?.errorBody()
                            errorMsg =
                                runCatching { JSONObject(errorBody?.string()).getString("error") }.getOrDefault(errorMsg)
                        }
                    }


                    if (mContext == null) return@subscribe
                    showInfoDialog(
                        mContext!!,
                        null,
                        "",
                        "Error",
                        "${errorMsg.toString()}",
                        getString(android.R.string.yes)
                    )
                }
            )
        )
    }

    /**
     * Requests the current announcement page. For pages after the first, it adds a placeholder row
     * that the result handlers remove again.
     */
    private fun callNewsAndAnnouncement() {
        if (pageAnnouncement >= 2) {
            newAndAnnouncementList.add(
                NewsAndAnnouncementModel.Data(
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    true
                )
            )
            newsAndAnnouncementAdapter.notifyItemInserted(newAndAnnouncementList.size - 1)
        }

        val h: MutableMap<String, String> = LinkedHashMap()
        h.putAll(contentTypeH)

        if (!isGuest()) {
            h.putAll(authorizationH)
        }

        h.putAll(xAppLocaleH)

        // Sort and direction are fixed; only the page value changes between calls.
        val map: MutableMap<String, String> = mutableMapOf()
        map["sort"] = "created_at"
        map["direction"] = "desc"
        map["page"] = "$pageAnnouncement"

        compositeDisposable.add(myApiService.callNewsAndAnnouncement(h, map)
            .subscribeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

            .doOnSubscribe {
                // The progress bar is tied to page 1, as with latest resources.
                if (pageAnnouncement == 1) requireView().findViewById<ProgressBar>(R.id.pbProgressBar).visibility = View.VISIBLE
                isLoadingAnnouncement = true
            }
            .doAfterTerminate {
                if (pageAnnouncement == 1) requireView().findViewById<ProgressBar>(R.id.pbProgressBar).visibility = View.GONE
            }
            .doFinally {
                if (pageAnnouncement == 1) requireView().findViewById<ProgressBar>(R.id.pbProgressBar).visibility = View.GONE
                isLoadingAnnouncement = false
            }
            .subscribe(
                { responseData ->
                    if (responseData.meta?.currentPage == null) return@subscribe

                    // The server's current page replaces the local counter. For example, a request
                    // for 3 answered as page 3 keeps 3.
                    pageAnnouncement = responseData.meta.currentPage!!

                    // This branch is reached only when the server reports page 1. It fills the
                    // list and tells the user when that first page is empty.
                    if (pageAnnouncement == 1) {
                        newAndAnnouncementList.addAll(responseData.data!!)
                        newsAndAnnouncementAdapter.notifyDataChanged()

                        if (responseData.data!!.isEmpty()) {
                            if (mContext == null) return@subscribe
                            showInfoDialog(
                                mContext!!,
                                null,
                                "",
                                "No Resource Found",
                                "No resource found. Please Try again.",
                                getString(android.R.string.yes)
                            )
                        }

                    } else {
                        // Removes the placeholder added before the request; the check avoids
                        // removeAt(-1) on an empty list.
                        if (!newAndAnnouncementList.isEmpty()) newAndAnnouncementList.removeAt(newAndAnnouncementList.size - 1)

                        if ((responseData.data?.size ?: 0) == 0) {
                            // An empty later page stops the scroll listener from asking for more.
                            newsAndAnnouncementAdapter.setMoreDataAvailable(false)
                        } else {
                            newAndAnnouncementList.addAll(responseData.data!!)
                        }
                        newsAndAnnouncementAdapter.notifyDataChanged()
                    }


                   },
                { err ->
                    if (pageAnnouncement >= 2) {
                        // Drops the loading row and steps back, so the next swipe to the end asks
                        // for the failed page again.
                        newAndAnnouncementList.removeAt(newAndAnnouncementList.size - 1)
                        // The whole row is refreshed after the placeholder is removed.
                        newsAndAnnouncementAdapter.notifyDataChanged()
                        pageAnnouncement -= 1
                    }
                    // Unlike the other two handlers, this one does not read the 422 body, so the
                    // dialog always shows the exception message.
                    val errorMsg: String? = err.message

                    if (err is HttpException) {
                        err.response()?.code()
                    }


                    if (mContext == null) return@subscribe
                    showInfoDialog(
                        mContext!!,
                        null,
                        "",
                        "Error",
                        "${errorMsg.toString()}",
                        getString(android.R.string.yes)
                    )
                }
            )
        )
    }

    /**
     * Passes the message to the host, if one is attached.
     */
    private fun fragmentInteractionMessage(message: String) {
        listener?.onFragmentInteraction(message)
    }

    /**
     * The host must implement MyOnFragmentInteractionListener, otherwise attaching throws. This is
     * also the only place where mContext is set.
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

    /**
     * Only the listener is dropped; mContext keeps pointing at the former host.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Stops banner paging and cancels every pending request, so no callback calls requireView
     * after the view is gone. clear leaves the container usable, though onCreateView makes a new
     * one anyway.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        myMaterialBanner?.stopTurning()
        compositeDisposable.clear()
    }

    companion object {

        /**
         * Stores both strings under the ARG keys, so they survive fragment re-creation and are
         * read back in onCreate.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            HomeFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
