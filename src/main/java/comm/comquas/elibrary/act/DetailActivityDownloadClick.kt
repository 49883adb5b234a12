/*
 * Click handler, usable as a (View) -> Unit, that requests both storage permissions before
 * starting a download in the given DetailActivity. RxPermissions emits true only when every
 * requested permission is granted; otherwise a toast reports the refusal.
 */
package comm.comquas.elibrary.act

import android.Manifest
import android.view.View
import android.widget.Toast
import com.tbruyelle.rxpermissions2.RxPermissions
import comm.comquas.elibrary.model.ResourceDetailModel

class DetailActivityDownloadClick(private val activity: DetailActivity, private val responseData: ResourceDetailModel): (View) -> Unit {
    override fun invoke(view: View) {
        RxPermissions(activity)
            .request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            .subscribe { granted ->
                if (granted) {
                    // responseData.data must be non-null here, or the !! throws.
                    activity.isStartDownload(responseData.data!!, responseData, false)
                } else {
                    Toast.makeText(activity, "permission not granted", Toast.LENGTH_LONG).show()
                }
            }
    }
}
