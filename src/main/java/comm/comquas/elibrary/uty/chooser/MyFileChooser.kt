/*
 * Shows one AlertDialog per folder of external storage, starting at its root. Tapping a folder
 * sets currentPath and calls showDialog again, so each level is a new dialog. Tapping a file
 * passes it, with the constructor's action, to the listener. setFileListener returns this so it
 * can be chained before showDialog.
 */
package comm.comquas.elibrary.uty.chooser

import android.app.Activity
import android.os.Environment
import androidx.appcompat.app.AlertDialog
import java.io.File

/**
 * A simple file list of the external storage: tapping a folder opens it, ".." goes back up,
 * tapping a file hands it to the listener together with the action given here.
 */
class MyFileChooser(private val activity: Activity, private val title: String, private val action: String) {

    interface FileSelectedListener {
        fun fileSelected(file: File?, action: String?)
    }

    private val rootPath: File = Environment.getExternalStorageDirectory()
    private var currentPath: File = rootPath
    private var fileListener: FileSelectedListener? = null

    fun setFileListener(fileListener: FileSelectedListener): MyFileChooser {
        this.fileListener = fileListener
        return this
    }

    fun showDialog() {
        // listFiles gives null for a folder it cannot read, which shows as an empty list. Hidden
        // entries are dropped. Folders sort before files (false sorts before true), and each group
        // sorts by lower-cased name.
        val files = (currentPath.listFiles() ?: arrayOf())
            .filter { !it.isHidden }
            .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
        val hasParent = currentPath != rootPath && currentPath.parentFile != null
        val names = (if (hasParent) listOf("..") else listOf()) +
                files.map { if (it.isDirectory) it.name + "/" else it.name }

        AlertDialog.Builder(activity)
            .setTitle(title)
            .setItems(names.toTypedArray()) { _, which ->
                val index = if (hasParent) which - 1 else which
                if (index < 0) {
                    currentPath = currentPath.parentFile!!
                    showDialog()
                } else if (files[index].isDirectory) {
                    currentPath = files[index]
                    showDialog()
                } else {
                    fileListener?.fileSelected(files[index], action)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
