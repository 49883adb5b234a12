/*
 * Runs a search screen for library resources. The user types into four text fields and can narrow
 * the search with a bottom-sheet filter of chip groups and a license spinner. Results load into a
 * grid one page at a time. Filter choices live in Hawk storage in two forms: the full option lists
 * with their selected flags, and comma-joined id strings. The filter dialog writes both, and
 * callSearch reads the strings back as request parameters. setupRecycler starts a search at page
 * 1, scrolling to the bottom asks callSearch for the next page, and leaving through back cancels
 * requests and wipes the stored filter state.
 */
package comm.comquas.elibrary.act

import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.orhanobut.hawk.Hawk
import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.docagov.uty.itf.MyRecyclerViewRowClickListener
import comm.comquas.dynamicui.MyDynamicUty
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.adpt.SearchAdapter
import comm.comquas.elibrary.call.ApiService
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.model.LicenseListModel
import comm.comquas.elibrary.model.ResourceFormatListModel
import comm.comquas.elibrary.model.SearchModel
import comm.comquas.elibrary.model.SubjectListModel
import comm.comquas.elibrary.model.YearStudyTeachingListModel
import comm.comquas.elibrary.uty.FilterEnum
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Listens to SearchView text events, so submitting a query starts a new search from page 1.
 */
class SearchableActivity : MyBaseActivity(), SearchView.OnQueryTextListener {
    /**
     * Latest query from handleIntent or from the SearchView callbacks.
     */
    private var mQuery: String? = null
    /**
     * Built on first use through ProvideRetrofit, with this activity as its argument.
     */
    private val myApiService: ApiService by lazy { ProvideRetrofit.create(this) }
    /**
     * Filter options per category. Each element carries an isSelected flag that the chips toggle
     * and that is saved back to Hawk on Apply, Clear or back.
     */
    private var yearStudyTeachingListModel = arrayListOf<YearStudyTeachingListModel>()
    /**
     * Ids of checked year options, rebuilt from the flags on every chip change and stored joined
     * with commas, e.g. [3, 5] is stored as "3,5".
     */
    private var selectedYearStudyTeachingList = arrayListOf<Int>()
    private var subjectListModel = arrayListOf<SubjectListModel>()
    private var selectedSubjectList = arrayListOf<Int>()
    /**
     * License options. A spinner position p above 0 maps to licenseList[p - 1], because position 0
     * holds the "Select License" placeholder.
     */
    private var licenseList = arrayListOf<LicenseListModel>()
    private var resourceFormatListModel = arrayListOf<ResourceFormatListModel>()
    /**
     * Resource format ids are strings, unlike the Int ids of years and subjects.
     */
    private var selectedResourceFormatList = arrayListOf<String>()
    /**
     * Container in the filter dialog that is currently open. The setup methods append their
     * sections to it in the order they are called.
     */
    private var filterRootLinearLayout: LinearLayout? = null
    /**
     * Chips kept in the same order as yearStudyTeachingListModel, so chip index i stands for model
     * index i; the other two chip lists pair with their models the same way.
     */
    private var chipYearStudyTeachingList: ArrayList<Chip>? = null
    private var chipSubjectList: ArrayList<Chip>? = null
    private var chipResourceFormatList: ArrayList<Chip>? = null
    /**
     * Null until setupLicense runs with a non-empty list. Apply and the stored position treat a
     * missing spinner as position 0.
     */
    private var spinnerLicense: Spinner?= null
    /**
     * Replaced with a new adapter on every setupRecycler call.
     */
    private lateinit var searchAdapter: SearchAdapter
    /**
     * One-based page of the current search. It is raised before a next-page request, replaced by
     * meta.currentPage on success, and stepped back when a later page fails.
     */
    private var page = 1
    /**
     * Same list instance that the adapter was given, so rows added or removed here show up once
     * the adapter is notified.
     */
    private lateinit var searchList: MutableList<SearchModel.Data>
    /**
     * True from subscription until the request ends. The scroll listener checks it so only one
     * page request is pending at a time.
     */
    private var isLoading = false
    /**
     * Latest search subscription, kept so setupRecycler can dispose of it when a new search
     * starts.
     */
    private var searchCall: Disposable? = null
    /**
     * Holds every search subscription. It is cleared on back, so disposed requests deliver no
     * results to a finished screen.
     */
    private lateinit var compositeDisposable: CompositeDisposable

    /**
     * Sets up the layout and toolbar, wires the More Filter and Search buttons, and reloads the
     * saved option lists from Hawk, keeping the empty defaults when nothing is stored. No search
     * runs until a button, a SearchView submit or Apply calls setupRecycler.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_searchable)
        compositeDisposable = CompositeDisposable()

        // Get the intent, verify the action and get the query
        handleIntent(intent)

        findViewById<Toolbar>(R.id.toolbar).title = ""
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The up arrow goes through onBackPressed, so leaving this way also cancels requests and
        // clears the stored filters.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }

        findViewById<AppCompatButton>(R.id.btnMoreFilter).setSafeOnClickListener {
            createFilterDialog()
        }

        findViewById<AppCompatButton>(R.id.btnSearch).setSafeOnClickListener {
            setupRecycler()
        }

        // Loaded here so that cleanHistory, which resets and saves these lists, keeps the stored
        // options even when the filter dialog was never opened.
        subjectListModel = Hawk.get(FilterEnum.FilterSubject.toString(), subjectListModel)
        resourceFormatListModel = Hawk.get(FilterEnum.FilterResourceFormat.toString(), resourceFormatListModel)
        yearStudyTeachingListModel = Hawk.get(FilterEnum.FilterYearStudyTeaching.toString(), yearStudyTeachingListModel)
    }

    /**
     * Entry point for every new search, reached from the Search button, a SearchView submit and
     * the filter's Apply.
     */
    private fun setupRecycler() {
        // A new search always starts again from page 1. It gets a fresh list and adapter, so rows
        // from an earlier search are discarded, and a page still in flight for it is dropped.
        searchCall?.dispose()
        page = 1
        // Screens in the large size class or above get three columns, all others two. A normal
        // phone, size class 2, is below large (3), so it gets two.
        if ((resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(this, 3, GridLayoutManager.VERTICAL,false)
        }  else {
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(this, 2, GridLayoutManager.VERTICAL,false)
        }

        // Nested scrolling is turned off so the RecyclerView is laid out inside the
        // NestedScrollView and the outer view does the scrolling. That is why paging watches the
        // NestedScrollView and not the RecyclerView.
        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        ViewCompat.setNestedScrollingEnabled(findViewById<RecyclerView>(R.id.recyclerView), false)

        // init searchList
        searchList = arrayListOf()

        // set click for item
        val listener = object : MyRecyclerViewRowClickListener {
            // position indexes searchList, the same list the adapter shows. The row's id goes to
            // DetailActivity as the "id" extra.
            override fun onRowClicked(position: Int) {
                startActivity(Intent(applicationContext, DetailActivity::class.java).putExtra("id", searchList[position].id))
            }

        }

        searchAdapter = SearchAdapter(searchList, listener)

        // Each setupRecycler call replaces this listener, so only the newest search pages.
        findViewById<NestedScrollView>(R.id.nsv).setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, _ ->
            if (v != null) {
                val view = v.getChildAt(0)
                // diff is the farthest scrollY can go. For example, content 3000 px tall in a 1200
                // px viewport gives 1800, and the next page is asked for only when scrollY equals
                // that value exactly.
                val diff = view.measuredHeight - v.measuredHeight
                if (scrollY == diff) {
                    // No page is requested while one is loading or after the adapter has been told
                    // no more data exists. page is raised before callSearch because callSearch
                    // sends it as a parameter.
                    if (searchAdapter.isMoreDataAvailable and !isLoading) {
                        page++
                        callSearch()
                    }
                }
            }
        })

        findViewById<RecyclerView>(R.id.recyclerView).adapter = searchAdapter

        // call Search
        callSearch()
    }

    /**
     * Sends one search request for the current page, built from the text fields and the filter
     * strings saved in Hawk, and merges the result into searchList. Page 1 shows the full-screen
     * progress bar. Later pages show a placeholder row at the end of the list instead, which is
     * taken out again when the response or error arrives.
     */
    private fun callSearch() {
        if (page >= 2) {
            // Placeholder row flagged isLoading, appended at the end so the adapter can show a
            // loading item under the rows already shown.
            searchList.add(
                SearchModel.Data(
                    isLoading = true
                )
            )
            searchAdapter.notifyItemInserted(searchList.size - 1)
        }

        // Headers keep their insertion order: content type, then authorization only for a
        // signed-in user, then locale. A later putAll overwrites a key of the same name.
        val headers: MutableMap<String, String> = LinkedHashMap()
        headers.putAll(contentTypeH)
        if (!(MyBaseActivity.isGuest)) {
            headers.putAll(authorizationH)
        }
        headers.putAll(xAppLocaleH)

        val parameters = LinkedHashMap<String, String>()
        // Empty text fields are left out rather than sent as empty parameters. Filled ones pass
        // through MyApp.convertToUniFont before sending.
        if (!TextUtils.isEmpty(findViewById<EditText>(R.id.etTitle).text)) {
            parameters["title"] = MyApp.convertToUniFont(findViewById<EditText>(R.id.etTitle).text.toString())
        }

        // Filter values come from Hawk, not from dialog views, so a search uses what Apply or
        // Clear last stored even after the dialog is gone. An empty string means no filter, and
        // that key is left out.
        val selectedSubjects = Hawk.get(FilterEnum.SelectedSubject.toString(), "")
        if(selectedSubjects != "") {
            parameters["subject"] = selectedSubjects
        }

        val selectedYears = Hawk.get(FilterEnum.SelectedYearStudyTeaching.toString(), "")
        if(selectedYears != "") {
            parameters["year"] = selectedYears
        }

        val selectedLicense = Hawk.get(FilterEnum.SelectedLicense.toString(), "")
        if(selectedLicense != "") {
            parameters["license"] = selectedLicense
        }

        val selectedResourceFormats = Hawk.get(FilterEnum.SelectedResourceFormat.toString(), "")
        if(selectedResourceFormats != "") {
            parameters["resource_format"] = selectedResourceFormats
        }

        if (!TextUtils.isEmpty(findViewById<EditText>(R.id.etKeyword).text)) {
            parameters["keywords"] = MyApp.convertToUniFont(findViewById<EditText>(R.id.etKeyword).text.toString())
        }
        if (!TextUtils.isEmpty(findViewById<EditText>(R.id.etStrand).text)) {
            parameters["strand"] = MyApp.convertToUniFont(findViewById<EditText>(R.id.etStrand).text.toString())
        }
        if (!TextUtils.isEmpty(findViewById<EditText>(R.id.etSubStrand).text)) {
            parameters["sub_strand"] = MyApp.convertToUniFont(findViewById<EditText>(R.id.etSubStrand).text.toString())
        }
        // The page is always sent, e.g. "2" after the first scroll to the bottom of a new search.
        parameters["page"] = page.toString()

        // The request runs on the io scheduler and its callbacks run on the main thread, which the
        // list and view updates below need.
        compositeDisposable.add(myApiService.callSearch(headers, parameters)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // isLoading is set at subscription time, so the scroll listener cannot start a
                // second page while this one is pending.
                if (page == 1) {
                    findViewById<ProgressBar>(R.id.pbProgressBar).visibility = View.VISIBLE
                }
                isLoading =  true
            }
            .doAfterTerminate {
                if (page == 1) {
                    findViewById<ProgressBar>(R.id.pbProgressBar).visibility = View.GONE
                }
            }
            .doFinally {
                // doFinally also runs when the subscription is disposed, so isLoading is released
                // even for a search that setupRecycler or back cancelled.
                if (page == 1) {
                    findViewById<ProgressBar>(R.id.pbProgressBar).visibility = View.GONE
                }
                isLoading =  false
            }
            .subscribe(
                {
                    // A response without meta.currentPage changes nothing. Otherwise page takes
                    // the server's value, so the local counter follows the page actually returned.
                    if(it.meta?.currentPage != null) {
                        page = it.meta.currentPage
                        // First page: rows go into the fresh, empty list and the donate footer
                        // appears. An empty first page shows the no-resource dialog instead.
                        if (page == 1) {
                            findViewById<View>(R.id.footerDonate).visibility = View.VISIBLE
                            searchList.addAll(it.data as List<SearchModel.Data>)
                            searchAdapter.notifyDataChanged()
                            if (it.data.isEmpty()) {
                                MyDialogUty.showInfoDialog(this, null, "", "No Resource Found", "No resource found. Please Try again.", getString(android.R.string.yes)
                                )
                            }
                        } else {
                            // Later page: remove the placeholder row added before the request,
                            // then append the new rows. An empty or missing data list marks the
                            // end, which stops the scroll listener from asking again.
                            if (searchList.isNotEmpty()) {
                                searchList.removeAt(searchList.size - 1)
                            }

                            if ((it.data?.size ?: 0) != 0) {
                                searchList.addAll(it.data as List<SearchModel.Data>)
                            } else {
                                searchAdapter.isMoreDataAvailable = false
                            }
                            searchAdapter.notifyDataChanged()
                        }
                    }
                }, {
                    // A later page that fails takes its placeholder row away and steps the page
                    // back, so the next scroll asks for it again.
                    if (page >= 2) {
                        searchList.removeAt(searchList.size - 1)
                        searchAdapter.notifyDataChanged()
                        page -= 1
                    }
                    // For a 422 response, the message is read from the "error" field of the JSON
                    // error body. Any other failure, or a body without it, uses the exception message.
                    val errorMessage = if (it is HttpException && it.response()?.code() == 422) {
                        runCatching { JSONObject(it.response()?.errorBody()?.string()).getString("error") }.getOrDefault(it.message)
                    } else {
                        it.message
                    }
                    MyDialogUty.showInfoDialog(this, null, "", "Error", "${errorMessage.toString()}",
                        getString(android.R.string.yes))
                }
            ).also { searchCall = it })
    }

    /**
     * Builds a new bottom-sheet dialog each time it opens. The four setup methods read the saved
     * option lists from Hawk and append one section each, in the order year, subject, license,
     * resource format. Clear stores an empty filter without searching. Apply stores the current
     * choices and then starts a new search.
     */
    private fun createFilterDialog() {
        val bottomSheetDialog = BottomSheetDialog(this)
        val view = this.layoutInflater.inflate(R.layout.dialog_search_filter, null)
        bottomSheetDialog.setContentView(view)

        // Must be set before the setup methods run, since each one appends its section to this
        // container.
        filterRootLinearLayout  =  view.findViewById<View>(R.id.filterRootLinearLayout) as LinearLayout

        // Year Study Teaching
        setupYearStudyTeaching(Hawk.get(FilterEnum.FilterYearStudyTeaching.toString(), yearStudyTeachingListModel))

        // Subject
        setupSubject(Hawk.get(FilterEnum.FilterSubject.toString(), subjectListModel))

        // License
        setupLicense(Hawk.get(FilterEnum.FilterLicense.toString(), licenseList))

        // Resource Format
        setupResourceFormat(Hawk.get(FilterEnum.FilterResourceFormat.toString(), resourceFormatListModel))

        // Clear click
        (view.findViewById<View>(R.id.tvClear) as TextView).setSafeOnClickListener {
            // Clear resets the in-memory flags and saves both the lists and empty id strings, so
            // the next dialog and the next search see no filter. The text fields on the screen are
            // emptied too, but no search starts.
            yearStudyTeachingListModel.forEach {
                it.isSelected = false
            }
            subjectListModel.forEach {
                it.isSelected = false
            }
            resourceFormatListModel.forEach {
                it.isSelected = false
            }
            Hawk.put(FilterEnum.FilterYearStudyTeaching.toString(), yearStudyTeachingListModel)
            Hawk.put(FilterEnum.FilterSubject.toString(), subjectListModel)
            // Position 0 is the "Select License" placeholder, so the next dialog opens with no
            // license chosen.
            Hawk.put(FilterEnum.SelectedHistoryLicensePosition.toString(), 0)
            Hawk.put(FilterEnum.FilterResourceFormat.toString(), resourceFormatListModel)

            // Year Study Teaching
            selectedYearStudyTeachingList = arrayListOf()
            Hawk.put(FilterEnum.SelectedYearStudyTeaching.toString(), selectedYearStudyTeachingList.joinToString(","))

            // Subject
            selectedSubjectList = arrayListOf()
            Hawk.put(FilterEnum.SelectedSubject.toString(), selectedSubjectList.joinToString(","))

            // License
            val selectedLicense: String? = if(spinnerLicense?.selectedItemPosition == 0) {
                null
            } else {
                ""
            }
            Hawk.put(FilterEnum.SelectedLicense.toString(), selectedLicense)

            // Resource Format
            selectedResourceFormatList = arrayListOf()
            Hawk.put(FilterEnum.SelectedResourceFormat.toString(), selectedResourceFormatList.joinToString(","))

            // Clear Parameter
            findViewById<EditText>(R.id.etTitle).setText("")
            findViewById<EditText>(R.id.etKeyword).setText("")
            findViewById<EditText>(R.id.etStrand).setText("")
            findViewById<EditText>(R.id.etSubStrand).setText("")

            bottomSheetDialog.dismiss()
        }

        // Apply click
        (view.findViewById<View>(R.id.tvApply) as TextView).setSafeOnClickListener {
            // All filter values are written to Hawk before setupRecycler at the end, because
            // callSearch reads them from there and not from the dialog.
            bottomSheetDialog.dismiss()
            Hawk.put(FilterEnum.FilterYearStudyTeaching.toString(), yearStudyTeachingListModel)
            Hawk.put(FilterEnum.FilterSubject.toString(), subjectListModel)
            // The spinner position is stored so that reopening the dialog restores the same
            // license through setupLicense.
            // No spinner (an empty license list) counts as the placeholder, nothing chosen.
            Hawk.put(FilterEnum.SelectedHistoryLicensePosition.toString(), spinnerLicense?.selectedItemPosition ?: 0)
            Hawk.put(FilterEnum.FilterResourceFormat.toString(), resourceFormatListModel)

            // Year Study Teaching
            Hawk.put(FilterEnum.SelectedYearStudyTeaching.toString(), selectedYearStudyTeachingList.joinToString(","))

            // Subject
            Hawk.put(FilterEnum.SelectedSubject.toString(), selectedSubjectList.joinToString(","))

            // License
            val selectedLicense: String? = if((spinnerLicense?.selectedItemPosition ?: 0) != 0) {
                // The spinner exists here, as a missing one counts as position 0 above.
                val pos = spinnerLicense?.selectedItemPosition!!
                // Shifted by one for the placeholder entry, e.g. spinner position 2 picks
                // licenseList[1].
                licenseList[pos - 1].id.toString()
            } else {
                null
            }
            Hawk.put(FilterEnum.SelectedLicense.toString(), selectedLicense)
            // Resource Format
            Hawk.put(FilterEnum.SelectedResourceFormat.toString(), selectedResourceFormatList.joinToString(","))

            // setup Recycler
            setupRecycler()
        }

        bottomSheetDialog.show()
    }

    /**
     * Copies the given options into a new yearStudyTeachingListModel and builds one chip per
     * option in the same order. It then appends a title and the chip group to the dialog. With no
     * options, nothing is added. The list and chips are rebuilt every time the dialog opens.
     */
    private fun setupYearStudyTeaching(listModel: ArrayList<YearStudyTeachingListModel>) {
        yearStudyTeachingListModel = arrayListOf()
        yearStudyTeachingListModel.addAll(listModel)
        chipYearStudyTeachingList = arrayListOf()

        if (yearStudyTeachingListModel.size != 0) {
            var chipGroup = MyDynamicUty.filterChipGroup(this)

            // On any check change, each chip whose id equals the changed chip's id passes the new
            // state to the model at its index. The selected id list is then rebuilt from all
            // flags, skipping options without an id.
            val chip_onCheckedChangeListener: CompoundButton.OnCheckedChangeListener = CompoundButton.OnCheckedChangeListener {
                    compoundButton: CompoundButton,
                    isChecked: Boolean ->
                    chipYearStudyTeachingList?.forEachIndexed { index: Int, chip: Chip ->
                    if(chip.id == compoundButton.id) {
                        yearStudyTeachingListModel[index].isSelected = isChecked
                    }
                }

                selectedYearStudyTeachingList = arrayListOf()
                yearStudyTeachingListModel.forEach {
                    if(it.isSelected) {
                        if (it.id != null) {
                            selectedYearStudyTeachingList.add(it.id)
                        }
                    }
                }
            }

            yearStudyTeachingListModel.forEach {
                val chip  =  LayoutInflater.from(this).inflate(R.layout.my_chip, null) as Chip
                chip.text = MyApp.displayMyanmarFont(it.title)
                chipGroup?.addView(chip)
                chipYearStudyTeachingList?.add(chip)
                // The saved checked state is set before the listener is attached, so restoring it
                // does not run the listener.
                if(it.isSelected) {
                    chip.isChecked = true
                }
                chip.setOnCheckedChangeListener(chip_onCheckedChangeListener)
            }

            // add title
            filterRootLinearLayout?.addView(MyDynamicUty.filterTitle(this, getString(R.string.title_education_college_year)))

            // add suggested_other
            val llSuggested_other: RelativeLayout? = MyDynamicUty.createRelativeLinearDefaultPadding(
                this,
                resources.getDimension(R.dimen.myDefaultPadding16),
                0f,
                resources.getDimension(R.dimen.myDefaultPadding16),
                0f
            )

            // Added after the title, so the chip group appears under its heading inside a padded
            // container.
            llSuggested_other?.addView(chipGroup)
            filterRootLinearLayout?.addView(llSuggested_other)
        }
    }

    /**
     * Follows the same steps as the year section for subjects: copy the options, add one chip per
     * option with a shared listener, then add the title and the padded chip group. Nothing is
     * added when the list is empty.
     */
    private fun setupSubject(listModel: ArrayList<SubjectListModel>) {
        subjectListModel = arrayListOf()
        subjectListModel.addAll(listModel)
        chipSubjectList = arrayListOf()

        if (subjectListModel.size != 0) {
            var chipGroup = MyDynamicUty.filterChipGroup(this)

            val chip_onCheckedChangeListener: CompoundButton.OnCheckedChangeListener = CompoundButton.OnCheckedChangeListener {
                    compoundButton: CompoundButton,
                    isChecked: Boolean ->
                chipSubjectList?.forEachIndexed { index: Int, chip: Chip ->
                    if(chip.id == compoundButton.id) {
                        subjectListModel[index].isSelected = isChecked
                    }
                }

                // Rebuilt from scratch on each change, e.g. checking subjects with ids 2 and 9
                // gives [2, 9], which Apply stores as "2,9".
                selectedSubjectList = arrayListOf()
                subjectListModel.forEach {
                    if(it.isSelected) {
                        if (it.id != null) {
                            selectedSubjectList.add(it.id)
                        }
                    }
                }
            }


            subjectListModel.forEach {
                val chip  =  LayoutInflater.from(this).inflate(R.layout.my_chip, null) as Chip
                chip.text = MyApp.displayMyanmarFont(it.title)
                chipGroup?.addView(chip)
                chipSubjectList?.add(chip)
                if(it.isSelected) {
                    // Restored before the listener is set, so loading saved flags does not touch
                    // selectedSubjectList.
                    chip.isChecked = true
                }
                chip.setOnCheckedChangeListener(chip_onCheckedChangeListener)
            }

            // add title
            filterRootLinearLayout?.addView(MyDynamicUty.filterTitle(this, getString(R.string.title_subject)))

            // add suggested_other
            val llSuggested_other: RelativeLayout? = MyDynamicUty.createRelativeLinearDefaultPadding(
                this,
                resources.getDimension(R.dimen.myDefaultPadding16),
                0f,
                resources.getDimension(R.dimen.myDefaultPadding16),
                0f
            )

            llSuggested_other?.addView(chipGroup)
            filterRootLinearLayout?.addView(llSuggested_other)
        }
    }

    /**
     * Builds the spinner entries as the placeholder "Select License" followed by each license
     * title, so entry p stands for licenseList[p - 1]. With no licenses, no spinner or section is
     * added.
     */
    private fun setupLicense(listModel: ArrayList<LicenseListModel>) {
        licenseList = arrayListOf()
        licenseList.addAll(listModel)

        if (licenseList.size != 0) {
            val list = ArrayList<String>()
            list.add("Select License")
            licenseList.forEach{
                list.add(MyApp.displayMyanmarFont(it.title))
            }

            spinnerLicense = MyDynamicUty.createSpinner(
                this,
                MyDynamicUty.llLayoutParamsMatchWarp(),
                list,
                R.drawable.my_spinner_background_rounded2,
                null,
                R.color.primary_text,
                0,
                0f, 0f, 0f, 0f,
                0f, 0f, 0f, 0f,0f,
                isSearchable = true
            )

            // -1 is the default when no position is stored, and then the spinner keeps its first
            // entry. A stored position, such as 0 after Clear or 3 after Apply, is selected again.
            val licensePosition: Int? = Hawk.get(FilterEnum.SelectedHistoryLicensePosition.toString(), -1)
            if(licensePosition == null || licensePosition != -1) {
                spinnerLicense!!.setSelection(licensePosition!!)
            }

            // add title
            filterRootLinearLayout?.addView(MyDynamicUty.filterTitle(this, getString(R.string.title_license)))

            // add suggested_other
            val llSuggested_other: RelativeLayout? = MyDynamicUty.createRelativeLinearDefaultPadding(
                this,
                resources.getDimension(R.dimen.myDefaultPadding16),
                0f,
                resources.getDimension(R.dimen.myDefaultPadding16),
                0f
            )

            // The spinner goes into a padded container placed under the license title.
            llSuggested_other?.addView(spinnerLicense)
            filterRootLinearLayout?.addView(llSuggested_other)
        }
    }

    /**
     * Same steps as the subject section, but with string ids. For example, checked ids "a" and "b"
     * are stored on Apply as "a,b".
     */
    private fun setupResourceFormat(listModel: ArrayList<ResourceFormatListModel>) {
        resourceFormatListModel = arrayListOf()
        resourceFormatListModel.addAll(listModel)
        chipResourceFormatList = arrayListOf()

        if (resourceFormatListModel.size != 0) {
            var chipGroup = MyDynamicUty.filterChipGroup(this)

            val chip_onCheckedChangeListener: CompoundButton.OnCheckedChangeListener = CompoundButton.OnCheckedChangeListener {
                    compoundButton: CompoundButton,
                    isChecked: Boolean ->
                chipResourceFormatList?.forEachIndexed { index: Int, chip: Chip ->
                    if(chip.id == compoundButton.id) {
                        resourceFormatListModel[index].isSelected = isChecked
                    }
                }

                // Rebuilt from every flag on each change, so unchecking the last chip leaves an
                // empty list and an empty stored string.
                selectedResourceFormatList = arrayListOf()
                resourceFormatListModel.forEach {
                    if(it.isSelected) {
                        if (it.id != null) {
                            selectedResourceFormatList.add(it.id)
                        }
                    }
                }
            }


            resourceFormatListModel.forEach {
                val chip  =  LayoutInflater.from(this).inflate(R.layout.my_chip, null) as Chip
                chip.text = MyApp.displayMyanmarFont(it.title)
                chipGroup?.addView(chip)
                chipResourceFormatList?.add(chip)
                if(it.isSelected) {
                    chip.isChecked = true
                }
                chip.setOnCheckedChangeListener(chip_onCheckedChangeListener)
            }

            // add title
            filterRootLinearLayout?.addView(MyDynamicUty.filterTitle(this, getString(R.string.title_resource_format)))

            // add suggested_other
            val llSuggested_other: RelativeLayout? = MyDynamicUty.createRelativeLinearDefaultPadding(
                this,
                resources.getDimension(R.dimen.myDefaultPadding16),
                0f,
                resources.getDimension(R.dimen.myDefaultPadding16),
                0f
            )

            llSuggested_other?.addView(chipGroup)
            filterRootLinearLayout?.addView(llSuggested_other)
        }
    }
    /**
     * setIntent makes later getIntent calls return this intent rather than the one that first
     * started the activity.
     */
    override fun onNewIntent(intent: Intent) {
        setIntent(intent)
        handleIntent(intent)
    }

    /**
     * Only ACTION_SEARCH intents are read, and a missing query extra leaves mQuery unchanged.
     */
    private fun handleIntent(intent: Intent) {
        if (Intent.ACTION_SEARCH == intent.action) {
            intent.getStringExtra(SearchManager.QUERY)?.let { mQuery = it }
        }
    }

    /**
     * Records the query and starts a new search from page 1. Returning false lets the SearchView
     * carry out its default handling as well.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        mQuery = query

        setupRecycler()

        return false
    }

    /**
     * Only records the text. Returning false leaves suggestion handling to the SearchView.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        mQuery = newText
        return false
    }

    /**
     * Replaces the default back behaviour: it cancels all search requests, wipes the saved filter
     * choices, and finishes with RESULT_OK and an empty result intent.
     */
    override fun onBackPressed() {
        compositeDisposable.clear()

        /*clean all filter history*/
        cleanHistory()

        /*finish this activity result ok*/
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    /**
     * Same reset as the dialog's Clear, except that the stored license becomes an empty string and
     * the text fields are left alone. It works on the lists loaded in onCreate or by the last
     * dialog, so the stored options keep their entries with every flag off.
     */
    private fun cleanHistory() {
        // Year Study Teaching
        yearStudyTeachingListModel.forEach {
            it.isSelected = false
        }
        Hawk.put(FilterEnum.FilterYearStudyTeaching.toString(), yearStudyTeachingListModel)
        selectedYearStudyTeachingList = arrayListOf()
        Hawk.put(FilterEnum.SelectedYearStudyTeaching.toString(), selectedYearStudyTeachingList.joinToString(","))

        // Subject
        subjectListModel.forEach {
            it.isSelected = false
        }
        Hawk.put(FilterEnum.FilterSubject.toString(), subjectListModel)
        selectedSubjectList = arrayListOf()
        Hawk.put(FilterEnum.SelectedSubject.toString(), selectedSubjectList.joinToString(","))

        // License
        Hawk.put(FilterEnum.SelectedHistoryLicensePosition.toString(), 0)
        Hawk.put(FilterEnum.SelectedLicense.toString(), "")

        // Resource Format
        resourceFormatListModel.forEach {
            it.isSelected = false
        }
        Hawk.put(FilterEnum.FilterResourceFormat.toString(), resourceFormatListModel)
        selectedResourceFormatList = arrayListOf()
        Hawk.put(FilterEnum.SelectedResourceFormat.toString(), selectedResourceFormatList.joinToString(","))
    }

}
