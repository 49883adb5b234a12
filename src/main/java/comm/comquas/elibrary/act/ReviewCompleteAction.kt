/*
 * RxJava Action whose run body is empty, so completion triggers nothing.
 */
package comm.comquas.elibrary.act

import io.reactivex.functions.Action

object ReviewCompleteAction: Action {
    override fun run() {

    }
}
