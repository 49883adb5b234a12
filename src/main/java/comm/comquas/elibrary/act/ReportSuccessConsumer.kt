/*
 * RxJava consumer that shows a long "Success." toast through MyApp and ignores the
 * WriteReviewModel contents.
 */
package comm.comquas.elibrary.act

import comm.comquas.elibrary.MyApp
import comm.comquas.elibrary.model.WriteReviewModel
import io.reactivex.functions.Consumer

object ReportSuccessConsumer: Consumer<WriteReviewModel> {
    override fun accept(responsed: WriteReviewModel) {
        MyApp.showToast("Success.")
    }
}
