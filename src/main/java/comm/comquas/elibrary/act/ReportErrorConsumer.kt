/*
 * RxJava Throwable consumer whose accept body is empty, so errors produce no effect.
 */
package comm.comquas.elibrary.act

import io.reactivex.functions.Consumer

object ReportErrorConsumer: Consumer<Throwable> {
    override fun accept(t: Throwable) {

    }
}
