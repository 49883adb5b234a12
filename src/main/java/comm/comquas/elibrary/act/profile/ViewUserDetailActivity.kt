/*
 * Shows one user's profile, read from a JSON string in the launching intent's extras under
 * "selectedData" and turned into ViewUserModel.Data by Gson. onCreate sets up the toolbar first.
 * It then either fills the screen through setDataUserDetail or, when there are no extras at all,
 * hides main_content and shows an error dialog. setDataUserDetail writes the status, photo and
 * header lines directly. It then gathers labelled rows into an ordered map, which MyDynamicUty
 * turns into the single view placed in linearLayout.
 */
package comm.comquas.elibrary.act.profile

import android.os.Bundle
import android.view.View

import com.google.gson.Gson
import com.squareup.picasso.Picasso

import comm.comquas.abcpay.uty.MyDialogUty
import comm.comquas.dynamicui.MyDynamicUty
import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.R
import comm.comquas.elibrary.act.MyBaseActivity
import comm.comquas.elibrary.model.ViewUserModel

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.android.synthetic.main.activity_view_user_detail.*

import org.json.JSONObject
import org.ocpsoft.prettytime.PrettyTime

class ViewUserDetailActivity : MyBaseActivity() {

    /**
     * Starts as an empty Data so the field is never null, and stays empty when the intent carries
     * no extras.
     */
    private var data: ViewUserModel.Data = ViewUserModel.Data()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_user_detail)
        setupToolbar()

        val bundle = intent.extras
        if (bundle != null) {
            // The JSONObject constructor throws JSONException on a malformed string, so bad input
            // fails here before Gson runs.
            val jsonObj = JSONObject(bundle.getString("selectedData"))
            data = Gson().fromJson(jsonObj.toString(), ViewUserModel.Data::class.java)

            setDataUserDetail()
        } else {
            main_content.visibility = View.GONE
            MyDialogUty.showInfoDialog(
                this, null, "", "Error", "Error In pass data.",
                getString(android.R.string.yes)
            )

        }
    }

    private fun setDataUserDetail() {
        // An approved value other than 0, 1 or 2 leaves tvStatus with whatever the layout gave it.
        when (data.approved) {
            0 -> tvStatus.text = "Current Status is Pending"
            1 -> tvStatus.text = "Current Status is Approved"
            2 -> tvStatus.text = "Current Status is Blocked"
        }

        data.thumbImage?.let {
            if (it.isNotEmpty())
                Picasso.get().load(it).placeholder(R.drawable.placeholder_16_9).into(ivProfile)
        }

        tv1.text = MyApp.displayMyanmarFont(data.name) + " (@" + MyApp.displayMyanmarFont(data.username) + ")"

        // A missing or unparseable updatedAt date falls through the catch and leaves date as null.
        val date = try {
            SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",
                Locale.ENGLISH
            ).parse(data.updatedAt?.date ?: "")
        } catch (e: ParseException) {
            null
        }
        val prettyTime = PrettyTime()
        tv2.text =
            "Registered " + prettyTime.format(date).toString() + " from " + MyApp.displayMyanmarFont(
                data.ecCollegeName
            )

        // LinkedHashMap keeps insertion order, so rows appear as E-mail, Mobile No, Education
        // College, User Type, Year, Subject, Member Since, with absent ones skipped.
        val contents = LinkedHashMap<String, String>()
        if (!checkIsNull(data.email))
            contents["E-mail"] = MyApp.displayMyanmarFont(data.email.toString())

        if (!checkIsNull(data.mobileNo))
            contents["Mobile No"] = MyApp.displayMyanmarFont(data.mobileNo.toString())

        if (!checkIsNull(data.ecCollegeName))
            contents["Education College"] = MyApp.displayMyanmarFont(data.ecCollegeName.toString())

        // Presence is tested on userType, but the text shown comes from userTypeName.
        if (!checkIsNull(data.userType))
            contents["User Type"] = MyApp.displayMyanmarFont(data.userTypeName.toString())

        // A missing or empty suitableForEcYear or subjects list skips its row.
        if (data.suitableForEcYear?.isNotEmpty() == true) {
            val listYears = data.suitableForEcYear?.joinToString(", ")
            contents["Year"] = MyApp.displayMyanmarFont(listYears.toString())
        }

        if (data.subjects?.isNotEmpty() == true) {
            val listSubjects = ArrayList<String>()
            // Null subjects and subjects without a title are dropped, so a list holding only such
            // entries still adds a Subject row with empty text.
            data.subjects?.forEach { subject -> subject?.title?.let { listSubjects.add(it) } }

            contents["Subject"] = MyApp.displayMyanmarFont(listSubjects.joinToString(", ").toString())
        }
        data.createdAt?.date?.let { date ->
            if (date.isNotEmpty()) {
                val format = SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH)
                // Reformats the stored "yyyy-MM-dd HH:mm:ss" value into month-abbreviation style;
                // a parse failure still adds the row, with an empty value.
                val mySDF = try {
                    format.format(
                        SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss",
                            Locale.ENGLISH
                        ).parse(data.createdAt?.date ?: "")
                    )
                } catch (e: ParseException) {
                    ""
                }

                contents["Member Since"] = MyApp.displayMyanmarFont(mySDF.toString())
            }
        }

        // Clears earlier content so that another call replaces the rows instead of stacking them.
        linearLayout.removeAllViews()
        linearLayout.addView(MyDynamicUty.userDetailContent(this, contents))
    }

    /**
     * Returns true for null, empty or whitespace-only text; isBlank alone already covers the empty
     * case.
     */
    private fun checkIsNull(value: String?): Boolean {
        if (value != null) {
            if (value.isNotEmpty() && !value.isBlank()) return false
        }
        return true
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The toolbar's up arrow acts the same as the back button.
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }
}
