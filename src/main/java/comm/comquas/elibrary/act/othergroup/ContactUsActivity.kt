/*
 * Builds a contact screen that loads the page text and the region list from the API, shows a fixed
 * map marker and colours the required-field markers on the labels. The region spinner is created
 * only after the regions arrive, with a placeholder entry first, so spinner position N maps to
 * regionList[N-1]. The send button validates the fields in order and then posts a JSON body.
 * Confirming the success dialog clears the form and rebuilds the spinner. All three requests share
 * one CompositeDisposable, which is cleared in onDestroy, and one loadingDialog field. They also
 * build the same header map: content type, authorization unless the user is a guest, then locale.
 */
package comm.comquas.elibrary.act.othergroup

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.squareup.picasso.Picasso
import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.dynamicui.MyDynamicUty
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.MyBaseActivity
import comm.comquas.elibrary.call.ProvideRetrofit
import comm.comquas.elibrary.model.RegionStateModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_contact_us.*
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.HttpException
import io.reactivex.schedulers.Schedulers

/**
 * Acts as its own callback for the success dialog and receives the map from the fragment that
 * setupMap wires up.
 */
class ContactUsActivity : MyBaseActivity(), MyDialogUty.MyDialogCallback<String>, OnMapReadyCallback {

    /**
     * Every request shares this field. Each doOnSubscribe dismisses the dialog held here and
     * stores a new one, and each doFinally dismisses whatever is held. At launch the contact and
     * region requests run together, so the second replaces the first dialog, and whichever request
     * finishes first hides it.
     */
    private var loadingDialog: AppCompatDialog? = null

    /**
     * Created on first access, which is the callContactUs call in onCreate, with this activity as
     * argument.
     */
    private val myApiService by lazy { ProvideRetrofit.create(this) }
    /**
     * Must be assigned before any call* method runs, since each adds its subscription here.
     * Touching it earlier throws for an uninitialised lateinit.
     */
    private lateinit var compositeDisposable: CompositeDisposable

    /**
     * Assigned only in onMapReady, so reading it before the map is ready throws.
     */
    private lateinit var mMap: GoogleMap

    /**
     * Stays null until the region list loads, and clearData replaces it with a new spinner.
     */
    private var spinnerRegion: Spinner? = null
    /**
     * Its order fixes the spinner positions, offset by one for the placeholder entry.
     */
    private var regionList: ArrayList<RegionStateModel> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)

        compositeDisposable = CompositeDisposable()
        setupToolbar()
        setupMap()

        // This request and callRegionState run at the same time, and the spinner appears only when
        // the region request succeeds.
        callContactUs()

        // Each of these labels must contain a "*" for addRequireSpannableString to set its span.
        tvName.addRequireSpannableString()
        tvEmail.addRequireSpannableString()
        tvPhoneNumber.addRequireSpannableString()
        tvOrg.addRequireSpannableString()
        tvRegion.addRequireSpannableString()
        tvSubject.addRequireSpannableString()
        tvMessage.addRequireSpannableString()

        callRegionState()
        setupViewClick()
    }

    private fun setupMap() {
        // The cast throws if R.id.map is not a SupportMapFragment. getMapAsync later hands the map
        // to onMapReady on this activity.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    private fun setupViewClick() {

        btnSend.setOnClickListener {
            // Nothing is sent while any required field is empty, and checkIsValid marks only the
            // first empty one.
            if (checkIsValid()) {
                callContactForm()
            }
        }
    }

    private fun callContactForm() {
        // Index 0 of the spinner is the "Please Select" entry, so regions start at 1
        val inputData = JSONObject().apply {
            put("name", etName.text)
            put("email", etEmail.text)
            put("subject", etSubject.text)
            put("message", etMessage.text)
            // Spinner position 0 is the "Please Select" entry, so position N maps to
            // regionList[N-1]. checkIsValid has already rejected position 0 and a missing spinner
            // before this runs, so the index is never -1.
            put("region_state", regionList[spinnerRegion?.selectedItemPosition!!-1].id)
            put("phone_no", etPhoneNumber.text)
            put("organization", etOrg.text)
        }.toString()

        // The JSON string is sent as the raw request body, with the charset given in the media
        // type.
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), inputData)

        // LinkedHashMap keeps insertion order: content type, then authorization for signed-in
        // users, then locale. The other two request methods build the same map.
        val mHeaderMap: LinkedHashMap<String, String> = LinkedHashMap()
        mHeaderMap.putAll(contentTypeH)

        if (!isGuest) {
            mHeaderMap.putAll(authorizationH)
        }

        mHeaderMap.putAll(xAppLocaleH)

        // The success dialog passes this activity as its callback, which is how myDialogCallback
        // can clear the form. The error dialog passes none, so the entered data stays for another
        // attempt.
        compositeDisposable.add(myApiService.callContactForm(mHeaderMap, body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                loadingDialog?.dismiss()
                loadingDialog = MyDialogUty.showLoadingDialog(this)
            }
            .doFinally {
                loadingDialog?.dismiss()
            }
            .subscribe({ contactForm ->
                MyDialogUty.showInfoDialog(
                    context = this,
                    title = "Success",
                    message = contactForm.message.toString(),
                    positiveButtonTitle = getString(android.R.string.yes),
                    callback = this
                )
            }, { e ->
                MyDialogUty.showInfoDialog(
                    context = this,
                    title = "Error",
                    message = e.message.toString(),
                    positiveButtonTitle = getString(android.R.string.yes)
                )
            })
        )

    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        // The title is left blank, and the toolbar's back arrow calls onBackPressed.
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun callContactUs() {
        val mHeaderMap: LinkedHashMap<String, String> = LinkedHashMap()
        mHeaderMap.putAll(contentTypeH)

        if (!isGuest) {
            mHeaderMap.putAll(authorizationH)
        }

        mHeaderMap.putAll(xAppLocaleH)

        compositeDisposable.add(myApiService.callContactUs(mHeaderMap)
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
                tvTitle.text = MyApp.displayMyanmarFontRemoveHTML(it.data?.title.toString())
                tvBody.text = MyApp.displayMyanmarFontRemoveHTML(it.data?.body.toString())

                // The image container becomes visible only when a medium image URL is present;
                // otherwise it keeps the visibility set in the layout.
                if (!it.data?.mediumImage.isNullOrEmpty()) {
                    Picasso.get()
                        .load(it.data?.mediumImage)
                        .placeholder(R.drawable.placeholder_16_9)
                        .into(ivImage)
                    clImage.visibility = View.VISIBLE
                }
            }, {
                var msg = it.message
                if (it is HttpException) {
                    // A 422 response body is read as JSON with an "error" field, and that text
                    // replaces the exception message. Other failures, and a body without it, show
                    // the exception's own message.
                    if (it.response()?.code() == 422) {
                        msg = runCatching { JSONObject(it.response()?.errorBody()?.string()).getString("error") }.getOrDefault(msg)
                    }
                }

                MyDialogUty.showInfoDialog(
                    context = this,
                    title = "Error",
                    message = msg.toString(),
                    positiveButtonTitle = getString(android.R.string.yes)
                )
            })
        )
    }

    private fun callRegionState() {
        val mHeaderMap: LinkedHashMap<String, String> = LinkedHashMap()
        mHeaderMap.putAll(contentTypeH)

        if (!isGuest) {
            mHeaderMap.putAll(authorizationH)
        }

        mHeaderMap.putAll(xAppLocaleH)

        compositeDisposable.add(myApiService.callRegionState(mHeaderMap)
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
                // addAll appends, so the titles line up with regionList only because this runs
                // once per activity.
                regionList.addAll(it)
                val regionTitleList = ArrayList<String>()
                // The placeholder takes position 0. For example, regions [A, B] give titles
                // [Please Select, A, B], and picking B at position 2 sends regionList[1].id.
                regionTitleList.add("Please Select")
                for (region in regionList) {
                    regionTitleList.add(region.title.toString())
                }

                // The spinner is created only after regions load. Until then spinnerRegion is
                // null, which checkIsValid counts as no region chosen.
                spinnerRegion = MyDynamicUty.createSpinner(
                    context = this,
                    params = MyDynamicUty.llLayoutParamsMatchWarp(),
                    list = regionTitleList,
                    popupBackgroundRes = R.drawable.my_spinner_background_contact,
                    textColorRes = R.color.primary_text
                )

                // Added without removing views first, unlike clearData, because this is the first
                // spinner.
                llRegion.addView(spinnerRegion)
            }, {
                var msg = it.message
                if (it is HttpException) {
                    if (it.response()?.code() == 422) {
                        msg = runCatching { JSONObject(it.response()?.errorBody()?.string()).getString("error") }.getOrDefault(msg)
                    }
                }

                MyDialogUty.showInfoDialog(
                    context = this,
                    title = "Error",
                    message = msg.toString(),
                    positiveButtonTitle = getString(android.R.string.yes)
                )
            })
        )
    }

    private fun myToolBarAction(
        toolbarTitle: String = "",
        showImage: Boolean = false
    ) {
        if (showImage) {
            toolbar.title = ""
            ivToolbarImage.visibility = View.VISIBLE
        } else {
            toolbar.title = toolbarTitle
            ivToolbarImage.visibility = View.GONE
        }
    }

    private fun checkIsValid(): Boolean {
        if (etName.text.isEmpty()) {
            // The replace call strips the " *" marker from the label for the message, so "Name *"
            // becomes "Name".
            etName.error = getString(R.string.is_required_formatted, tvName.text.toString().replace(" *", ""))
            return false
        }
        if (etEmail.text.isEmpty()) {
            etEmail.error = getString(R.string.is_required_formatted, tvEmail.text.toString().replace(" *", ""))
            return false
        }
        if (etPhoneNumber.text.isEmpty()) {
            etPhoneNumber.error = getString(R.string.is_required_formatted, tvPhoneNumber.text.toString().replace(" *", ""))
            return false
        }
        if (etOrg.text.isEmpty()) {
            etOrg.error = getString(R.string.is_required_formatted, tvOrg.text.toString().replace(" *", ""))
            return false
        }
        // A null spinner counts as position 0, so the form cannot pass before the regions load.
        // The error is set only when the selected view is a TextView, and the empty string marks
        // it without any message text.
        if ((spinnerRegion?.selectedItemPosition ?: 0) == 0) {
            (spinnerRegion?.selectedView as? TextView)?.error = ""
            return false
        }
        if (etSubject.text.isEmpty()) {
            etSubject.error = getString(R.string.is_required_formatted, tvSubject.text.toString().replace(" *", ""))
            return false
        }

        if (etMessage.text.isEmpty()) {
            etMessage.error = getString(R.string.is_required_formatted, tvMessage.text.toString().replace(" *", ""))
            return false
        }

        return true
    }

    override fun myDialogCallback(action: String, pressOk: Boolean, requireData: String?) {
        // Only action "" with a positive press clears the form, and any other action is ignored.
        when (action) {
            "" -> {
                if (pressOk) {
                    clearData()
                }
            }
        }
    }

    private fun clearData() {
        etName.setText("")
        etEmail.setText("")
        etPhoneNumber.setText("")
        etOrg.setText("")
        etSubject.setText("")
        etMessage.setText("")

        // The spinner is rebuilt from the same regionList rather than reset, so the selection
        // returns to the placeholder. If the regions never loaded, the new spinner holds only the
        // placeholder.
        val regionTitleList = ArrayList<String>()
        regionTitleList.add("Please Select")
        for (region in regionList) {
            regionTitleList.add(region.title.toString())
        }

        spinnerRegion = MyDynamicUty.createSpinner(
            context = this,
            params = MyDynamicUty.llLayoutParamsMatchWarp(),
            list = regionTitleList,
            popupBackgroundRes = R.drawable.my_spinner_background_contact,
            textColorRes = R.color.primary_text
        )

        // Removing the old views first keeps exactly one spinner in llRegion.
        llRegion.removeAllViews()
        llRegion.addView(spinnerRegion)
    }

    // Colours the "*" marker of a required field label red
    private fun TextView.addRequireSpannableString() {
        // indexOf with ignoreCase true finds the first "*". For "Email *" that is index 6, giving
        // a red span over [6, 7). Only that first marker is coloured, and a label without "*"
        // gives -1, which makes setSpan throw.
        val getStr = SpannableString(this.text.toString())
        getStr.setSpan(
            ForegroundColorSpan(Color.RED),
            getStr.toString().indexOf("*", 0, true),
            getStr.toString().indexOf("*", 0, true) + 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        this.text = getStr
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // With all gestures off, the map stays at the position and zoom level 11 set below.
        mMap.uiSettings.setAllGesturesEnabled(false)

        // Add a marker at the ministry and move the camera there
        val ministryOfEducation = LatLng(19.800064, 96.1199)
        mMap.addMarker(MarkerOptions().position(ministryOfEducation).title("Ministry of Education"))
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ministryOfEducation, 11f))
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes every pending request, so no callback touches the views of a destroyed
        // activity, and the container itself stays usable.
        compositeDisposable.clear()
    }
}
