/*
 * Collects the first page of a resource upload form and hands it to UploadResource2Activity. The
 * page has text fields, a publishing year from a picker dialog, an optional publishing month,
 * suitable years from a multi-choice dialog, and a license. onCreate reads the action type, loads
 * any existing model for edit or new-version, builds the license and month spinners, and then
 * calls setupClick, which wires listeners and prefills fields; the spinners must exist before the
 * prefill selects positions in them. ecYearSelected holds zero-based positions into
 * suitableYearHashMap and is shared by the dialog, the prefill and the model builder. On Next,
 * checkIsValid gates goUploadResource2, which starts the second page for request code 188;
 * onActivityResult either finishes with the returned id or keeps that page's data for the next
 * attempt.
 */
package comm.comquas.elibrary.act

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import com.google.gson.Gson
import com.orhanobut.hawk.Hawk
import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.dynamicui.MyDynamicUty
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.model.LicenseListModel
import comm.comquas.elibrary.model.UploadResource1DataModel
import comm.comquas.elibrary.model.UploadResource2DataModel
import comm.comquas.elibrary.uty.FilterEnum
import comm.comquas.elibrary.uty.ResourceEnum
import comm.comquas.elibrary.uty.recy.setSafeOnClickListener
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Random

/**
 * Implements MyDialogCallback so the year picker can report the chosen year back through
 * myDialogCallback.
 */
class UploadResource1Activity : MyBaseActivity(), MyDialogUty.MyDialogCallback<String> {
    private var spinnerLicense: Spinner? = null
    private var spinnerPublishingMonth: Spinner? = null
    /**
     * Holds the model passed as "data", set only for edit or new-version. Otherwise it stays null,
     * and goUploadResource2 falls back to defaults such as 0 and -1 for the fields it copies from
     * here.
     */
    private var uploadResource1DataModel: UploadResource1DataModel? = null
    /**
     * Holds the ResourceEnum name from the intent. It is compared with ResourceEdit and
     * ResourceNewVersion to decide whether to prefill, and it is forwarded in the built model.
     */
    private var actionType = ""
    private var licenseList: ArrayList<LicenseListModel> = arrayListOf()

    /**
     * Keys are the values stored in the model's suitableYear, and values are the labels shown. The
     * linked map keeps insertion order, which fixes each entry's position, so position 0 is key
     * "1".
     */
    private val suitableYearHashMap = linkedMapOf(
        Pair("1", "Year 1"),
        Pair("2", "Year 2"),
        Pair("3", "Year 3"),
        Pair("4", "Year 4")
    )

    /**
     * Zero-based positions into suitableYearHashMap for the chosen years. For example, a stored
     * suitableYear of ["1","3"] becomes [0, 2] here and is shown as "Year 1,Year 3".
     */
    private val ecYearSelected = arrayListOf<Int>()
    /**
     * Set to true once the second page returns cancelled, so the data it held is sent back to it
     * on the next forward step.
     */
    private var haveSelectedData = false
    /**
     * Latest data from the second page, sent back to it as JSON. It starts as an empty model.
     */
    private var uploadResource2DataModel = UploadResource2DataModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_resource1)
        setupToolbar()
        if (intent.extras != null) {
            actionType = intent.getStringExtra(ResourceEnum::class.java.simpleName)
            if (actionType == ResourceEnum.ResourceEdit.toString() || actionType == ResourceEnum.ResourceNewVersion.toString()) {
                // Only these two action types carry an existing model under "data".
                uploadResource1DataModel = intent.extras!!.getParcelable("data")
            }
            setupForEducationCollege()
            // Licenses come from the Hawk cache. If the cache has none, the empty licenseList is
            // the default, and no license spinner is created, so Next stops at the license check.
            setupLicense(Hawk.get(FilterEnum.FilterLicense.toString(), licenseList))
            setupPublishingMonth()
            // Runs after both spinners are built, because its prefill sets selections on them.
            setupClick()
        } else {
            // Without extras, none of the fields, spinners or listeners are set up.
            MyDialogUty.showInfoDialog(this, null, "", "Error", "Error In pass data.", getString(android.R.string.yes))
        }
    }

    private fun setupLicense(data: ArrayList<LicenseListModel>) {
        // A fresh list is made before copying. When Hawk returns the default, data is the old
        // licenseList object, and the copy still works.
        licenseList = arrayListOf()
        licenseList.addAll(data)
        if (licenseList.isNotEmpty()) {
            val list = arrayListOf<String>()
            // The placeholder takes position 0, so spinner position p maps to licenseList[p - 1].
            list.add("Select License")
            licenseList.forEach {
                list.add(it.title.toString())
            }
            spinnerLicense = MyDynamicUty.createSpinner(this, MyDynamicUty.llLayoutParamsMatchWarp(), list, paddingHorizontal = resources.getDimension(R.dimen.myDefaultPadding16))
            findViewById<LinearLayoutCompat>(R.id.llLicenseType)?.addView(spinnerLicense)
        }
    }

    private fun setupPublishingMonth() {
        val list = arrayListOf<String>()
        // With the placeholder at position 0, position n holds month n, so the selected text
        // parses straight to the month number.
        list.add("Select Publishing Month")
        for (i in 1..12) {
            list.add("$i")
        }
        spinnerPublishingMonth = MyDynamicUty.createSpinner(this, MyDynamicUty.llLayoutParamsMatchWarp(), list, paddingHorizontal = resources.getDimension(R.dimen.myDefaultPadding16))
        findViewById<LinearLayoutCompat>(R.id.llPublishingMonth)?.addView(spinnerPublishingMonth)
    }

    private fun setupForEducationCollege() {
        // TYPE_NULL keeps the soft keyboard from opening, so the text comes only from the
        // multi-select dialog.
        findViewById<EditText>(R.id.etSuitableYear).inputType = InputType.TYPE_NULL
        findViewById<EditText>(R.id.etSuitableYear).setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    this.showMultiSelectDialog(
                        this,
                        null,
                        "",
                        suitableYearHashMap,
                        title = this.getString(R.string.upload_resource_suitable_year_hint)
                    )
                    // Returning true consumes the release. Other touch events return false so the
                    // view still handles them.
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Builds the checked state from ecYearSelected and updates that list as boxes change. On OK it
     * writes the sorted labels into etSuitableYear.
     */
    private fun showMultiSelectDialog(
        activity: Activity,
        myDialogCallback: MyDialogUty.MyDialogCallback<String>?,
        action: String,
        dataHashMap: LinkedHashMap<String, String>,
        positiveText: String = "Ok",
        title: String? = null
    ) {
        val keyValue = arrayListOf<String>()
        val showValue = arrayListOf<String>()
        val ecYearSelectedKeyValue = arrayListOf<String>()
        val ecYearSelectedShowValue = arrayListOf<String>()

        dataHashMap.forEach {
            keyValue.add(it.key)
            showValue.add(it.value)
        }

        val showValuesArray = showValue.toTypedArray<CharSequence>()

        // checkedItems holds one checked flag per map entry. The indexes in ecYearSelected are zero-based
        // positions in suitableYearHashMap, and each one must be below its size, or this write
        // goes out of bounds.
        val checkedItems = BooleanArray(dataHashMap.size)
        // Sorting here only orders the list. Each index is then marked checked at its own
        // position.
        ecYearSelected.sort()
        for (i in ecYearSelected) {
            checkedItems[i] = true
        }
        AlertDialog.Builder(activity).apply {
            setTitle(title)
            // The dialog cannot be cancelled and has no negative button, so OK is the only way
            // out. Changes made while it is open stay in ecYearSelected.
            setCancelable(false)
            setMultiChoiceItems(showValuesArray, checkedItems) { _, which, isChecked ->
                if (isChecked) {
                    ecYearSelectedKeyValue.add(keyValue[which])
                    ecYearSelectedShowValue.add(showValue[which])
                    // ecYearSelected changes at once on each tick, not only when OK is pressed.
                    ecYearSelected.add(which)
                } else {
                    ecYearSelectedKeyValue.remove(keyValue[which])
                    ecYearSelectedShowValue.remove(showValue[which])
                    // On a MutableList<Int>, remove removes the element equal to which, not the
                    // item at that index; removeAt is the index form.
                    ecYearSelected.remove(which)
                }
            }

            setPositiveButton(positiveText) { _, _ ->
                ecYearSelected.sort()

                val list = arrayListOf<String>()
                ecYearSelected.forEach {
                    list.add(suitableYearHashMap.values.toTypedArray()[it])
                }
                findViewById<EditText>(R.id.etSuitableYear).setText(list.joinToString(","))
            }
        }.show()
    }

    private fun setupClick() {
        findViewById<EditText>(R.id.etPublishingYear).inputType = InputType.TYPE_NULL
        // Same touch handling as the suitable-year field: typing is off, and a release opens the
        // year picker.
        findViewById<EditText>(R.id.etPublishingYear).setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    // The action string is the key that myDialogCallback matches to route the
                    // picked year into etPublishingYear.
                    MyDialogUty.yearPickerDialog(this, this, "BuddKdhM2eUykaT3", "Pick Publish Year", "Pick")
                    true
                }
                else -> false
            }
        }

        findViewById<AppCompatButton>(R.id.btnNext).setSafeOnClickListener {
            goUploadResource2()
        }

        // Tapping the ll2 container takes the same validated step as the Next button.
        findViewById<LinearLayout>(R.id.ll2).setSafeOnClickListener {
            goUploadResource2()
        }

        // Prefill only happens for edit and new-version, the only modes where a model was read.
        if (actionType == ResourceEnum.ResourceEdit.toString() || actionType == ResourceEnum.ResourceNewVersion.toString()) {
            if (!checkIsNull(uploadResource1DataModel?.title)) {
                findViewById<EditText>(R.id.etTitle).setText(uploadResource1DataModel?.title.toString())
            }
            if (!checkIsNull(uploadResource1DataModel?.strand)) {
                findViewById<EditText>(R.id.etStrand).setText(uploadResource1DataModel?.strand.toString())
            }
            if (!checkIsNull(uploadResource1DataModel?.lesson)) {
                findViewById<EditText>(R.id.etLesson).setText(uploadResource1DataModel?.lesson.toString())
            }
            if (!checkIsNull(uploadResource1DataModel?.subStrand)) {
                findViewById<EditText>(R.id.etSubStrand).setText(uploadResource1DataModel?.subStrand.toString())
            }
            if (!checkIsNull(uploadResource1DataModel?.author)) {
                findViewById<EditText>(R.id.etAuthor).setText(uploadResource1DataModel?.author.toString())
            }
            if (!checkIsNull(uploadResource1DataModel?.publisher)) {
                findViewById<EditText>(R.id.etPublisher).setText(uploadResource1DataModel?.publisher.toString())
            }
            // A stored publishing year of 0 leaves the field empty.
            if (uploadResource1DataModel == null || uploadResource1DataModel?.publishingYear != 0) {
                findViewById<EditText>(R.id.etPublishingYear).setText(uploadResource1DataModel?.publishingYear.toString())
            }
            // A stored month of 0 leaves the placeholder selected. Months 1 to 12 match spinner
            // positions directly.
            if (uploadResource1DataModel == null || uploadResource1DataModel?.publishingMonth != 0) {
                spinnerPublishingMonth?.setSelection(uploadResource1DataModel?.publishingMonth ?: 0)
            }


            uploadResource1DataModel?.suitableYear?.forEach {
                // Stored keys run from "1" to "4", so subtracting 1 gives the position; "4"
                // becomes 3 and shows as "Year 4". A key that is not a whole number makes toInt
                // throw.
                ecYearSelected.add(it.toInt() - 1)
            }
            ecYearSelected.sort()
            val list = arrayListOf<String>()
            ecYearSelected.forEach {
                list.add(suitableYearHashMap.values.toTypedArray()[it])
            }

            // Uses the same comma-joined label format that the dialog's OK button writes.
            findViewById<EditText>(R.id.etSuitableYear).setText(list.joinToString(","))


            if (!checkIsNull(uploadResource1DataModel?.url)) {
                findViewById<EditText>(R.id.etURL).setText(uploadResource1DataModel?.url.toString())
            }
            if (!checkIsNull(uploadResource1DataModel?.additionalInfo)) {
                findViewById<EditText>(R.id.etAdditionalInformation).setText(uploadResource1DataModel?.additionalInfo.toString())
            }

            // Spinner position 0 is the "Select License" placeholder.
            var selectedLicense = 0
            // If several ids match, the last one wins. If none match, selectedLicense stays 0 and
            // the spinner lands on the first real license at position 1.
            licenseList.forEachIndexed { i, licenseListModel ->
                if (licenseListModel.id?.toString()?.equals(uploadResource1DataModel?.licenseId)!!) {
                    selectedLicense = i
                }
            }
            spinnerLicense?.setSelection(selectedLicense + 1)

            // The license row is hidden in these modes, but its spinner still holds the prefilled
            // selection that checkIsValid and goUploadResource2 read.
            findViewById<LinearLayoutCompat>(R.id.llLicenseType).visibility = View.GONE


            if (!checkIsNull(uploadResource1DataModel?.keywords)) {
                findViewById<EditText>(R.id.etKeyword).setText(uploadResource1DataModel?.keywords.toString())
            }
            if (!checkIsNull(uploadResource1DataModel?.description)) {
                findViewById<EditText>(R.id.etDescription).setText(uploadResource1DataModel?.description.toString())
            }
        }
        // These listeners are added after the prefill, so the setText calls above do not trigger
        // them. Each later change sets or clears the required error.
        addRequireChangedListener(findViewById(R.id.etTitle))
        addRequireChangedListener(findViewById(R.id.etStrand))
        addRequireChangedListener(findViewById(R.id.etLesson))
        addRequireChangedListener(findViewById(R.id.etSubStrand))
        addRequireChangedListener(findViewById(R.id.etAuthor))
        addRequireChangedListener(findViewById(R.id.etSuitableYear))
        addRequireChangedListener(findViewById(R.id.etDescription))
    }

    private fun goUploadResource2() {
        if (!checkIsValid()) return
        val model = UploadResource1DataModel()
        model.apply {
            title = findViewById<EditText>(R.id.etTitle).text.toString()
            strand = findViewById<EditText>(R.id.etStrand).text.toString()
            lesson = findViewById<EditText>(R.id.etLesson).text.toString()
            subStrand = findViewById<EditText>(R.id.etSubStrand).text.toString()
            author = findViewById<EditText>(R.id.etAuthor).text.toString()
            publisher = findViewById<EditText>(R.id.etPublisher).text.toString()
            // checkIsValid has already rejected an empty year, and only the picker fills this
            // field.
            publishingYear = findViewById<EditText>(R.id.etPublishingYear).text.toString().toInt()


            val list = arrayListOf<String>()
            ecYearSelected.forEach {
                // Converts positions back to keys, not labels. Position 2 becomes "3".
                list.add(suitableYearHashMap.keys.toTypedArray()[it])
            }

            suitableYear = list
            url = findViewById<EditText>(R.id.etURL).text.toString()
            additionalInfo = findViewById<EditText>(R.id.etAdditionalInformation).text.toString()
            // Subtracting 1 skips the "Select License" placeholder. checkIsValid has already
            // rejected position 0 and a missing spinner.
            licenseId = licenseList[spinnerLicense?.selectedItemPosition!! - 1].id.toString()
            // etSlug is not validated and is sent exactly as typed.
            slug = findViewById<EditText>(R.id.etSlug).text.toString()
            description = findViewById<EditText>(R.id.etDescription).text.toString()
            // With the placeholder selected, publishingMonth keeps the model's default.
            if (spinnerPublishingMonth?.selectedItemPosition != 0) {
                publishingMonth = spinnerPublishingMonth?.selectedItem.toString().toInt()
            }

            keywords = findViewById<EditText>(R.id.etKeyword).text.toString()
            // Inside apply, this.actionType is the model's property. The qualified this reads the
            // activity's value.
            this.actionType = this@UploadResource1Activity.actionType
            // Fields this page does not edit are copied from the loaded model, so an edit keeps
            // them. When no model was loaded, the defaults after ?: are used.
            subject = uploadResource1DataModel?.subject
            accessibleRight = uploadResource1DataModel?.accessibleRight
            allowFeedBack = uploadResource1DataModel?.allowFeedBack
            allowDownload = uploadResource1DataModel?.allowDownload
            allowEdit = uploadResource1DataModel?.allowEdit
            resourceFormat = uploadResource1DataModel?.resourceFormat
            resourceId = uploadResource1DataModel?.resourceId ?: 0
            coverImage = uploadResource1DataModel?.coverImage
            previewFile = uploadResource1DataModel?.previewFile
            mediaFile = uploadResource1DataModel?.mediaFile
            published = uploadResource1DataModel?.published ?: 0
            approvalStatus = uploadResource1DataModel?.approvalStatus ?: -1
            isFeatured = uploadResource1DataModel?.isFeatured ?: 0
            isLocked = uploadResource1DataModel?.isLocked ?: 0
        }
        // The request code 188 is matched in onActivityResult. The second page gets this model
        // plus its own earlier data as JSON.
        startActivityForResult(Intent(this, UploadResource2Activity::class.java).putExtra("data", model).apply {
            putExtra("haveSelectedData", haveSelectedData)
            putExtra("selectedData", Gson().toJson(uploadResource2DataModel))
        }, 188)
    }

    private fun addRequireChangedListener(editText: EditText) {
        editText.addTextChangedListener {
            // The error message is the is_required_formatted string filled with the field's hint.
            editText.error = if (it.count() > 0) null else getString(R.string.is_required_formatted, editText.hint)
        }
    }

    /**
     * Checks the required fields in page order and stops at the first failure, marking it and
     * scrolling to it. If a publishing month was chosen, it then rejects a month later than now.
     */
    private fun checkIsValid(): Boolean {
        findViewById<EditText>(R.id.etTitle).let {
            if (it.text.isEmpty()) {
                it.error = getString(R.string.is_required_formatted, it.hint)
                findViewById<NestedScrollView>(R.id.nsv).scrollTo(0, it.top)
                return false
            }
        }
        findViewById<EditText>(R.id.etStrand).let {
            if (it.text.isEmpty()) {
                it.error = getString(R.string.is_required_formatted, it.hint)
                findViewById<NestedScrollView>(R.id.nsv).scrollTo(0, it.top)
                return false
            }
        }
        findViewById<EditText>(R.id.etLesson).let {
            if (it.text.isEmpty()) {
                it.error = getString(R.string.is_required_formatted, it.hint)
                findViewById<NestedScrollView>(R.id.nsv).scrollTo(0, it.top)
                return false
            }
        }
        findViewById<EditText>(R.id.etSubStrand).let {
            if (it.text.isEmpty()) {
                it.error = getString(R.string.is_required_formatted, it.hint)
                findViewById<NestedScrollView>(R.id.nsv).scrollTo(0, it.top)
                return false
            }
        }
        findViewById<EditText>(R.id.etAuthor).let {
            if (it.text.isEmpty()) {
                it.error = getString(R.string.is_required_formatted, it.hint)
                findViewById<NestedScrollView>(R.id.nsv).scrollTo(0, it.top)
                return false
            }
        }
        findViewById<EditText>(R.id.etPublishingYear).let {
            if (it.text.isEmpty()) {
                it.error = getString(R.string.is_required_formatted, it.hint)
                findViewById<NestedScrollView>(R.id.nsv).scrollTo(0, it.top)
                return false
            }
        }
        findViewById<EditText>(R.id.etSuitableYear).let {
            if (it.text.isEmpty()) {
                it.error = getString(R.string.is_required_formatted, it.hint)
                findViewById<NestedScrollView>(R.id.nsv).scrollTo(0, it.top)
                return false
            }
        }
        // A license list that failed to load leaves no spinner, which counts as no license chosen.
        spinnerLicense.let {
            if ((it?.selectedItemPosition ?: 0) == 0) {
                (it?.selectedView as? TextView)?.error = ""
                // top is the view's offset within its parent, used here as the scroll target.
                findViewById<NestedScrollView>(R.id.nsv).scrollTo(0, it?.top ?: 0)
                return false
            }
        }
        findViewById<EditText>(R.id.etDescription).let {
            if (it.text.isEmpty()) {
                it.error = getString(R.string.is_required_formatted, it.hint)
                findViewById<NestedScrollView>(R.id.nsv).scrollTo(0, it.top)
                return false
            }
        }
        // With no month chosen, the date check below is skipped.
        if (spinnerPublishingMonth?.selectedItemPosition == 0) {
            return true
        }

        // The chosen publishing month and year must not lie in the future.
        var currentYear = Calendar.getInstance().get(Calendar.MONTH).toString()
        if (findViewById<EditText>(R.id.etPublishingYear).text?.isNotEmpty() == true) {
            currentYear = findViewById<EditText>(R.id.etPublishingYear).text.toString()
        }

        // Builds a date from today's day of month, the chosen month and the entered year. Month 6
        // of next year falls after now and is rejected, while any month of an earlier year passes.
        val str1 = "${Calendar.getInstance().get(Calendar.DAY_OF_MONTH)}/${spinnerPublishingMonth?.selectedItem.toString().toInt()}/$currentYear"
        val date1 = SimpleDateFormat("dd/MM/yyyy").parse(str1)
        val cal2 = Calendar.getInstance()

        // The comparison is against the current moment, so the current month of the current year
        // passes.
        return if (date1.after(cal2.time)) {
            (spinnerPublishingMonth?.selectedView as TextView).error = ""
            spinnerPublishingMonth?.let {
                findViewById<NestedScrollView>(R.id.nsv).scrollTo(0, it.top)
            }
            MyApp.showToast("Selected month greater than current.")
            false
        } else {
            true
        }
    }


    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        // Clears the title and shows the up arrow, which routes to onBackPressed.
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Builds a two-item spinner, with the hint first and then an empty entry, into llLicenseType.
     * The spinner is not kept in a field, so checkIsValid never reads it.
     */
    private fun setupLicenseType() {
        val list = arrayListOf<String>()
        list.add(this.resources.getString(R.string.upload_resource_license_type_hint))
        list.add("")
        findViewById<LinearLayoutCompat>(R.id.llLicenseType).addView(
            MyDynamicUty.createSpinner(
                this,
                MyDynamicUty.llLayoutParamsMatchWarp(),
                list,
                paddingHorizontal = resources.getDimension(R.dimen.myDefaultPadding16)
            )
        )
    }

    /**
     * Only the year picker's key is handled, and other actions are ignored. requireData is the
     * picked year as text.
     */
    override fun myDialogCallback(action: String, pressOk: Boolean, requireData: String?) {
        when (action) {
            "BuddKdhM2eUykaT3" -> {
                findViewById<EditText>(R.id.etPublishingYear).setText(requireData)
            }
        }
    }

    /**
     * Builds a string of the given length from a 36-character set, each character drawn on its own
     * by java.util.Random. A size of 0 gives an empty string.
     */
    private fun getRandomString(sizeOfRandomString: Int): String {
        val dataSet = "0123456789qwertyuiopasdfghjklzxcvbnm"
        val randomGenerator = Random()
        val sb = StringBuilder(sizeOfRandomString)
        for (i in 0 until sizeOfRandomString) sb.append(dataSet[randomGenerator.nextInt(dataSet.length)])
        return sb.toString()
    }

    /**
     * Adapts TextWatcher to a single lambda that gets the full text after each change. The inner
     * call passes an object, so it reaches the platform method rather than this extension.
     */
    private fun EditText.addTextChangedListener(testFunction: (String) -> Unit) {
        this.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                testFunction(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * Only request 188 is handled. RESULT_OK passes the returned id up, defaulting to 0, and
     * closes this page. RESULT_CANCELED keeps the second page's data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            188 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val id = data?.getIntExtra("id", 0)
                        val intent = Intent()
                        intent.putExtra("id", id)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                    Activity.RESULT_CANCELED -> {
                        // Marks that the second page has data, so the next goUploadResource2 sends
                        // it back for the user to continue from.
                        this.haveSelectedData = true
                        val selectedData = data?.getStringExtra("selectedData")
                        val jsonObject = JSONObject(selectedData)
                        this.uploadResource2DataModel = Gson().fromJson(jsonObject.toString(), UploadResource2DataModel::class.java)
                    }
                }
            }
        }
    }

    /**
     * The JvmName is needed because this extension and the checkIsNull(String?) member would
     * otherwise both compile to the same JVM signature. A blank string, including an empty one,
     * counts as null.
     */
    @JvmName("checkIsNullExt") private fun String?.checkIsNull(): Boolean = this == null || this.isEmpty() || this.isBlank()

    private fun checkIsNull(value: String?): Boolean = value.checkIsNull()
}
