/*
 * Stand-in for com.tbruyelle.rxpermissions2.RxPermissions (the RxPermissions library, not served
 * by the registries this build uses), written from the app's calls:
 * RxPermissions(activity).request(vararg permissions).subscribe { granted -> }.
 * It asks through the activity's real permission check: granted if every permission already is,
 * otherwise the permissions are requested and the answer is the check after the request.
 */
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable

class RxPermissions(private val activity: FragmentActivity) {

    fun request(vararg permissions: String): Observable<Boolean> {
        return Observable.fromCallable {
            if (!isGranted(permissions)) {
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE)
            }
            // ActivityCompat.requestPermissions only starts the request and returns at once, so
            // this check runs before the user answers. The library instead emits once the user has
            // answered.
            isGranted(permissions)
        }
    }

    private fun isGranted(permissions: Array<out String>): Boolean {
        return permissions.all {
            ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    companion object {
        private const val REQUEST_CODE = 42
    }
}
