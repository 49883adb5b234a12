/*
 * Shows a searchable, paged grid of library resources that can be narrowed by subject and by
 * resource format. onViewCreated wires a floating-action menu whose two sub-buttons open chip
 * dialogs; applying a dialog writes the chosen ids to Hawk and restarts the list through
 * setupRecycler. setupRecycler resets paging, builds a fresh list, adapter and scroll listener,
 * and calls callSearch, which sends the search text and the stored filter ids for one page and
 * appends the results. Scrolling the NestedScrollView to its bottom requests the next page, and
 * onDestroyView clears the stored selections again.
 */
package comm.comquas.elibrary.frag

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.chip.Chip
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.orhanobut.hawk.Hawk

import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.docagov.uty.itf.MyRecyclerViewRowClickListener
import comm.comquas.dynamicui.MyDynamicUty
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.DetailActivity
import comm.comquas.elibrary.act.MyBaseActivity
import comm.comquas.elibrary.adpt.SearchAdapter
import comm.comquas.elibrary.call.ApiService
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.model.ResourceFormatListModel
import comm.comquas.elibrary.model.SearchModel
import comm.comquas.elibrary.model.SubjectListModel
import comm.comquas.elibrary.uty.FilterEnum
import comm.comquas.elibrary.uty.frag.MyOnFragmentInteractionListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import org.json.JSONObject

import retrofit2.HttpException

/**
 * A simple [Fragment] subclass.
 * Use the [ELibraryFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ELibraryFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Set in onAttach together with mContext; dialogs and the API client are built from mContext,
     * and calls wrapped in mContext?.let do nothing while it is null.
     */
    private var listener: MyOnFragmentInteractionListener? = null
    private var mContext: Context? = null
    /**
     * Toggled by showFABMenu and closeFABMenu; the fab click reads it to choose which one to run,
     * and the close animation's end listener reads it so rows reopened mid-animation stay visible.
     */
    internal var isFABOpen = false
    /**
     * A full turn in either direction, so the icon ends at the same visual angle; the end
     * listeners snap the rotation to exactly these values.
     */
    val rotateIconPlus = 360f
    val rotateIconMinus = -360f

    private lateinit var myApiService: ApiService
    /**
     * Created anew in each onCreateView and cleared in onDestroyView, so no reply reaches a
     * destroyed view.
     */
    private lateinit var compositeDisposable: CompositeDisposable
    private lateinit var searchAdapter: SearchAdapter
    /**
     * Replaced by every setupRecycler; callSearch mutates it in place and then notifies
     * searchAdapter, which is constructed with it.
     */
    private lateinit var searchList: MutableList<SearchModel.Data>
    /**
     * Last requested page: incremented by the scroll listener, overwritten by the server's
     * meta.currentPage, stepped back after a failed later page, and reset to 1 by setupRecycler.
     */
    var page = 1

    private var llSubjectFilter: LinearLayout? = null
    /**
     * Parallel to subjectListModel: chip i is built from item i, so the check listener maps a chip
     * to its model by index.
     */
    private var chipSubjectList: ArrayList<Chip>? = null
    private var subjectListModel: ArrayList<SubjectListModel> = ArrayList()
    /**
     * Rebuilt from every selected item on each chip change; Apply stores it in Hawk as a
     * comma-joined string.
     */
    private var selectedSubjectList: ArrayList<Int> = ArrayList()

    private var llResourceFormatFilter: LinearLayout? = null
    private var chipResourceFormatList: ArrayList<Chip>? = null
    private var resourceFormatListModel: ArrayList<ResourceFormatListModel> = ArrayList()
    /**
     * Holds the ids as they are, unlike the subject ids, which are converted with toInt.
     */
    private var selectedResourceFormatList: ArrayList<String> = ArrayList()

    private var loadingDialog: AppCompatDialog? = null
    /**
     * True from subscription until doFinally; the scroll listener starts no further page while it
     * is set.
     */
    private var isLoading = false
    // The list's request in flight, disposed when a new search starts so that its reply never
    // reaches the new list.
    private var searchCall: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        compositeDisposable = CompositeDisposable()

        // onAttach runs before onCreateView, so mContext is already set here; the !! throws only
        // if the host failed that check.
        myApiService = mContext?.let {
            ProvideRetrofit.create(it)
        }!!

        return inflater.inflate(R.layout.fragment_e_library, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reports this fragment's class name to the host through listener.
        fragmentInteractionMessage(javaClass.simpleName)

        setupClickView()

        // Runs after the click wiring and immediately fetches page 1.
        setupRecycler()
    }

    private fun setupClickView() {
        // The main button toggles the menu according to isFABOpen.
        requireView().findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            if (!isFABOpen) {
                showFABMenu()
            } else {
                closeFABMenu()
            }
        }

        // Each sub-button closes the menu first, so the dimmed background is gone before its
        // dialog appears.
        requireView().findViewById<FloatingActionButton>(R.id.fab1).setOnClickListener {
            closeFABMenu()
            createSubjectFilterDialog()
        }

        requireView().findViewById<FloatingActionButton>(R.id.fab2).setOnClickListener {
            closeFABMenu()
            createResourceFormatFilterDialog()
        }

        // Tapping the dimmed background outside the menu closes it.
        requireView().findViewById<View>(R.id.fabBGLayout).setOnClickListener {
            closeFABMenu()
        }

        // Restarts the list from page 1 with the current search text.
        requireView().findViewById<TextView>(R.id.tvSearch).setOnClickListener {
            setupRecycler()
        }

        // The current lists serve as defaults, so with nothing stored they stay empty and the
        // subject dialog dismisses itself; they are read once per view.
        subjectListModel = Hawk.get(FilterEnum.FilterSubject.toString(), subjectListModel)
        resourceFormatListModel = Hawk.get(FilterEnum.FilterResourceFormat.toString(), resourceFormatListModel)
    }

    /**
     * Makes both rows and the background visible before animating, so the rows are seen sliding
     * out; the two dimensions stack them at different offsets above the main button.
     */
    private fun showFABMenu() {
        isFABOpen = true
        requireView().findViewById<LinearLayout>(R.id.fabLayout1).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.fabLayout2).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.fabBGLayout).visibility = View.VISIBLE

        requireView().findViewById<FloatingActionButton>(R.id.fab).animate().rotationBy(rotateIconPlus).setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                if (requireView().findViewById<FloatingActionButton>(R.id.fab).rotation != rotateIconPlus) requireView().findViewById<FloatingActionButton>(R.id.fab).rotation = rotateIconPlus
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })

        requireView().findViewById<LinearLayout>(R.id.fabLayout1).animate().translationY(resources.getDimension(R.dimen.standard_55))
        requireView().findViewById<LinearLayout>(R.id.fabLayout2).animate().translationY(resources.getDimension(R.dimen.standard_100))
    }

    /**
     * The rows stay visible while they slide back and are hidden only in the end listener below.
     */
    private fun closeFABMenu() {
        isFABOpen = false

        requireView().findViewById<View>(R.id.fabBGLayout).visibility = View.GONE

        requireView().findViewById<FloatingActionButton>(R.id.fab).animate().rotationBy(rotateIconMinus)

        requireView().findViewById<LinearLayout>(R.id.fabLayout1).animate().translationY(0f)
        // The listener hangs only on the second row's animator and hides both rows;
        // ViewPropertyAnimator keeps it for later animations of that view, so it also fires after
        // showFABMenu's slide, where the isFABOpen check keeps the rows shown.
        requireView().findViewById<LinearLayout>(R.id.fabLayout2).animate().translationY(0f)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (!isFABOpen) {
                        requireView().findViewById<LinearLayout>(R.id.fabLayout1).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.fabLayout2).visibility = View.GONE
                    }

                    if (requireView().findViewById<FloatingActionButton>(R.id.fab).rotation != rotateIconMinus) requireView().findViewById<FloatingActionButton>(R.id.fab).rotation = rotateIconMinus
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })
    }

    // region filter area
    private fun createSubjectFilterDialog() {
        // A new dialog and chip set are built on every open; setupSubject fills the inflated root
        // with one chip per stored subject.
        val dialog = mContext?.let { AppCompatDialog(it) }
        val view = layoutInflater.inflate(R.layout.dialog_e_library_subject_filter, null)
        dialog?.setContentView(view)

        llSubjectFilter = view.findViewById<View>(R.id.filterRootLinearLayout) as LinearLayout

        setupSubject(subjectListModel)

        dialog?.show()

        // Only dismisses; nothing is written to Hawk or reloaded.
        view.findViewById<TextView>(R.id.tvClear).setOnClickListener {
            dialog?.dismiss()
        }

        // Stores the whole model list with its isSelected flags, so the chips reopen checked, plus
        // the joined ids that callSearch reads, then restarts the list.
        view.findViewById<TextView>(R.id.tvApply).setOnClickListener {
            dialog?.dismiss()

            Hawk.put(FilterEnum.FilterSubject.toString(), subjectListModel)
            Hawk.put(FilterEnum.SelectedSubject.toString(), selectedSubjectList.joinToString(","))

            setupRecycler()
        }

        // With no stored subjects the dialog is dismissed right after show, leaving nothing on
        // screen.
        if (subjectListModel.isEmpty()) dialog?.dismiss()
    }

    /**
     * Same flow as the subject dialog, but the buttons are labelled here and the dialog is not
     * cancelable, so only OK or Cancel closes it.
     */
    private fun createResourceFormatFilterDialog() {
        val dialog = mContext?.let { AppCompatDialog(it) }
        val view = layoutInflater.inflate(R.layout.dialog_e_library_resource_format_filter, null)
        dialog?.setContentView(view)

        llResourceFormatFilter = view.findViewById<View>(R.id.filterRootLinearLayout) as LinearLayout

        setupResourceFormat(resourceFormatListModel)

        view.findViewById<Button>(R.id.btnPositive).text = "OK"
        view.findViewById<Button>(R.id.btnPositive).setOnClickListener {
            dialog?.dismiss()

            Hawk.put(FilterEnum.FilterResourceFormat.toString(), resourceFormatListModel)
            Hawk.put(FilterEnum.SelectedResourceFormat.toString(), selectedResourceFormatList.joinToString(","))

            setupRecycler()
        }

        view.findViewById<Button>(R.id.btnNegative).text = "Cancel"
        view.findViewById<Button>(R.id.btnNegative).visibility = View.VISIBLE
        view.findViewById<Button>(R.id.btnNegative).setOnClickListener {
            dialog?.dismiss()
        }

        dialog?.setCancelable(false)

        dialog?.show()
    }

    /**
     * Swaps in a new list holding the same item objects, so flag changes also reach the objects in
     * data; the chip list is always reset, even when no chips are added.
     */
    private fun setupSubject(data: ArrayList<SubjectListModel>) {
        subjectListModel = ArrayList()
        subjectListModel.addAll(data)

        chipSubjectList = ArrayList()
        if (subjectListModel.size != 0) {
            val chipParentLayout = this@ELibraryFragment.mContext?.let { MyDynamicUty.filterChipGroup(it) }

            // One listener is shared by all chips: it updates the matching item's flag, then
            // rebuilds the id list from scratch so unchecking needs no bookkeeping. Checking the
            // first and third of subjects with ids 3, 7 and 9 gives [3, 9], which Apply stores as
            // "3,9".
            val listener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
                // check if the button for chip selection is checked or unchecked
                chipSubjectList?.forEachIndexed { index, chip ->
                    if (chip.id == buttonView.id) {
                        subjectListModel[index].isSelected = isChecked
                    }
                }

                selectedSubjectList = ArrayList()

                subjectListModel.forEach {
                    if (it.isSelected) {
                        // Items without an id are skipped, so they never reach the query.
                        it.id?.let { id ->
                            selectedSubjectList.add(id.toInt())
                        }
                    }
                }
            }

            for (item in subjectListModel) {
                // Inflated without a parent and then added to the chip group by hand.
                val chipView = LayoutInflater.from(this.mContext).inflate(R.layout.my_chip, null) as Chip
                chipView.text = MyApp.displayMyanmarFont(item.title)

                chipParentLayout?.addView(chipView)

                chipSubjectList?.add(chipView)

                // The stored state is restored before the listener is attached, so restoring it
                // fires no listener.
                if (item.isSelected == true) {
                    chipView.isChecked = item.isSelected
                }

                chipView.setOnCheckedChangeListener(listener)
            }

            // The chip group is wrapped in a padded layout that is appended to the dialog's root.
            val bottomRelativeLayout = this@ELibraryFragment.mContext?.let { MyDynamicUty.createRelativeLinearDefaultPadding(it) }
            bottomRelativeLayout?.addView(chipParentLayout)

            llSubjectFilter?.addView(bottomRelativeLayout)
        }
    }

    /**
     * Mirrors setupSubject for resource formats, with a "Resource Format" title above the chips
     * and horizontal padding taken from myDefaultPadding16.
     */
    private fun setupResourceFormat(data: ArrayList<ResourceFormatListModel>) {
        resourceFormatListModel = java.util.ArrayList()
        resourceFormatListModel.addAll(data)

        chipResourceFormatList = ArrayList()
        if (resourceFormatListModel.size != 0) {
            val chipParentLayout = this@ELibraryFragment.mContext?.let { MyDynamicUty.filterChipGroup(it) }

            val listener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
                // check if the button for chip selection is checked or unchecked
                chipResourceFormatList?.forEachIndexed { index, chip ->
                    if (chip.id == buttonView.id) {
                        resourceFormatListModel[index]?.isSelected = isChecked
                    }
                }

                selectedResourceFormatList = java.util.ArrayList()

                resourceFormatListModel.forEach {
                    if (it.isSelected) {
                        it.id?.let { id ->
                            selectedResourceFormatList!!.add(id)
                        }
                    }
                }
            }

            for (item in resourceFormatListModel) {
                val chipView = LayoutInflater.from(this.mContext).inflate(R.layout.my_chip, null) as Chip
                chipView.text = MyApp.displayMyanmarFont(item.title)

                chipParentLayout?.addView(chipView)

                chipResourceFormatList?.add(chipView)

                if (item.isSelected == true) {
                    chipView.isChecked = item.isSelected
                }

                chipView.setOnCheckedChangeListener(listener)
            }

            llResourceFormatFilter?.addView(this@ELibraryFragment.mContext?.let { MyDynamicUty.filterTitle(it, "Resource Format") })

            val bottomRelativeLayout = this@ELibraryFragment.mContext?.let {
                MyDynamicUty.createRelativeLinearDefaultPadding(
                        it,
                        resources.getDimension(R.dimen.myDefaultPadding16),
                        0f,
                        resources.getDimension(R.dimen.myDefaultPadding16),
                        0f
                )
            }
            bottomRelativeLayout?.addView(chipParentLayout)

            llResourceFormatFilter?.addView(bottomRelativeLayout)
        }
    }
    // endregion

    // region recycler part
    private fun setupRecycler() {
        // Cancels the previous list's request before page resets; doFinally also runs on dispose,
        // so isLoading is cleared and cannot block the new list.
        searchCall?.dispose()
        page = 1

        // The masked size is compared to SIZE_LARGE: a large or extra-large screen gets three
        // columns, a normal phone screen gets two.
        val xlarge = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
        if (xlarge) {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(mContext, 3, RecyclerView.VERTICAL, false)
        } else {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(mContext, 2, RecyclerView.VERTICAL, false)
        }

        // The RecyclerView does not scroll on its own, so the NestedScrollView scrolls it and
        // paging is detected on nsv below.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        ViewCompat.setNestedScrollingEnabled(requireView().findViewById(R.id.recyclerView), false)

        searchList = ArrayList()

        searchAdapter = SearchAdapter(searchList,
                object : MyRecyclerViewRowClickListener {
                    override fun onRowClicked(position: Int) {
                        // Opens the detail screen with the clicked row's id under the "id" extra.
                        startActivity(
                                Intent(mContext, DetailActivity::class.java)
                                        .putExtra("id", searchList[position].id)
                        )
                    }

                })

        // A new listener replaces the old one on every setup, so it always refers to the current
        // adapter.
        requireView().findViewById<NestedScrollView>(R.id.nsv).setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                if (v != null) {
                    // How far the content can scroll: a 3000-pixel child in a 1200-pixel view
                    // gives 1800, and the next page loads when scrollY reaches exactly that.
                    val diff: Int = v.getChildAt(0).measuredHeight - v.measuredHeight
                    if (scrollY == diff) {
                        // load the next page once the bottom is reached
                        if (searchAdapter.isMoreDataAvailable() && !isLoading) {
                            page += 1
                            callSearch()
                        }
                    }
                }
            }
        })

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = searchAdapter

        callSearch()
    }

    private fun callSearch() {
        // Pages from 2 onward first append a placeholder row (last argument, isLoading, true)
        // so the list shows a loading footer; the success handler removes the last item for page
        // >= 2, so this row must stay last until the response arrives.
        if (page >= 2) {
            searchList.add(SearchModel.Data(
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
                    null,
                    null,
                    null,
                    true))

            // Notifies only the inserted placeholder row.
            searchAdapter.notifyItemInserted(searchList.size - 1)
        }

        // Content type and locale always go out; authorization only for non-guest users.
        val headers = mutableMapOf<String, String>()
        headers.putAll(MyBaseActivity.contentTypeH)
        if (!MyBaseActivity.isGuest) {
            headers.putAll(MyBaseActivity.authorizationH)
        }
        headers.putAll(MyBaseActivity.xAppLocaleH)

        val map = mutableMapOf<String, String>()
        // The search key is sent only for non-empty text, after MyApp.convertToUniFont.
        if (requireView().findViewById<EditText>(R.id.edSearch).text.toString().length > 0) map["search"] = MyApp.convertToUniFont(requireView().findViewById<EditText>(R.id.edSearch).text.toString())
        // Filters come from Hawk rather than the in-memory lists, so only applied selections
        // count. With empty text, subjects "3,9", no format and page 2, the query is {subject=3,9,
        // page=2}.
        val subject = Hawk.get(FilterEnum.SelectedSubject.toString(), "")
        if (subject.length > 0) map["subject"] = subject
        val resourceFormat = Hawk.get(FilterEnum.SelectedResourceFormat.toString(), "")
        if (resourceFormat.length > 0) map["resource_format"] = resourceFormat
        map["page"] = page.toString()

        compositeDisposable.add(myApiService.callSearchInELibrary(
                headers, map
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> {
                    // The full-screen spinner is only for page 1; later pages show the placeholder
                    // row instead.
                    if (page == 1) requireView().findViewById<ProgressBar>(R.id.pbProgressBar).visibility = View.VISIBLE
                    isLoading = true
                }).doAfterTerminate(Action {
                    if (page == 1) requireView().findViewById<ProgressBar>(R.id.pbProgressBar).visibility = View.GONE
                }).doFinally(Action {
                    if (page == 1) requireView().findViewById<ProgressBar>(R.id.pbProgressBar).visibility = View.GONE
                    isLoading = false
                }).subscribe(
                        Consumer { listItem ->
                            if (listItem.meta?.currentPage != null) {
                                // The page number follows the server's meta, and a reply without
                                // meta.currentPage changes nothing in the list.
                                page = listItem.meta.currentPage

                                // set data to recyclerview
                                if (page == 1) {
                                    // The footer is shown once the first page has arrived.
                                    requireView().findViewById<View>(R.id.footerDonate).visibility = View.VISIBLE

                                    searchList.addAll(listItem.data as List<SearchModel.Data>)

                                    searchAdapter.notifyDataChanged()

                                    // An empty first page shows a "No Resource Found" dialog over
                                    // the empty grid.
                                    if (listItem.data.isEmpty()) {
                                        this@ELibraryFragment.mContext?.let {
                                            MyDialogUty.showInfoDialog(
                                                    it, null, "", "No Resource Found", "No resource found. Please Try again.", getString(android.R.string.yes)
                                            )
                                        }
                                    }
                                } else {
                                    // Removes the placeholder row added in callSearch, which must
                                    // still be last.
                                    searchList.removeAt(searchList.size - 1)

                                    // A null or empty later page marks the end, so the scroll
                                    // listener stops asking for more.
                                    if ((listItem.data?.size ?: 0) != 0) {
                                        searchList.addAll(listItem.data as List<SearchModel.Data>)
                                    } else {
                                        searchAdapter.setMoreDataAvailable(false)
                                    }
                                    searchAdapter.notifyDataChanged()
                                }
                            }
                        }, Consumer {
                    if (page >= 2) {
                        // Drops the placeholder row and steps back, so the next scroll asks for
                        // the failed page again.
                        searchList.removeAt(searchList.size - 1)
                        searchAdapter.notifyDataChanged()
                        page -= 1
                    }

                    // Defaults to the throwable's message.
                    var errorMessage = it.message

                    if (it is HttpException) {
                        // For HTTP 422 the body's "error" field is used instead; if the body is
                        // missing or is not such JSON, runCatching keeps the default message.
                        if (it.response()?.code() == 422) {
                            errorMessage = runCatching { (JSONObject(it.response()?.errorBody()?.string())).getString("error") }.getOrDefault(errorMessage)
                        }
                    }

                    // The error dialog is shown only while a context is held.
                    this@ELibraryFragment.mContext?.let {
                        MyDialogUty.showInfoDialog(
                                it, null, "", "Error", errorMessage
                                .toString(), getString(android.R.string.yes)
                        )
                    }
                }
        ).also { searchCall = it })
    }
    // endregion

    private fun fragmentInteractionMessage(frag: String) {
        // The host was checked in onAttach, so listener is set unless the fragment is detached.
        listener?.onFragmentInteraction(frag)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement MyOnFragmentInteractionListener, or attaching throws.
        if (context is MyOnFragmentInteractionListener) {
            listener = context
            mContext = context
        } else {
            throw RuntimeException(
                    "$context must implement OnFragmentInteractionListener"
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Only listener is cleared; mContext stays set.
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the disposables keeps callbacks from calling requireView after the view is
        // gone; cleanHistory then resets the filters.
        compositeDisposable.clear()

        cleanHistory()
    }

    private fun cleanHistory() {
        // Unchecks every stored item and stores empty id strings, so the next view starts
        // unfiltered and its dialogs reopen with no chip checked.
        resourceFormatListModel.forEach {
            it.isSelected = false
        }
        Hawk.put(FilterEnum.FilterResourceFormat.toString(), resourceFormatListModel)
        selectedResourceFormatList = ArrayList()
        Hawk.put(FilterEnum.SelectedResourceFormat.toString(), selectedResourceFormatList.joinToString(","))

        subjectListModel.forEach {
            it.isSelected = false
        }
        Hawk.put(FilterEnum.FilterSubject.toString(), subjectListModel)
        selectedSubjectList = ArrayList()
        Hawk.put(FilterEnum.SelectedSubject.toString(), selectedSubjectList.joinToString(","))
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment ELibraryFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                ELibraryFragment().apply {
                    // These keys are read back in onCreate.
                    arguments = Bundle().apply {
                        putString("param1", param1)
                        putString("param2", param2)
                    }
                }
    }
}
