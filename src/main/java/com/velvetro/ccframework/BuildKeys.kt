/*
 * Defines four build-type names as compile-time string constants shared across the package.
 */
package com.velvetro.ccframework

object BuildKeys {

    const val BUILD_TYPE_PREV_PROD = "prev_prod"
    const val BUILD_TYPE_PREV_STAGE = "prev_stage"
    const val BUILD_TYPE_PUB_PROD = "pub_prod"
    const val BUILD_TYPE_PUB_STAGE = "pub_stage"

}
