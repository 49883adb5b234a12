/*
 * Starts a system download and leaves the record that MyDownloadBroadcastReceiver reads later. The
 * stored copy carries the DownloadManager id and the file name actually used, so the receiver can
 * rebuild the same path.
 */
package comm.comquas.elibrary.uty.download

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.URLUtil
import com.orhanobut.hawk.Hawk

object MyDownloadUty {

    /**
     * Hands the file to the system DownloadManager (into the app's external Download folder) and
     * records it as the current download; MyDownloadBroadcastReceiver finishes the record.
     */
    fun startDownloading(activity: Activity, model: DownloadedDataModel) {
        // Without a fileName, one is guessed from the URL; for example, .../files/book.pdf gives
        // book.pdf. That same name becomes the destination and is what gets stored.
        val fileName = model.fileName ?: URLUtil.guessFileName(model.url, null, null)
        val request = DownloadManager.Request(Uri.parse(model.url))
            .setTitle(model.title ?: fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName)
        val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val downloadId = downloadManager.enqueue(request)

        Hawk.put(
            MyDownloadEnum.CURRENT_DOWNLOADING_DATA_MODEL.toString(),
            model.copy(id = downloadId, fileName = fileName)
        )
        // The state is stored as the enum ordinal, so DOWNLOADING is saved as 4.
        Hawk.put(MyDownloadEnum.DOWNLOAD_STATE.toString(), MyDownloadEnum.DOWNLOADING.state())
    }
}
