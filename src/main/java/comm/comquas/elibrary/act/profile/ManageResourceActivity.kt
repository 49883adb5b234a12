/*
 * Shows a paged list of managed resources with an approval-status filter and per-row approval
 * actions. onCreate sets up the toolbar and click handlers, then setupRecycler starts the listing
 * over at page 1 and callSearch fetches each page, and reaching the bottom of the nested scroll
 * view asks for the next one. The status picked in a dialog is kept in selectedApprovalStatus,
 * shown as a closable chip by filterDisplay, and sent with every page request. Row actions go out
 * through MyDialogUty's approval dialog and come back in myDialogCallback, and a successful action
 * or a detail screen returning RESULT_OK reloads the list. Network calls collect in
 * compositeDisposable, which onDestroy clears.
 */
package comm.comquas.elibrary.act.profile

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner

import androidx.appcompat.app.AppCompatDialog
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.orhanobut.hawk.Hawk

import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.docagov.uty.itf.MyRecyclerViewRowClickListener2
import comm.comquas.dynamicui.MyDynamicUty
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.MyBaseActivity
import comm.comquas.elibrary.adpt.ManageResourceAdapter
import comm.comquas.elibrary.call.ApiService
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.model.LoginModel
import comm.comquas.elibrary.model.ManageResourceListModel
import comm.comquas.elibrary.model.home.MeModel
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_manage_resource.*

import org.json.JSONObject

import retrofit2.HttpException

/**
 * Implements MyDialogCallback2<String> so the approval action dialog opened from a row reports the
 * user's choice back through myDialogCallback.
 */
class ManageResourceActivity : MyBaseActivity(), MyDialogUty.MyDialogCallback2<String> {
    /**
     * Created lazily on first use, which is the first callSearch that setupRecycler makes during
     * onCreate.
     */
    private val myApiService: ApiService by lazy { ProvideRetrofit.create(this) }
    /**
     * Must be assigned in onCreate before setupClickView runs, because setupRecycler there already
     * adds the first page request to it.
     */
    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * The page last requested: setupRecycler resets it to 1, the scroll listener increments it, a
     * response overwrites it with meta.currentPage, and a failed later page steps it back by one.
     */
    var page = 1
    /**
     * Set true when a page request subscribes and false in doFinally; while true the scroll
     * listener asks for no further page.
     */
    private var isLoading = false
    /**
     * Holds only the latest page request, so setupRecycler can dispose it before a response lands
     * in a list that has just been replaced.
     */
    private var searchCall: Disposable? = null

    /**
     * The loading dialog of a running approval action; any earlier one is dismissed before a new
     * one is stored here.
     */
    private var loadingDialog: AppCompatDialog? = null

    /**
     * Filled from Hawk in setupClickView, falling back to a fresh LoginModel when nothing is
     * stored under that key.
     */
    private lateinit var loginModel: LoginModel

    /**
     * Shared with the adapter: callSearch appends each page here, plus a trailing placeholder row
     * with IsLoading = true while a later page loads.
     */
    private lateinit var manageResourceList: MutableList<ManageResourceListModel.Data>
    private lateinit var manageResourceAdapter: ManageResourceAdapter

    // for FAB
    internal var isFABOpen = false
    /**
     * Full turns: showFABMenu rotates the main button by +360 and closeFABMenu by -360, and their
     * end listeners snap the rotation to exactly these values.
     */
    val rotateIconPlus = 360f
    val rotateIconMinus = -360f

    // for filterDetailDialog
    private var llResourceFormatFilter: LinearLayout? = null
    private var llSubjectFilter: LinearLayout? = null
    private var spinnerResourceFormat: Spinner? = null

    /**
     * Status code to label; insertion order fixes the spinner order after its prompt at position
     * 0, so position 1 is "0" Pending, 2 is "1" Approved and 3 is "2" Rejected.
     */
    private val approvalStatusFlag: LinkedHashMap<String, String> =
            linkedMapOf(
                    "0" to "Pending"
                    , "1" to "Approved"
                    , "2" to "Rejected"
            )

    // for filterDetailDialog
    private var selectedApprovalStatus: Int? = null
    /**
     * A spinner position, not a status code: picking Approved stores 2 while
     * selectedApprovalStatus holds 1. Saved when the dialog closes, restored on reopening, cleared
     * when the chip is closed.
     */
    private var selectedApprovalStatusHistory: Int? = null


    /**
     * Code-to-label entries that filterDisplay turns into chips; the dialog's OK button and a
     * chip's close icon remove the current status's entry.
     */
    private var selectedFilter: LinkedHashMap<String, String> = linkedMapOf()


    /**
     * Order matters: the layout must be set before any synthetic view is touched, and
     * compositeDisposable must exist before setupClickView starts the first request.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_manage_resource)

        compositeDisposable = CompositeDisposable()

        setupToolbar()
        setupClickView()
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title =
                this.resources.getString(R.string.profile_manage_resource_button_text)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The toolbar's up arrow behaves like the system back button.
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * Called once from onCreate: wires the floating buttons, then builds the list and the filter
     * bar with no filter selected yet.
     */
    private fun setupClickView() {
        //get login model
        loginModel = LoginModel()
        loginModel = Hawk.get("SVYt2wf3y9ETg6FN", loginModel)

        // The main button opens the approval-status dialog itself rather than the sub-menu.
        fab.setSafeOnClickListener {
            createApprovalStatusDialog()
        }
        // The three sub-buttons start hidden; fab1 and fab2 only close the menu, while fab3 closes
        // it and then opens the same status dialog.
        fab1.hide()
        fab2.hide()
        fab3.hide()
        fab1.setSafeOnClickListener {
            closeFABMenu()
        }
        fab2.setSafeOnClickListener {
            closeFABMenu()
        }
        fab3.setSafeOnClickListener {
            closeFABMenu()
            createApprovalStatusDialog()
        }

        // Tapping the dimmed background behind the menu closes it.
        fabBGLayout.setSafeOnClickListener { closeFABMenu() }

        setupRecycler()
        filterDisplay()
    }

    /**
     * Rebuilds the filter bar from scratch each call: empties llFilter, records the current
     * status, and when any filter exists adds a "Filter:" title and then a chip group with one
     * closable chip per entry. With no filter the bar is simply left empty.
     */
    private fun filterDisplay() {
        llFilter.removeAllViews()//需要先清空才能显示

        // For example, selectedApprovalStatus = 1 stores "1" to "Approved", which becomes a chip
        // labelled Approved.
        if (selectedApprovalStatus != null) {
            selectedFilter.put(
                    selectedApprovalStatus.toString(),
                    approvalStatusFlag.getValue(selectedApprovalStatus.toString())
            )//取得values
        }

        val mContext: Context = this@ManageResourceActivity
        val chipGroup: ChipGroup? = MyDynamicUty.filterChipGroup(
                context = mContext,
                params = MyDynamicUty.llLayoutParamsMatchWarp(),
                marginTop = resources.getDimension(R.dimen.linearTBMargin16),
                marginRight = resources.getDimension(R.dimen.linearTBMargin16),
                marginBottom = 0f
        )

        if (selectedFilter.size != 0) {//如果有过滤条件

            llFilter.visibility = LinearLayout.VISIBLE

            for ((k, v) in selectedFilter) {
                val chip = LayoutInflater.from(mContext)
                        .inflate(R.layout.my_chip_entry, null) as Chip

                chip.text = v
                chip.isCheckedIconVisible = false
                chipGroup?.addView(chip)

                // The lambda's v is the clicked chip and shadows the label v of the loop. Closing
                // a chip hides the bar once the group is empty, clears the status and its saved
                // spinner position, and reloads the list without a filter.
                chip.setOnCloseIconClickListener { v ->
                    chipGroup?.removeView(v)

                    if (chipGroup?.childCount == 0) {//没任何过滤条件，隐藏过滤条件一堆那栏
                        llFilter.visibility = LinearLayout.GONE
                    } else {//还有过滤条件
                        llFilter.visibility = LinearLayout.VISIBLE
                    }

                    // refresh recyclerview
                    selectedApprovalStatusHistory = null
                    // The key is built from the current status, so the entry has to be removed
                    // before the status is nulled.
                    selectedFilter.remove(selectedApprovalStatus.toString())
                    selectedApprovalStatus = null
                    setupRecycler()
                }
            }

            // Added before the chip group so the title sits first in llFilter.
            addFilterText()

            if (chipGroup?.childCount != 0) {
                //还有过滤条件时显示chipGroup
                val mRelativeL = MyDynamicUty.createRelativeLinearDefaultPadding(
                        context = mContext,
                        left = resources.getDimension(R.dimen.myDefaultPadding16),
                        right = resources.getDimension(R.dimen.myDefaultPadding16)
                )

                mRelativeL?.addView(chipGroup)
                llFilter.addView(mRelativeL)
            }
        }
    }

    /**
     * The two-argument setTextAppearance is used below API 23 (M); from M on the one-argument form
     * takes its place.
     */
    private fun addFilterText() {
        val context = this@ManageResourceActivity
        val txtFilterTitle = MyDynamicUty.createTextView(
                context = context
                , params = MyDynamicUty.llLayoutParamsWarpWarp()
                , text = "Filter:"
                , textSize = resources.getDimension(R.dimen.myDefaultPadding18)
                , marginTop = resources.getDimension(R.dimen.linearTBMargin16)
        )
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            txtFilterTitle.setTextAppearance(context, android.R.style.TextAppearance_Medium)
        } else {
            txtFilterTitle.setTextAppearance(android.R.style.TextAppearance_Medium)
        }
        llFilter.addView(txtFilterTitle)
    }

    /**
     * Shows the sub-button layouts and the background overlay, spins the main button a full turn,
     * and slides the three layouts up by growing distances (standard_55, standard_100,
     * standard_145) so they stack above the main button.
     */
    private fun showFABMenu() {
        isFABOpen = true

        fabLayout1.visibility = View.VISIBLE
        fabLayout2.visibility = View.VISIBLE
        fabLayout3.visibility = View.VISIBLE
        fabBGLayout.visibility = View.VISIBLE

        fab.animate().rotationBy(rotateIconPlus).setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                // Snaps the rotation to the target when the animation ended elsewhere.
                if (fab.rotation != rotateIconPlus) {
                    fab.rotation = rotateIconPlus
                }
            }

        })

        fabLayout1.animate().translationY(-resources.getDimension(R.dimen.standard_55))

        fabLayout2.animate().translationY(-resources.getDimension(R.dimen.standard_100))

        fabLayout3.animate().translationY(-resources.getDimension(R.dimen.standard_145))


    }

    /**
     * The overlay goes at once, but the sub-button layouts are hidden only when fabLayout3's slide
     * back to 0 ends, and only if the menu was not reopened in the meantime.
     */
    private fun closeFABMenu() {
        isFABOpen = false
        fabBGLayout.visibility = View.GONE

        fab.animate().rotationBy(rotateIconMinus)
        fabLayout1.animate().translationY(0f)
        fabLayout2.animate().translationY(0f)
        fabLayout3.animate().translationY(0f).setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                //如果未打开fab则隐藏子menu
                if (!isFABOpen) {
                    fabLayout1.visibility = View.GONE
                    fabLayout2.visibility = View.GONE
                    fabLayout3.visibility = View.GONE
                }

                //如果转角不是不转角的度数就重置
                if (fab.rotation != rotateIconMinus) {
                    fab.rotation = rotateIconMinus
                }
            }

        })


    }

    /**
     * Builds a modal status filter dialog: a spinner with a prompt followed by the labels of
     * approvalStatusFlag. OK applies the choice and reloads, and Cancel only closes. It cannot be
     * cancelled, so one of these two buttons must close it.
     */
    private fun createApprovalStatusDialog() {
        val context: Context = this@ManageResourceActivity
        ////////
        val dialog = AppCompatDialog(context)
        val view = layoutInflater.inflate(R.layout.dialog_approval_status_filter, null)
        dialog.setContentView(view)

        val rootLinearLayout =
                view.findViewById<View>(R.id.filterRootLinearLayout) as LinearLayout
        // Re-pointed at this dialog's root on every opening, so the title and spinner go into the
        // newly inflated view.
        llResourceFormatFilter = rootLinearLayout
        val spinnerStrings = ArrayList<String>()
        spinnerStrings.add("Select Approval Status")
        for ((_, v) in approvalStatusFlag) {
            spinnerStrings.add(v)
        }

        val spinner = MyDynamicUty.createSpinner(
                context = context
                , params = MyDynamicUty.llLayoutParamsMatchWarp()
                , list = spinnerStrings
                , backgroundRes = R.drawable.my_spinner_background_rounded2
        )
        llResourceFormatFilter?.addView(MyDynamicUty.filterTitle(context, "Approval Status"))

        val mRelativeL = MyDynamicUty.createRelativeLinearDefaultPadding(
                context = context
                , left = resources.getDimension(R.dimen.myDefaultPadding16)
                , right = resources.getDimension(R.dimen.myDefaultPadding16)
        )

        mRelativeL?.addView(spinner)
        llResourceFormatFilter?.addView(mRelativeL)
        ////////
        val btnPositive = view.findViewById<View>(R.id.btnPositive) as Button
        btnPositive.text = "OK"
        btnPositive.setSafeOnClickListener {
            dialog.dismiss()
            // Drops the old status's chip entry before the choice changes its key; filterDisplay
            // re-adds the new one.
            selectedFilter.remove(selectedApprovalStatus.toString())
            // spinner  is position 0 "select one", index == 0
            if (spinner.selectedItemPosition == 0) {
                selectedApprovalStatus = null
            } else {
                // Label back to code: choosing "Rejected" finds key "2" in approvalStatusFlag,
                // giving 2.
                selectedApprovalStatus = getKeyFromValue(approvalStatusFlag, spinner?.selectedItem).toString().toInt()
            }
            // The filter bar is rebuilt first, then the list restarts at page 1 with the new
            // approvedBy value.
            filterDisplay()
            setupRecycler()
        }
        val btnNegative = view.findViewById<View>(R.id.btnNegative) as Button
        btnNegative.setSafeOnClickListener {
            dialog.dismiss()
        }
        btnNegative.visibility = View.VISIBLE
        btnNegative.text = "Cancel"

        // Reopening shows the last picked position, stored by the dismiss listener below.
        if (selectedApprovalStatusHistory != null) {
            spinner?.setSelection(selectedApprovalStatusHistory!!)
        }

        // Both OK and Cancel dismiss the dialog, so either one saves the spinner position.
        dialog.setOnDismissListener {
            selectedApprovalStatusHistory = spinner.selectedItemPosition
        }

        dialog.setCancelable(false)

        dialog.show()
    }

    /**
     * Linear search that returns the first key whose value equals the given one, or null when none
     * matches; with duplicate labels the earliest key wins.
     */
    private fun getKeyFromValue(hm: Map<*, *>, value: Any?): Any? {
        for (o in hm.keys) {
            if (hm[o] == value) {
                return o
            }
        }
        return null
    }

    private fun setupRecycler() {
        // Resetting to page 1 and replacing the list and adapter starts the listing over; every
        // filter change, approval action and returned detail screen goes through here, so the
        // fresh adapter again reports more data available. A page request still in flight for the
        // old list is dropped.
        searchCall?.dispose()
        page = 1
        //initial recyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Nested scrolling is off so the enclosing NestedScrollView does the scrolling, and its
        // listener below drives paging.
        recyclerView.isNestedScrollingEnabled = false
        ViewCompat.setNestedScrollingEnabled(recyclerView, false)

        manageResourceList = ArrayList()
        // Read from Hawk with an empty MeModel as fallback and handed to the adapter.
        val meModel: MeModel = Hawk.get("LJKW4nDrCnkfjQKD", MeModel())
        val listener = object : MyRecyclerViewRowClickListener2 {
            override fun onRowClicked(position: Int) {
            }

            // ivAction opens the approval dialog with the row position as its last argument, which
            // returns as requireData2 in myDialogCallback; ivDetail opens the detail screen with
            // request code 112, checked in onActivityResult.
            override fun onViewClicked(v: View, position: Int) {
                if (v.id == R.id.ivAction) {
                    MyDialogUty.approvalActionDialog(this@ManageResourceActivity, this@ManageResourceActivity, "Km}xD+d~aH>q6wk'"
                            , "Select Action", "Ok", "Cancel", position.toString())
                } else if (v.id == R.id.ivDetail) {
                    startActivityForResult(Intent(applicationContext, ApprovalDetailActivity::class.java)
                            .putExtra("id", manageResourceList[position]!!.id)
                            , 112)
                }
            }
        }

        manageResourceAdapter = ManageResourceAdapter(
                list = manageResourceList
                , rowClickListener = listener
                , meModel = meModel
        )
        // Replaced on each setupRecycler, so it always reads the current adapter.
        nsv.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(
                    v: NestedScrollView?, scrollX: Int,
                    scrollY: Int,
                    oldScrollX: Int,
                    oldScrollY: Int
            ) {
                // on scroll change we are checking when users scroll as bottom.
                if (v != null) {
                    // diff is the largest scroll offset: with content 3000 px tall in a 1800 px
                    // view, the bottom is reached only at scrollY == 1200 exactly.
                    val diff = v.getChildAt(0).measuredHeight - v.measuredHeight
                    if (scrollY == diff) {
                        // Once the adapter reports no more data, paging stays off until
                        // setupRecycler creates a new adapter.
                        if (manageResourceAdapter.isMoreDataAvailable) {
                            if (!isLoading) {
                                // in this method we are incrementing page number
                                // and calling get data method.
                                page++
                                callSearch()
                            }
                        }
                    }

                    // for scroll down hide the fab button.
                    // for scroll up show the fab button
                    if (scrollY > oldScrollY) {
                        fab.hide()
                    } else {
                        fab.show()
                    }
                }
            }
        })

        recyclerView.adapter = manageResourceAdapter

        callSearch()
    }

    /**
     * Requests the current page with the accept and locale headers, plus authorization unless the
     * user is a guest, filtered by selectedApprovalStatus. Page 1 fills the emptied list, and
     * later pages first append a loading placeholder that the response or an error removes again.
     */
    private fun callSearch() {
        if (page >= 2) {//Add an Object with IsLoading = true
            manageResourceList.add(ManageResourceListModel.Data(IsLoading = true))
            manageResourceAdapter.notifyItemInserted(manageResourceList.size - 1)
        }

        val hm = LinkedHashMap<String, String>()
        hm.putAll(acceptH)
        if (!isGuest) {
            hm.putAll(authorizationH)
        }
        hm.putAll(xAppLocaleH)

        compositeDisposable.add(myApiService.callManageResourceList(
                headerMap = hm
                , page = page
                , approvedBy = selectedApprovalStatus
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    //progress bar only for the first page
                    if (page == 1) pbProgressBar.visibility = ProgressBar.VISIBLE
                    isLoading = true//第一第二页都会需要callSearch
                }
                .doAfterTerminate {
                    if (page == 1) pbProgressBar.visibility = ProgressBar.GONE
                }
                .doFinally {
                    if (page == 1) pbProgressBar.visibility = ProgressBar.GONE
                    isLoading = false
                }
                .subscribe({
                    // A response without meta.currentPage is ignored, and nothing is added.
                    if (it.meta?.currentPage != null) {
                        // The server's page number replaces the requested one.
                        page = it.meta!!.currentPage!!
                        if (page == 1) {//如果是第一页就直接加入资料
                            manageResourceList.addAll(it.data as List<ManageResourceListModel.Data>)
                            manageResourceAdapter.notifyDataChanged()

                            // An empty first page shows a "No Data" dialog over the empty list.
                            if (it.data.isEmpty()) {
                                MyDialogUty.showInfoDialog(this@ManageResourceActivity
                                        , null, "", "No Data"
                                        , "There is no data to display. Please Try again."
                                        , getString(android.R.string.yes))
                            }
                        } else {
                            //remove dummy loading item
                            manageResourceList.removeAt(manageResourceList.size - 1)
                            //add data
                            val result = it.data
                            // An empty later page marks the end of the data, so the scroll
                            // listener stops asking for pages.
                            if ((result?.size ?: 0) != 0) {
                                manageResourceList.addAll(result as List<ManageResourceListModel.Data>)
                            } else {
                                //结果没其他资料时停止加载更多
                                manageResourceAdapter.isMoreDataAvailable = false
                            }
                            //update data
                            manageResourceAdapter.notifyDataChanged()
                        }
                    }
                }, {
                    // A failed later page drops its placeholder row and steps the page back, so
                    // the next scroll asks for the same page again.
                    if (page >= 2) {
                        manageResourceList.removeAt(manageResourceList.size - 1)
                        manageResourceAdapter.notifyDataChanged()
                        page--
                    }
                    var msg = it.message
                    if (it is HttpException) {
                        // A 422 response is expected to carry a JSON body with an "error" field;
                        // that text, when present, replaces the exception message. Other failures
                        // show the exception message as is.
                        if (it.response()?.code() == 422) {
                            // Unreadable JSON or a missing "error" field makes the parse fail, and
                            // msg stays as it was.
                            msg = runCatching {
                                JSONObject(it.response()?.errorBody()?.string()).getString("error")
                            }.getOrDefault(msg)
                        }
                    }
                    MyDialogUty.showInfoDialog(this@ManageResourceActivity
                            , null, "", "Error"
                            , msg.toString(), getString(android.R.string.yes))
                }).also { searchCall = it })
    }

    /**
     * Only the approval action key is handled. requireData1 is the chosen action, sent as is, and
     * requireData2 is the row position set in onViewClicked; for example "3" acts on
     * manageResourceList[3].id.
     */
    override fun myDialogCallback(
            action: String,
            pressOk: Boolean,
            requireData1: String?,
            requireData2: String?
    ) {
        when (action) {
            "Km}xD+d~aH>q6wk'" -> {
                if (pressOk) {
                    val position = requireData2!!.toInt()
                    callManageResourceAction(manageResourceList[position]!!.id.toString(), requireData1.toString())
                }
            }
        }
    }

    /**
     * Sends the chosen action for one resource with the same headers as callSearch, under a
     * loading dialog; on success it shows the server message as a toast and restarts the list at
     * page 1, and on failure it shows the error message.
     */
    private fun callManageResourceAction(id: String, action: String) {
        val hm = LinkedHashMap<String, String>()
        hm.putAll(acceptH)
        if (!isGuest) {
            hm.putAll(authorizationH)
        }
        hm.putAll(xAppLocaleH)
        compositeDisposable.add(myApiService.callManageResourceAction(
                headerMap = hm
                , resourceId = id
                , action = action)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Any earlier loading dialog is dismissed before its reference is overwritten.
                    loadingDialog?.dismiss()
                    loadingDialog = MyDialogUty.showLoadingDialog(this@ManageResourceActivity)
                }
                .doFinally {
                    loadingDialog?.dismiss()
                }
                .subscribe({
                    MyApp.showToast(it.message)
                    setupRecycler()
                }, {
                    MyDialogUty.showInfoDialog(this@ManageResourceActivity
                            , null, "", "Error"
                            , it.message.toString(), getString(android.R.string.yes))
                }))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 112 is the request code used when a row's detail screen is opened; other results are
        // ignored.
        if (requestCode == 112 && resultCode == RESULT_OK) {
            setupRecycler()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes every pending page and action request so none of their callbacks touch this
        // destroyed screen's views.
        compositeDisposable.clear()
    }

}
