/*
 * Hosts the main screen: a navigation drawer whose contents are built at run time, and a fragment
 * container, flBody, whose fragments it swaps on menu clicks. onCreate caches filter lists in
 * Hawk, empties two external storage directories, builds the drawer header and menus from network
 * data, shows HomeFragment and listens for finished downloads. Drawer rows call back through
 * onParentClicked and onChildClicked, and each secondary screen is shown by popping then re-adding
 * its own named back-stack entry. Shown fragments report back through onFragmentInteraction, which
 * sets the toolbar and the search icon. A download still running when the activity is destroyed is
 * marked INTERRUPTED in Hawk, and the next onCreate offers a retry that myDialogCallback handles.
 */
package comm.comquas.elibrary.act

import android.app.Activity
import android.app.DownloadManager
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.orhanobut.hawk.Hawk
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.dynamicui.MyDynamicUty
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.login.LoginActivity
import comm.comquas.elibrary.act.othergroup.AboutUsActivity
import comm.comquas.elibrary.act.othergroup.ContactUsActivity
import comm.comquas.elibrary.act.othergroup.DisclaimerActivity
import comm.comquas.elibrary.act.othergroup.FAQActivity
import comm.comquas.elibrary.act.profile.ProfileActivity
import comm.comquas.elibrary.call.ApiService
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.frag.ELibraryFragment
import comm.comquas.elibrary.frag.FeatureResourceMoreFragment
import comm.comquas.elibrary.frag.FilterFragment
import comm.comquas.elibrary.frag.HomeFragment
import comm.comquas.elibrary.frag.NewsAndAnnouncementMoreFragment
import comm.comquas.elibrary.frag.NotificationListFragment
import comm.comquas.elibrary.frag.ResourceFormatFragment
import comm.comquas.elibrary.frag.ResourceSubjectFragment
import comm.comquas.elibrary.model.AccessibleRightModel
import comm.comquas.elibrary.model.LogoutModel
import comm.comquas.elibrary.model.MyNavMenuData
import comm.comquas.elibrary.model.ResourceFormatListModel
import comm.comquas.elibrary.model.SubjectListNavModel
import comm.comquas.elibrary.model.home.MeModel
import comm.comquas.elibrary.uty.FilterEnum
import comm.comquas.elibrary.uty.download.DownloadedDataModel
import comm.comquas.elibrary.uty.download.MyDownloadBroadcastReceiver
import comm.comquas.elibrary.uty.download.MyDownloadEnum
import comm.comquas.elibrary.uty.download.MyDownloadUty
import comm.comquas.elibrary.uty.frag.MyOnFragmentInteractionListener
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener
import comm.comquas.elibrary.uty.ui.expandable.MyExpandableAdapter
import comm.comquas.elibrary.uty.ui.expandable.MyExpandableAdapter.MyItemExpandable
import comm.comquas.elibrary.uty.ui.expandable.MyExpandableRecyclerClickListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.lang.reflect.Field

/**
 * Implements the drawer, expandable-row, fragment and dialog callback interfaces, so each of those
 * components reports its clicks to this activity.
 */
class MainActivity : MyBaseActivity(), NavigationView.OnNavigationItemSelectedListener,
    MyExpandableRecyclerClickListener, MyOnFragmentInteractionListener,
    MyDialogUty.MyDialogCallback<String> {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        findViewById<Toolbar>(R.id.toolbar).title = ""
        setSupportActionBar(findViewById(R.id.toolbar))

        // Must be assigned before callSearchFilter, callMe (reached through headerViewAction) and
        // callSubjectListNav add to it, because the field is lateinit and reading it earlier
        // throws.
        compositeDisposable = CompositeDisposable()
        // Starts the filter-list prefetch chain without waiting for it; it only fills Hawk, so the
        // rest of onCreate does not depend on it finishing.
        callSearchFilter()
        // Both directories are deleted recursively on every creation, including the restart that
        // languageChange triggers.
        val externalCache = File(externalCacheDir.toString())
        val externalFile = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        externalCache.deleteRecursively()
        externalFile?.deleteRecursively()

        // Links the drawer to the toolbar's navigation icon; syncState below matches the icon to
        // the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(
            this, findViewById(R.id.drawer_layout), findViewById(R.id.toolbar),
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )

        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()

        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        // Any XML menu items are removed, because the drawer body is built from RecyclerViews
        // added to llNavigationView instead of from the NavigationView menu.
        findViewById<NavigationView>(R.id.nav_view).menu.clear()
        headerViewAction()
        // Asynchronous: the top and bottom drawer menus only appear once this request chain
        // finishes or fails.
        callSubjectListNav()
        addHomeFragment()

        // Registered here and unregistered in onDestroy; the two calls must stay paired for this
        // receiver instance.
        registerReceiver(
            onDownloadCompleteBackground,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        )

        // Falls back to OTHER when no state was saved, so a first launch never shows the retry
        // dialog.
        val downloadState =
            Hawk.get<Int>(MyDownloadEnum.DOWNLOAD_STATE.toString(), MyDownloadEnum.OTHER.state())
        // INTERRUPTED is written only by onDestroy when the previous instance closed while
        // DOWNLOADING; the first string argument is the action key that myDialogCallback matches.
        if (downloadState == MyDownloadEnum.INTERRUPTED.state()) {
            MyDialogUty.showSimpleDialog(
                this,
                this,
                "Srzs1ynQGFPKvyal",
                "Download Interrupted",
                "Application was closed while downloading the resource. Do you want to download it again?",
                "Yes",
                "No"
            )
        }
    }

    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * Created on first use, with this activity passed as the context.
     */
    private val myApiService: ApiService by lazy { ProvideRetrofit.create(this) }
    /**
     * Set by languageChange when the picked language differs from the stored one; only then is the
     * stored value toggled and the activity restarted.
     */
    private var languageChange: Boolean = false
    private var loadingDialog: AppCompatDialog? = null
    /**
     * Kept so a later onResume can dismiss the offline message once the network is back.
     */
    private var snackBar: Snackbar? = null
    /**
     * Request code for SearchableActivity, matched in onActivityResult.
     */
    private val requestSearch = 112
    private val onDownloadCompleteBackground = MyDownloadBroadcastReceiver()

    /**
     * Requests the subject list and then, only after it succeeds, the resource format list,
     * turning each into expandable drawer rows. The authorization header is sent only for
     * non-guests; the locale header is always sent.
     */
    private fun callSubjectListNav() {
        val hHashMap: HashMap<String, String> = LinkedHashMap()
        if (isGuest().not()) hHashMap.putAll(authorizationH)
        hHashMap.putAll(xAppLocaleH)

        val exp: ArrayList<MyItemExpandable> = ArrayList()
        val expRF: ArrayList<MyItemExpandable> = ArrayList()

        compositeDisposable.add(
            myApiService.callSubjectListNav(hHashMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { responseData: SubjectListNavModel ->
                    responseData.data?.forEach { data ->
                        exp.add(
                            MyItemExpandable(
                                1,
                                MyApp.displayMyanmarFont(data?.title.toString()),
                                "exp",
                                data?.id.toString(),
                                null,
                                R.drawable.baseline_inbox_24,
                                false
                            )
                        )
                    }

                    // Returning this Observable from flatMap makes the format request start only
                    // after the subject list arrives.
                    myApiService.callResourceFormatList(hHashMap)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                }.subscribe(
                    { data: ArrayList<ResourceFormatListModel> ->
                        data.forEach { model ->
                            expRF.add(
                                MyItemExpandable(
                                    1,
                                    MyApp.displayMyanmarFont(model?.title.toString()),
                                    "expRF",
                                    model?.id,
                                    null,
                                    R.drawable.baseline_inbox_24,
                                    false
                                )
                            )
                        }

                        // Success path: both lists are complete here.
                        setupNavigationViewTopMenu(exp, expRF)
                    },
                    {
                        // Error path builds the menu from whatever was gathered: if the subject
                        // call failed both lists are empty; if only the format call failed,
                        // subjects are shown with no format rows.
                        setupNavigationViewTopMenu(exp, expRF)
                    }
                )
        )
    }

    /**
     * Adds the top drawer list to llNavigationView and then calls setupNavigationViewBottomMenu,
     * so the drawer always reads top list, divider, heading, bottom list in that order.
     */
    private fun setupNavigationViewTopMenu(
        exp: ArrayList<MyItemExpandable>,
        expRF: ArrayList<MyItemExpandable>
    ) {
        val context = this@MainActivity

        val recyclerView = MyDynamicUty.createRecyclerView(
            context,
            MyDynamicUty.llLayoutParamsMatchWarp(),
            0F
        ).apply {
            layoutManager = LinearLayoutManager(context)
            setHasFixedSize(false)
            // Nested scrolling is turned off so the list does not scroll on its own inside the
            // drawer layout.
            ViewCompat.setNestedScrollingEnabled(this, false)
            // Reads whatever callMe last stored; if nothing is stored yet, the default MeModel has
            // no data, the comparison sees null, and the flag is true.
            val isNotStudentTeacher =
                Hawk.get("LJKW4nDrCnkfjQKD", MeModel()).data?.type != "student_teacher"

            // Clicks from these rows come back to this activity through onParentClicked and
            // onChildClicked.
            adapter =
                MyExpandableAdapter(
                    MyNavMenuData.navigationTopMenuDataList(
                        context,
                        exp,
                        expRF,
                        isNotStudentTeacher
                    ),
                    this@MainActivity
                )
        }

        findViewById<LinearLayoutCompat>(R.id.llNavigationView).addView(recyclerView)

        setupNavigationViewBottomMenu()
    }

    /**
     * Appends a divider, the "other" heading and the static bottom list below the top list.
     */
    private fun setupNavigationViewBottomMenu() {
        findViewById<LinearLayoutCompat>(R.id.llNavigationView).addView(
            MyDynamicUty.createDivider(this@MainActivity)
        )

        findViewById<LinearLayoutCompat>(R.id.llNavigationView).addView(
            MyDynamicUty.createTextView(
                this@MainActivity,
                MyDynamicUty.llLayoutParamsMatchWarp(),
                getString(R.string.home_nav_other),
                18F, 0, true,
                resources.getDimension(R.dimen.linearTBMargin16)
            )
        )

        val context = this@MainActivity
        val recyclerView = MyDynamicUty.createRecyclerView(
            context,
            MyDynamicUty.llLayoutParamsMatchWarp(),
            0F
        ).apply {
            layoutManager = LinearLayoutManager(context)
            setHasFixedSize(false)
            ViewCompat.setNestedScrollingEnabled(this, false)
            adapter = MyExpandableAdapter(
                MyNavMenuData.navigationBottomMenuDataList(
                    context
                ), this@MainActivity
            )
        }

        findViewById<LinearLayoutCompat>(R.id.llNavigationView).addView(recyclerView)
    }

    /**
     * Builds the drawer header. When the key that goLogin deletes is present, callMe fills the
     * header and makes the picture open the profile; otherwise the header shows the guest label
     * and the picture opens the guest dialog.
     */
    private fun headerViewAction() {
        if (Hawk.contains("SVYt2wf3y9ETg6FN"))
            callMe()
        else {
            val headerView = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            headerView.findViewById<ImageView>(R.id.imHeader).setSafeOnClickListener {
                // While the drawer is open, onBackPressed only closes it, so the dialog appears
                // over the plain screen.
                onBackPressed()
                MyDialogUty.defaultActionForGuestUser(this@MainActivity)
            }
            headerView.findViewById<TextView>(R.id.tvName).text = getString(R.string.login_as_guest)
        }

        val headerView = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        val llView = headerView.findViewById<LinearLayout>(R.id.llSelectLanguage)
        llView.setOnClickListener {
            // Item ids 0 and 1 are the values that the click listener below maps to English and
            // Myanmar.
            val popup = PopupMenu(this@MainActivity, llView, Gravity.RIGHT).apply {
                menu.add(1, 0, 0, getString(R.string.language_english)).setIcon(R.mipmap.ic_uk_round)
                menu.add(1, 1, 1, getString(R.string.language_myanmar)).setIcon(R.mipmap.ic_myanmar_round)
            }

            // Force the popup to show item icons through the hidden helper
            try {
                val field: Field = PopupMenu::class.java.getDeclaredField("mPopup")
                field.isAccessible = true
                val menuPopupHelper = field.get(popup)
                menuPopupHelper.javaClass
                    .getDeclaredMethod("setForceShowIcon", Boolean::class.java).invoke(
                    menuPopupHelper,
                    true
                )
            } catch (e: Exception) {
                // Without the helper the popup shows without icons, with the same listener.
            }

            // The listener is attached after show, which still works because item clicks only
            // arrive later.
            popup.show()
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    0 -> languageChange(resources.getString(R.string.selectedEnglishLanguage))
                    1 -> languageChange(resources.getString(R.string.selectedMyanmarLanguage))
                }
                return@setOnMenuItemClickListener true
            }
        }
        // Sets the header flag and label from the stored language.
        setupSelectedLanguage()
    }

    /**
     * English is shown only when the stored value exactly equals selectedEnglishLanguage; any
     * other value, including the empty default, shows Myanmar.
     */
    private fun setupSelectedLanguage() {
        val headerView = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        val imLanguage = headerView.findViewById<ImageView>(R.id.imLanguage)
        val tvLanguage = headerView.findViewById<TextView>(R.id.tvLanguage)

        if (Hawk.get("selected_language", "") == resources.getString(R.string.selectedEnglishLanguage)) {
            imLanguage.setImageResource(R.mipmap.ic_uk_round)
            tvLanguage.text = getString(R.string.language_english)
        } else {
            imLanguage.setImageResource(R.mipmap.ic_myanmar_round)
            tvLanguage.text = getString(R.string.language_myanmar)
        }
    }

    /**
     * Toggles the stored language and restarts the activity when the pick differs from the stored
     * value. Example: stored English, Myanmar picked: they differ, the flag is set, the English
     * branch stores Myanmar, and the activity restarts. Picking the stored language leaves
     * everything unchanged.
     */
    internal fun languageChange(originalLanguage: String) {
        val headerView = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        val imLanguage = headerView.findViewById<ImageView>(R.id.imLanguage)
        val tvLanguage = headerView.findViewById<TextView>(R.id.tvLanguage)

        if (Hawk.get<String>("selected_language", "") != originalLanguage)
            languageChange = true

        if (languageChange) {
            if (Hawk.get("selected_language", "") == resources.getString(R.string.selectedEnglishLanguage)) {
                Hawk.put("selected_language", resources.getString(R.string.selectedMyanmarLanguage))
                imLanguage.setImageResource(R.mipmap.ic_myanmar_round)
                tvLanguage.text = getString(R.string.language_myanmar)
            } else {
                Hawk.put("selected_language", resources.getString(R.string.selectedEnglishLanguage))
                imLanguage.setImageResource(R.mipmap.ic_uk_round)
                tvLanguage.text = getString(R.string.language_english)
            }

            // Finishing and restarting with the same intent makes the new instance read the
            // updated Hawk value and rebuild every view; the header changes just above are only
            // briefly visible.
            val mIntent = intent
            finish()
            startActivity(mIntent)
            overridePendingTransition(R.anim.fade_in_lang, R.anim.fade_out_lang)
        }
    }

    /**
     * Fetches the profile, stores it in Hawk for setupNavigationViewTopMenu and fills the header.
     * Failures are ignored, so the header keeps its layout defaults.
     */
    private fun callMe() {
        val hHashMap: HashMap<String, String> = LinkedHashMap()
        hHashMap.putAll(contentTypeH)
        if (isGuest().not()) hHashMap.putAll(authorizationH)
        hHashMap.putAll(xAppLocaleH)

        compositeDisposable.add(
            myApiService.callMe(hHashMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { model: MeModel ->
                        Hawk.put("LJKW4nDrCnkfjQKD", model)

                        val headerView = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
                        val imHeader = headerView.findViewById<ImageView>(R.id.imHeader)
                        imHeader.setSafeOnClickListener {
                            onBackPressed()
                            goProfileActivity()
                        }

                        // The picture is loaded only for a non-empty thumbnail; a failed load
                        // shows the launcher icon instead.
                        if (!model.data?.thumbImage.isNullOrEmpty()) {
                            Picasso.get().load(model.data?.thumbImage)
                                .error(R.mipmap.ic_launcher_round)
                                .into(imHeader)
                        }

                        headerView.findViewById<TextView>(R.id.tvName).text = model.data?.name
                        headerView.findViewById<TextView>(R.id.tvInstitution).text =
                            model.data?.typeName
                    },
                    {}
                )
        )
    }

    private fun getHint() {
        val hint = ArrayList<String>()
        hint.add("1")
        hint.add("2")
        hint.add("3")
        hint.add("4")
        hint.add("5")
        hint.add("6")

        if (hint.size == 6) {
            hint.removeAt(0)
            hint.add("7")
        }
    }

    private fun setUpMenu1() {
        val menuNav = findViewById<NavigationView>(R.id.nav_view).menu
        val subMenu1 = menuNav.addSubMenu("Settings")

        subMenu1.add(0, 900, 0, "Home").setIcon(
            ContextCompat.getDrawable(this, R.drawable.round_home_24)
        )
        subMenu1.add(0, 900, 0, "Language").setIcon(
            ContextCompat.getDrawable(this, R.drawable.round_font_download_24)
        )
        subMenu1.add(0, 901, 0, "Font Size").setIcon(
            ContextCompat.getDrawable(this, R.drawable.round_format_size_24)
        )
        subMenu1.setGroupCheckable(0, true, true)
    }

    private fun setUpMenu2() {
        val menuNav = findViewById<NavigationView>(R.id.nav_view).menu
        val subMenu1 = menuNav.addSubMenu("Category")

        val subMenuItem = subMenu1.add(0, 800, 0, "All")
        val url = "https://cdn4.iconfinder.com/data/icons/markerstyle_icons/PNG/16px/link.png"

        Picasso.get().load(url).into(object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
                subMenuItem.icon = BitmapDrawable(resources, bitmap)
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
        })

        subMenu1.setGroupCheckable(0, true, true)
    }

    private fun setUpMenu3() {
        val menuNav = findViewById<NavigationView>(R.id.nav_view).menu
        val subMenu1 = menuNav.addSubMenu("Others")

        subMenu1.add(0, 700, 0, "About Us").setIcon(
            ContextCompat.getDrawable(this, R.drawable.round_error_outline_24)
        )
        subMenu1.add(0, 701, 0, "FAQ").setIcon(
            ContextCompat.getDrawable(this, R.drawable.round_live_help_24)
        )
        subMenu1.add(0, 702, 0, "Contact Us").setIcon(
            ContextCompat.getDrawable(this, R.drawable.round_drafts_24)
        )
        subMenu1.add(0, 703, 0, "Disclaimer").setIcon(
            ContextCompat.getDrawable(this, R.drawable.round_feedback_24)
        )

        subMenu1.setGroupCheckable(0, true, true)
    }

    private fun setUpMenu4() {
        val menuNav = findViewById<NavigationView>(R.id.nav_view).menu
        val subMenuItem = menuNav.add(0, 101, 0, "222")

        val url = "https://cdn4.iconfinder.com/data/icons/essential-app-2/16/down-menu-arrow-botton-512.png"

        Picasso.get().load(url).into(object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
                subMenuItem.icon = BitmapDrawable(resources, bitmap)
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
        })
    }

    /**
     * Back first closes an open drawer; only a closed drawer lets the default back behaviour pop
     * fragments or leave.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START))
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        else super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main_menu, menu)
        // showSearchMenu is changed by showSearchMenuIconLogic, whose invalidateOptionsMenu call
        // makes this method run again.
        menu.findItem(R.id.action_search).isVisible = showSearchMenu

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_notification -> {
                // Notifications need the stored key; guests get the guest dialog. The fragment
                // check avoids replacing a notification list that is already on top.
                if (Hawk.contains("SVYt2wf3y9ETg6FN")) {
                    val currentFragment = supportFragmentManager.findFragmentById(R.id.flBody)
                    if (currentFragment !is NotificationListFragment)
                        addNotificationListFragment(getString(R.string.home_nav_notification))
                } else {
                    MyDialogUty.defaultActionForGuestUser(this@MainActivity)
                }
                true
            }
            R.id.action_search -> {
                goSearch()
                true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Opens the search screen with an empty query; its result returns through onActivityResult
     * with requestSearch.
     */
    private fun goSearch() {
        val intent = Intent(this, SearchableActivity::class.java)
        intent.action = Intent.ACTION_SEARCH
        intent.putExtra(SearchManager.QUERY, "")
        startActivityForResult(intent, requestSearch)
    }

    /**
     * Only closes the drawer and reports the item as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            else -> {
            }
        }

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == requestSearch) {
            if (resultCode == Activity.RESULT_OK) {
                // After a successful search, the E-Library screen is rebuilt only when it is the
                // one on top; other screens stay as they are.
                val currentFragment = supportFragmentManager.findFragmentById(R.id.flBody)
                if (currentFragment is ELibraryFragment) addELibraryFragment("E-Library")
            }
        } else if (requestCode == 188 && resultCode == Activity.RESULT_OK) {
            val isPressSettingNotification = data?.getBooleanExtra("notification", false)
            if (isPressSettingNotification!!)
                // When the profile screen did not ask for notifications, the header is refreshed
                // instead, picking up profile changes.
                addNotificationListFragment(getString(R.string.home_nav_notification))
            else
                callMe()

            // The "added" flag swaps in a new HomeFragment, independent of the notification branch
            // above.
            if (data?.getBooleanExtra("added", false) == true) addHomeFragment()
        }
    }

    /**
     * Dispatches top-level drawer rows by their string id; ids not listed below do nothing beyond
     * closing the drawer.
     */
    override fun onParentClicked(id: String, text: String) {
        // Rows "my12" and "my13" leave the drawer open; every other row closes it before acting.
        if (id != "my12" && id != "my13") {
            // Close the drawer when an item is selected
            if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START))
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        }

        when (id) {
            "my10and11" -> {
                val currentFragment = supportFragmentManager.findFragmentById(R.id.flBody)
                if (currentFragment !is ELibraryFragment)
                    addELibraryFragment("E-Library")
            }
            "my10" -> {
                val currentFragment = supportFragmentManager.findFragmentById(R.id.flBody)
                if (currentFragment !is HomeFragment)
                    addHomeFragment()
            }
            "my11" -> {
                // Profile and notifications (below) need the stored key; without it the guest
                // dialog is shown.
                if (Hawk.contains("SVYt2wf3y9ETg6FN"))
                    goProfileActivity()
                else
                    MyDialogUty.defaultActionForGuestUser(this@MainActivity)
            }
            "my14" -> {
                if (Hawk.contains("SVYt2wf3y9ETg6FN")) {
                    val currentFragment = supportFragmentManager.findFragmentById(R.id.flBody)
                    if (currentFragment !is NotificationListFragment)
                        addNotificationListFragment(getString(R.string.home_nav_notification))
                } else {
                    MyDialogUty.defaultActionForGuestUser(this@MainActivity)
                }
            }
            "my15" -> {
                val currentFragment = supportFragmentManager.findFragmentById(R.id.flBody)
                if (currentFragment !is NewsAndAnnouncementMoreFragment)
                    addNewsAndAnnouncementMoreFragment("")
            }
            "my90" -> {
                startActivity(Intent(this@MainActivity, AboutUsActivity::class.java))
            }
            "my91" -> {
                startActivity(Intent(this@MainActivity, FAQActivity::class.java))
            }
            "my92" -> {
                startActivity(Intent(this@MainActivity, ContactUsActivity::class.java))
            }
            "my93" -> {
                startActivity(Intent(this@MainActivity, DisclaimerActivity::class.java))
            }
            "my94" -> {
                // Logout ends in goLogin whether or not the server call succeeds.
                callLogout()
            }
            "my10and11add1" -> {
                goSearch()
            }
        }
    }

    internal fun goProfileActivity() {
        // The result returns to onActivityResult under request code 188.
        startActivityForResult(Intent(this, ProfileActivity::class.java), 188)
    }

    /**
     * Checked subject and format ids gathered across child clicks; they persist for the activity's
     * lifetime and are passed to each new FilterFragment.
     */
    val sSubjectList = ArrayList<String>()
    val sFormatList = ArrayList<String>()

    /**
     * Updates the matching id list from a checkbox change, sorts both lists and then opens a new
     * FilterFragment from them, on uncheck as well as check. A null isCheck leaves the lists
     * unchanged but still reopens the filter.
     */
    override fun onChildClicked(id: String, text: String, slug: String?, isCheck: Boolean?) {
        when (id) {
            "exp" -> {
                // slug stand for id
                if (isCheck != null) {
                    if (isCheck) {
                        sSubjectList.add(slug.toString())
                    } else {
                        // remove drops only the first matching occurrence.
                        sSubjectList.remove(slug.toString())
                    }
                }
            }
            "expRF" -> {
                // slug stand for id
                if (isCheck != null) {
                    if (isCheck) {
                        sFormatList.add(slug.toString())
                    } else {
                        sFormatList.remove(slug.toString())
                    }
                }
            }
        }

        // Sorting keeps the ids in a fixed order whatever order they were checked in.
        sSubjectList.sort()
        sFormatList.sort()

        addFilterFragment(sSubjectList, sFormatList)
    }

    private var showSearchMenu = true

    /**
     * Uses replace without addToBackStack, so the home screen is never a back-stack entry that
     * back can return to.
     */
    private fun addHomeFragment() {
        supportFragmentManager.beginTransaction().replace(
            R.id.flBody, HomeFragment.newInstance("", ""),
            HomeFragment::class.java.simpleName
        ).commit()
    }

    /**
     * Pops the existing ELibraryFragment entry and everything above it, then adds a new one under
     * the same name, so at most one entry of this name is on the stack. Example: stack
     * Notification, ELibrary, Filter becomes Notification, ELibrary. When no entry has the name,
     * nothing is popped.
     */
    private fun addELibraryFragment(title: String) {
        supportFragmentManager.popBackStack(
            ELibraryFragment::class.java.simpleName,
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )

        supportFragmentManager.beginTransaction().add(
            R.id.flBody,
            ELibraryFragment.newInstance(title, ""),
            ELibraryFragment::class.java.simpleName
        ).addToBackStack(
            ELibraryFragment::class.java.simpleName
        ).commit()
    }

    /**
     * Same pop-then-add pattern as addELibraryFragment, passing title and slug to the new
     * fragment.
     */
    private fun addResourceSubjectFragment(title: String, slug: String) {
        supportFragmentManager.popBackStack(
            ResourceSubjectFragment::class.java.simpleName,
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )

        supportFragmentManager.beginTransaction().add(
            R.id.flBody,
            ResourceSubjectFragment.newInstance(title, slug),
            ResourceSubjectFragment::class.java.simpleName
        ).addToBackStack(
            ResourceSubjectFragment::class.java.simpleName
        ).commit()
    }

    /**
     * Same pop-then-add pattern as addELibraryFragment, keyed by ResourceFormatFragment.
     */
    private fun addResourceFormatFragment(title: String, slug: String) {
        supportFragmentManager.popBackStack(
            ResourceFormatFragment::class.java.simpleName,
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )

        supportFragmentManager.beginTransaction().add(
            R.id.flBody,
            ResourceFormatFragment.newInstance(title, slug),
            ResourceFormatFragment::class.java.simpleName
        ).addToBackStack(
            ResourceFormatFragment::class.java.simpleName
        ).commit()
    }

    /**
     * Same pop-then-add pattern, so each child click replaces the previous filter screen instead
     * of stacking another.
     */
    private fun addFilterFragment(subjectList: ArrayList<String>, formatList: ArrayList<String>) {
        supportFragmentManager.popBackStack(
            FilterFragment::class.java.simpleName,
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )

        supportFragmentManager.beginTransaction().add(
            R.id.flBody,
            FilterFragment.newInstance(subjectList, formatList),
            FilterFragment::class.java.simpleName
        ).addToBackStack(
            FilterFragment::class.java.simpleName
        ).commit()
    }

    /**
     * Same pop-then-add pattern; called from the toolbar action, the drawer and the profile
     * result.
     */
    private fun addNotificationListFragment(title: String) {
        supportFragmentManager.popBackStack(
            NotificationListFragment::class.java.simpleName,
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )

        supportFragmentManager.beginTransaction().add(
            R.id.flBody,
            NotificationListFragment.newInstance(title, ""),
            NotificationListFragment::class.java.simpleName
        ).addToBackStack(
            NotificationListFragment::class.java.simpleName
        ).commit()
    }

    /**
     * Same pop-then-add pattern; public so code outside this class can open it.
     */
    fun addFeatureResourceMoreFragment(title: String) {
        supportFragmentManager.popBackStack(
            FeatureResourceMoreFragment::class.java.simpleName,
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )

        supportFragmentManager.beginTransaction().add(
            R.id.flBody,
            FeatureResourceMoreFragment.newInstance(title, ""),
            FeatureResourceMoreFragment::class.java.simpleName
        ).addToBackStack(
            FeatureResourceMoreFragment::class.java.simpleName
        ).commit()
    }

    /**
     * Same pop-then-add pattern; public like addFeatureResourceMoreFragment.
     */
    fun addNewsAndAnnouncementMoreFragment(title: String) {
        supportFragmentManager.popBackStack(
            NewsAndAnnouncementMoreFragment::class.java.simpleName,
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )

        supportFragmentManager.beginTransaction().add(
            R.id.flBody,
            NewsAndAnnouncementMoreFragment.newInstance(title, ""),
            NewsAndAnnouncementMoreFragment::class.java.simpleName
        ).addToBackStack(
            NewsAndAnnouncementMoreFragment::class.java.simpleName
        ).commit()
    }

    /**
     * With showImage the toolbar shows the image and an empty title; otherwise it shows the given
     * title and hides the image.
     */
    private fun myToolBarAction(title: String? = "", showImage: Boolean = false) {
        if (showImage) {
            findViewById<Toolbar>(R.id.toolbar).title = ""
            findViewById<AppCompatImageView>(R.id.ivToolbarImage).visibility = View.VISIBLE
        } else {
            findViewById<Toolbar>(R.id.toolbar).title = title
            findViewById<AppCompatImageView>(R.id.ivToolbarImage).visibility = View.GONE
        }
    }

    /**
     * Sets the toolbar by the type of the fragment now in flBody: home and E-Library show the
     * image, the feature and notification lists show the passed text as title, and other fragments
     * leave the toolbar unchanged.
     */
    override fun onFragmentInteraction(from: String?) {
        when {
            supportFragmentManager.findFragmentById(R.id.flBody) is HomeFragment -> {
                myToolBarAction(showImage = true)
            }
            supportFragmentManager.findFragmentById(R.id.flBody) is FeatureResourceMoreFragment -> {
                myToolBarAction(from)
            }
            supportFragmentManager.findFragmentById(R.id.flBody) is ELibraryFragment -> {
                myToolBarAction(showImage = true)
            }
            supportFragmentManager.findFragmentById(R.id.flBody) is NotificationListFragment -> {
                myToolBarAction(from)
            }
        }

        // This check runs after the one above, so the news screen's name as from forces the image
        // and hides search; any other value shows search.
        if (from == NewsAndAnnouncementMoreFragment::class.java.simpleName) {
            myToolBarAction(showImage = true)
            showSearchMenuIconLogic(false)
        } else
            showSearchMenuIconLogic(true)
    }

    private fun showSearchMenuIconLogic(show : Boolean) {
        showSearchMenu = show
        invalidateOptionsMenu()
    }

    /**
     * Restarts the download saved in Hawk; when no model is stored, or it has no url, only a toast
     * is shown.
     */
    private fun downloadAgain() {
        val model = DownloadedDataModel()
        val mModel = Hawk.get(MyDownloadEnum.CURRENT_DOWNLOADING_DATA_MODEL.toString(), model)

        if (mModel.url != null)
            MyDownloadUty.startDownloading(this, mModel)
        else
            MyApp.showToast("Enable to start download...")
    }

    /**
     * Only the interrupted-download dialog is handled. Answering no stores READY, so onCreate,
     * which prompts only on INTERRUPTED, does not ask again.
     */
    override fun myDialogCallback(action: String, pressOk: Boolean, requireData: String?) {
        if (action == "Srzs1ynQGFPKvyal") {
            if (pressOk)
                downloadAgain()
            else
                Hawk.put(MyDownloadEnum.DOWNLOAD_STATE.toString(), MyDownloadEnum.READY.state())
        }
    }

    /**
     * Sends the logout request; the server's message is shown only on success, but both outcomes
     * continue to goLogin.
     */
    private fun callLogout() {
        val hHashMap: HashMap<String, String> = LinkedHashMap()
        if (isGuest().not()) hHashMap.putAll(authorizationH)
        hHashMap.putAll(xAppLocaleH)

        compositeDisposable.add(
            myApiService.callLogout(hHashMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { model: LogoutModel ->
                        MyApp.showToast(model.message)
                        goLogin()
                    },
                    {
                        goLogin()
                    }
                )
        )
    }

    /**
     * Deleting the key makes every later guest check treat the user as a guest; finish removes
     * this screen so back does not return to it.
     */
    private fun goLogin() {
        Hawk.delete("SVYt2wf3y9ETg6FN")

        startActivity(Intent(this@MainActivity, LoginActivity::class.java))
        finish()
    }

    /**
     * Checks connectivity on every resume: offline shows an indefinite message kept in snackBar,
     * online dismisses the one kept from an earlier resume.
     */
    override fun onResume() {
        super.onResume()

        if (isOnline().not()) {
            snackBar = Snackbar.make(
                findViewById(android.R.id.content),
                "Your network is unavailable. Check your mobile data or wifi connection.",
                Snackbar.LENGTH_INDEFINITE
            )
            snackBar?.show()
        } else
            snackBar?.dismiss()
    }

    private fun isOnline(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo

        // False when there is no active network at all.
        return activeNetwork != null && activeNetwork.isConnected
    }

    /**
     * Runs five requests one after another (year/study/teaching, subject, license, resource
     * format, accessible right), saving each result under its FilterEnum key before the next
     * starts. A failure stops the chain with no message: earlier results stay saved and later keys
     * keep their previous values.
     */
    private fun callSearchFilter() {
        val hHashMap: HashMap<String, String> = LinkedHashMap()
        if (isGuest().not()) hHashMap.putAll(authorizationH)
        hHashMap.putAll(xAppLocaleH)

        compositeDisposable.add(
            myApiService.callYearStudyTeachingList(hHashMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { responseData ->
                    Hawk.put(FilterEnum.FilterYearStudyTeaching.toString(), responseData)

                    myApiService.callSubjectList(hHashMap)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                }.flatMap { responseData ->
                    Hawk.put(FilterEnum.FilterSubject.toString(), responseData)

                    myApiService.callLicenseList(hHashMap)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                }.flatMap { responseData ->
                    Hawk.put(FilterEnum.FilterLicense.toString(), responseData)
                    // The saved license position is cleared because the list was just replaced, so
                    // a position picked against the old list is not applied to the new one.
                    Hawk.delete(FilterEnum.SelectedHistoryLicensePosition.toString())

                    myApiService.callResourceFormatList(hHashMap)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                }.flatMap { responseData ->
                    Hawk.put(FilterEnum.FilterResourceFormat.toString(), responseData)
                    // Same reset for the saved resource format position.
                    Hawk.delete(FilterEnum.SelectedHistoryResourceFormatPosition.toString())

                    myApiService.callAccessibleRight(hHashMap)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                }
                .subscribe(
                    { data: ArrayList<AccessibleRightModel> ->
                        Hawk.put(FilterEnum.AccessibleRight.toString(), data)
                    },
                    {}
                )
        )
    }

    private fun myTest() {
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes pending requests so their callbacks do not reach the views of this destroyed
        // instance.
        compositeDisposable.clear()

        unregisterReceiver(onDownloadCompleteBackground)
        val downloadState =
            Hawk.get<Int>(MyDownloadEnum.DOWNLOAD_STATE.toString(), MyDownloadEnum.OTHER.state())
        // Only a download still in progress is marked INTERRUPTED; the next onCreate reads this
        // mark and offers to start it again.
        if (downloadState == MyDownloadEnum.DOWNLOADING.state())
            Hawk.put(MyDownloadEnum.DOWNLOAD_STATE.toString(), MyDownloadEnum.INTERRUPTED.state())
    }

}
