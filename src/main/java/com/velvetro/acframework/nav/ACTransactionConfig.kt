/*
 * Holds the four animator resource ids for a fragment transaction: enter and exit when it is
 * shown, and enter and exit when it is dismissed. The ids are either passed in explicitly or
 * derived from a NavMode preset. hasCustomAnimation reports whether any of them differs from
 * dont_move.
 */
package com.velvetro.acframework.nav

import com.velvetro.acframework.R
import com.velvetro.acframework.fragment.ACBaseFragment.NavMode

class ACTransactionConfig {

    var navMode: NavMode
    var animationEnter: Int = 0
    var animationExit: Int = 0
    var animationEnterDismiss: Int = 0
    var animationExitDismiss: Int = 0

    /**
     * With this constructor, both dismiss animations keep their default of 0.
     */
    constructor(navMode: NavMode, animationEnter: Int, animationExit: Int) {
        this.navMode = navMode
        this.animationEnter = animationEnter
        this.animationExit = animationExit
    }

    /**
     * Presets: ROOT never moves; PUSH slides in from the left and leaves to the right on dismiss;
     * PRESENT slides up and leaves downward; PRESENT_OVERLAY fades in and out. Any other mode
     * leaves all four ids at 0.
     */
    constructor(navMode: NavMode) {
        this.navMode = navMode

        when(navMode) {
            NavMode.ROOT -> {
                animationEnter = R.animator.dont_move
                animationExit = R.animator.dont_move
                animationEnterDismiss = R.animator.dont_move
                animationExitDismiss = R.animator.dont_move
            }
            NavMode.PUSH -> {
                animationEnter = R.animator.frag_slide_left
                animationExit = R.animator.frag_slide_out_left
                animationEnterDismiss = R.animator.frag_slide_right
                animationExitDismiss = R.animator.frag_slide_out_right
            }
            NavMode.PRESENT -> {
                animationEnter = R.animator.frag_slide_up
                animationExit = R.animator.dont_move
                animationEnterDismiss = R.animator.dont_move
                animationExitDismiss = R.animator.frag_slide_out_down
            }
            NavMode.PRESENT_OVERLAY -> {
                animationEnter = android.R.animator.fade_in
                animationExit = R.animator.dont_move
                animationEnterDismiss = R.animator.dont_move
                animationExitDismiss = android.R.animator.fade_out
            }
            else -> {}
        }
    }

    constructor(
        navMode: NavMode,
        animationEnter: Int,
        animationExit: Int,
        animationEnterDismiss: Int,
        animationExitDismiss: Int
    ) {
        this.navMode = navMode
        this.animationEnter = animationEnter
        this.animationExit = animationExit
        this.animationEnterDismiss = animationEnterDismiss
        this.animationExitDismiss = animationExitDismiss
    }

    /**
     * Any id other than dont_move counts, including an unset 0. So ROOT gives false, PUSH gives
     * true, and the two-id constructor gives true because of its zero dismiss ids.
     */
    fun hasCustomAnimation(): Boolean {
        return (animationEnter != R.animator.dont_move
                || animationExit != R.animator.dont_move
                || animationEnterDismiss != R.animator.dont_move
                || animationExitDismiss != R.animator.dont_move)
    }
}
