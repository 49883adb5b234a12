/*
 * Plain holder for one saved login: email, password and a type label shown when switching.
 */
package comm.comquas.elibrary.act.login

data class Account (var email: String = "", var pwd: String = "", var type: String = "")
