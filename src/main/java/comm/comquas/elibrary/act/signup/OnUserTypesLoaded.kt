package comm.comquas.elibrary.act.signup

import android.view.View
import android.widget.AdapterView
import comm.comquas.dynamicui.MyDynamicUty
import comm.comquas.elibrary.R
import comm.comquas.elibrary.model.UserTypeModel
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_sign_up.*

/**
 * Success handler of callUserTypes for the sign-up form: fills the user types, builds their
 * spinner, and loads the subjects when the teaching-staff type is chosen.
 */
class OnUserTypesLoaded(private val activity: SignUpActivity) : Consumer<ArrayList<UserTypeModel>> {

    override fun accept(userTypes: ArrayList<UserTypeModel>) {
        activity.userTypeList.addAll(userTypes)
        val spinnerItem = arrayListOf<String>()
        spinnerItem.add("Choose User Type")
        for (i in 0 until activity.userTypeList.size) {
            spinnerItem.add(activity.userTypeList[i].title.toString())
        }

        activity.spinnerUserType = MyDynamicUty.createSpinner(
            activity, MyDynamicUty.llLayoutParamsMatchWarp(),
            spinnerItem,
            textColorRes = R.color.primary_text,
            marginBottom = 0.0f, paddingVertical = activity.resources.getDimension(R.dimen.myDefaultPadding16),
            paddingTopDimen = 0.0f, paddingBottomDimen = 0.0f, paddingEndDimen = 0.0f,
            radius = 0.0f
        )

        var teachingStaffPosition = -1

        for (s in activity.userTypeList.withIndex()) {
            // Spinner positions are shifted by one for the placeholder.
            if (s.value.id == "education_college_teaching_staff") teachingStaffPosition = s.index + 1
        }

        activity.spinnerUserType!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Only the teaching-staff type has subjects; any other choice clears them.
                if (teachingStaffPosition == position) {
                    activity.callSubjectList()
                } else {
                    activity.tvSubject.visibility = View.GONE
                    activity.cgSubject.removeAllViews()
                    activity.selectedSubjectList = arrayListOf()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        activity.llUserTypes.addView(activity.spinnerUserType)
    }
}
