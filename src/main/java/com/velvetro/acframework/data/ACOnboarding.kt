/*
 * Declares an empty ACOnboarding class with no members.
 */
package com.velvetro.acframework.data

class ACOnboarding {
}
