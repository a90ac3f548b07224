/*
 * A single-method callback for a navigation bar action.
 */
package com.velvetro.acframework.nav

fun interface ACNavBarAction {
    fun onAction()
}
