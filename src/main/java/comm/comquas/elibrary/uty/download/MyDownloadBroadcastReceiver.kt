/*
 * Finishes the record that MyDownloadUty.startDownloading left in Hawk. The path is rebuilt from
 * the same external Download folder and the stored fileName that the request used as its
 * destination, so it points at the file DownloadManager wrote.
 */
package comm.comquas.elibrary.uty.download

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Environment
import com.orhanobut.hawk.Hawk
import java.io.File

/**
 * On DownloadManager.ACTION_DOWNLOAD_COMPLETE the current download gets its file path and is
 * appended to the downloaded list; the state goes back to READY.
 */
class MyDownloadBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        // Returns quietly when no current download is stored.
        val model = Hawk.get<DownloadedDataModel>(MyDownloadEnum.CURRENT_DOWNLOADING_DATA_MODEL.toString())
            ?: return

        model.filePath = File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            model.fileName.toString()
        ).absolutePath

        // An empty list is the default, so the first finished download starts the list.
        val downloadedList: MutableList<DownloadedDataModel> =
            Hawk.get(MyDownloadEnum.DOWNLOADED_DATA_MODEL.toString(), mutableListOf())
        downloadedList.add(model)
        Hawk.put(MyDownloadEnum.DOWNLOADED_DATA_MODEL.toString(), downloadedList)
        Hawk.put(MyDownloadEnum.DOWNLOAD_STATE.toString(), MyDownloadEnum.READY.state())
    }
}
