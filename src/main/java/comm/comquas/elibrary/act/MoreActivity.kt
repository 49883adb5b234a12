/*
 * Declares no members, so it only inherits MyBaseActivity's locale handling.
 */
package comm.comquas.elibrary.act

class MoreActivity:MyBaseActivity()
