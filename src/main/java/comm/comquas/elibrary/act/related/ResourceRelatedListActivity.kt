/*
 * Shows the resources related to one resource, identified by the "id" extra, and lets the user
 * remove a relation or add new ones. onCreate sets up the toolbar and, when extras exist, the
 * recycler and buttons. setupRecycler creates a fresh list and adapter, then fetches the relations
 * over Retrofit with RxJava and fills the list on the main thread. Removing a relation, or a
 * RESULT_OK from the search screen, rebuilds the whole list by calling setupRecycler again. Every
 * request is held in one CompositeDisposable cleared in onDestroy, and haveChanges decides whether
 * onBackPressed reports RESULT_OK to the caller.
 */
package comm.comquas.elibrary.act.related

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.orhanobut.hawk.Hawk
import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.docagov.uty.itf.MyRecyclerViewRowClickListener2
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.MyBaseActivity
import comm.comquas.elibrary.act.SubmitResourceActivity
import comm.comquas.elibrary.adpt.ResourceRelatedListAdapter
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.model.ResourceRelatedListModel
import comm.comquas.elibrary.model.home.MeModel
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_resource_related_list.*

class ResourceRelatedListActivity : MyBaseActivity() {


    private val myApiService by lazy { ProvideRetrofit.create(this) }
    // Backing list shared with the adapter; each setupRecycler call replaces it with a new empty
    // list, so row positions from the listener index the current list.
    private lateinit var mutableList: MutableList<ResourceRelatedListModel.Data>
    private lateinit var resourceRelatedListAdapter: ResourceRelatedListAdapter

    // Holds every request subscription; it is created in onCreate before any request starts and
    // cleared in onDestroy.
    private lateinit var compositeDisposable: CompositeDisposable
    // Blocking dialog shown only while a removal request runs; any earlier one is dismissed before
    // a new one is shown.
    private var loadingDialog: AppCompatDialog? = null

    // Resource whose relations are listed; it stays 0 when the "id" extra is absent, and it is
    // sent with every request and passed on to the search and submit screens.
    private var resourceId = 0

    // When true, the close button reads "Next" and opens SubmitResourceActivity instead of going
    // back.
    private var isTeacherEducator: Boolean = false

    // Set after a removal, or after a RESULT_OK from the add or submit screen; it makes
    // onBackPressed finish with RESULT_OK.
    private var haveChanges = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resource_related_list)
        setupToolbar()
        compositeDisposable = CompositeDisposable()

        // Without extras, only the toolbar and an error dialog are set up, so no list is loaded
        // and the buttons get no listeners.
        if (intent.extras != null) {
            resourceId = intent.getIntExtra("id", 0)
            setupRecycler()
            setupClickView()
            checkIsTeacherEducator()
        } else {
            MyDialogUty.showInfoDialog(this, null, "", "Error", "Error In pass data.", getString(android.R.string.yes))

        }
    }

    private fun checkIsTeacherEducator() {
        // Reads the stored MeModel under a fixed Hawk key, falling back to an empty MeModel when
        // nothing is stored.
        val myMeModel = Hawk.get("LJKW4nDrCnkfjQKD", MeModel())
        // A null data or type becomes the string "null" here, which never matches, so such users
        // keep the default close behaviour.
        val type = myMeModel.data?.type.toString().toLowerCase()
        if (type == "teacher_educator") {
            isTeacherEducator = true
            findViewById<AppCompatButton>(R.id.btnClose).text = "Next"
        }

    }


    private fun setupClickView() {

        findViewById<AppCompatButton>(R.id.btnAddRelatedResource).setSafeOnClickListener {
            // Request code 991 is matched in onActivityResult, where RESULT_OK reloads the list.
            startActivityForResult(Intent(this, SearchResourceForRelatedActivity::class.java)
                    .putExtra("id", resourceId), 991)
        }
        findViewById<AppCompatButton>(R.id.btnClose).setSafeOnClickListener {
            if (isTeacherEducator) {
                // Request code 992 is matched in onActivityResult, where RESULT_OK leaves this
                // screen with RESULT_OK.
                startActivityForResult(Intent(this, SubmitResourceActivity::class.java)
                        .putExtra("id", resourceId), 992)
            } else {
                onBackPressed()
            }

        }

    }


    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = "Related Resources"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The up arrow goes through onBackPressed, so the haveChanges result is still delivered.
        toolbar.setNavigationOnClickListener {
            this.onBackPressed()
        }
    }

    private fun setupRecycler() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.isNestedScrollingEnabled = false
        ViewCompat.setNestedScrollingEnabled(recyclerView, false)
        // A new list and adapter are made on each call, so a reload after a change starts from
        // empty instead of appending to the old rows.
        mutableList = mutableListOf()
        val listener = object : MyRecyclerViewRowClickListener2 {

            override fun onRowClicked(position: Int) {
            }

            override fun onViewClicked(v: View, position: Int) {
                when (v.id) {
                    R.id.tvRemove -> {
                        MyDialogUty.showSimpleDialog(this@ResourceRelatedListActivity,
                                object : MyDialogUty.MyDialogCallback<String> {
                                    override fun myDialogCallback(action: String, pressOk: Boolean, requireData: String?) {
                                        if (pressOk) {
                                            // The row is looked up when OK is pressed, using the
                                            // position captured at click time; a missing related
                                            // resource sends id 0.
                                            val currentModel = mutableList[position]
                                            val relatedId = currentModel.relatedResource?.id ?: 0
                                            callRemoveResourceRelated(relatedId)
                                        }
                                    }

                                },
                                "",
                                "Remove Resource",
                                "Are you sure you want to remove?",
                                "Ok",
                                "Cancel"
                        )
                    }
                }
            }

        }

        resourceRelatedListAdapter = ResourceRelatedListAdapter(mutableList, listener)
        recyclerView.adapter = resourceRelatedListAdapter
        // The fetch starts last, so its results land in the list and adapter just created.
        callResourceRelated()
    }


    private fun callResourceRelated() {

        val myHeader = mutableMapOf<String, String>()
        // Header maps come from MyBaseActivity, and the authorization header is left out for
        // guests. Because putAll overwrites, a later map wins on a shared key.
        myHeader.putAll(acceptH)
        myHeader.putAll(contentTypeH)
        if (!isGuest)
            myHeader.putAll(authorizationH)
        myHeader.putAll(xAppLocaleH)



        compositeDisposable.add(myApiService.callResourceRelated(myHeader, resourceId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // The progress bar shows from subscription until the request succeeds, fails
                    // or is disposed.
                    pbProgressBar.visibility = View.VISIBLE
                }.doAfterTerminate {
                    pbProgressBar.visibility = View.GONE
                }.doFinally {
                    pbProgressBar.visibility = View.GONE
                }
                .subscribe({
                    // Rows are appended to the current list; since setupRecycler has just made
                    // that list empty, it ends up holding exactly the server's response.
                    mutableList.addAll(it.data as List<ResourceRelatedListModel.Data>)
                    resourceRelatedListAdapter.notifyDataChanged()
                    // The heading doubles as the empty-state message: an empty response gives
                    // centred "No ..." text, otherwise the heading is start-aligned.
                    if (mutableList.isEmpty()) {
                        tvExistingRelatedResource.text = "No ${getString(R.string.related_existing_text)}."
                        tvExistingRelatedResource.gravity = Gravity.CENTER
                    } else {
                        tvExistingRelatedResource.text = getString(R.string.related_existing_text)
                        tvExistingRelatedResource.gravity = Gravity.START
                    }
                }, { t ->
                    MyDialogUty.showInfoDialog(this, null, "", "Error", t.message.toString(), getString(android.R.string.yes))
                })


        )

    }

    fun callRemoveResourceRelated(relatedResourceId: Int) {

        // Marked before the request is sent, so leaving afterwards returns RESULT_OK whatever the
        // removal's outcome.
        haveChanges = true


        val myHeader = mutableMapOf<String, String>()
        myHeader.putAll(acceptH)
        myHeader.putAll(contentTypeH)
        if (!isGuest)
            myHeader.putAll(authorizationH)
        myHeader.putAll(xAppLocaleH)

        // Both the parent resourceId and the related resource's id identify the relation to
        // remove.
        compositeDisposable.add(myApiService.callRemoveResourceRelated(myHeader, resourceId, relatedResourceId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Any earlier loading dialog is dismissed first, so only one stays referenced
                    // and visible.
                    loadingDialog?.dismiss()
                    loadingDialog = MyDialogUty.showLoadingDialog(this)
                    pbProgressBar.visibility = View.VISIBLE
                }.doAfterTerminate {
                    loadingDialog?.dismiss()
                    pbProgressBar.visibility = View.GONE
                }.doFinally {
                    loadingDialog?.dismiss()
                    pbProgressBar.visibility = View.GONE
                }
                .subscribe({
                    MyApp.showToast(it.message)
                    // On success the list is rebuilt and refetched rather than the row being
                    // removed locally.
                    setupRecycler()
                }, { t ->
                    MyDialogUty.showInfoDialog(this, null, "", "Error", t.message.toString(), getString(android.R.string.yes))
                })


        )

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK counts; a cancelled search or submit leaves the list and haveChanges
        // untouched.
        if (requestCode == 991 && resultCode == RESULT_OK) {
            haveChanges = true
            setupRecycler()
        } else if (requestCode == 992 && resultCode == RESULT_OK) {
            haveChanges = true
            // Leaving right after a successful submit passes RESULT_OK on to this screen's caller.
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        if (haveChanges) {
            // The empty Intent carries no data; the caller only sees RESULT_OK.
            setResult(Activity.RESULT_OK, Intent())
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes pending requests so their callbacks no longer touch this screen's views.
        compositeDisposable.clear()
    }


}
