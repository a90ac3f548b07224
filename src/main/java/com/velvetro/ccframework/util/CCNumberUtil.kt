package com.velvetro.ccframework.util

import java.util.Random

object CCNumberUtil {

    const val SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890"

    // generate random alpha numeric string
    //
    fun generateId(): String {
        // use a simple 10 char random id
        val salt = StringBuilder()
        val rnd = Random()
        while (salt.length < 10) { // length of the random string.
            // nextFloat is below 1, so the index stays within 0 to 35 and never runs past the end.
            val index = (rnd.nextFloat() * SALTCHARS.length).toInt()
            salt.append(SALTCHARS[index])
        }
        return salt.toString()
    }

    // compare version strings
    //
    fun versionCompare(str1: String, str2: String): Int {
        // Trailing empty parts are dropped, so "1.2." splits the same as "1.2".
        val vals1 = str1.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val vals2 = str2.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var i = 0
        // set index to first non-equal ordinal or length of shortest version string
        while (i < vals1.size && i < vals2.size && vals1[i] == vals2[i]) {
            i++
        }
        // compare first non-equal ordinal number
        return if (i < vals1.size && i < vals2.size) {
            Integer.signum(Integer.valueOf(vals1[i])!!.compareTo(Integer.valueOf(vals2[i]))!!)
        } else {
            // When one version is a prefix of the other, the longer one is greater, e.g. "1.2.1"
            // is above "1.2".
            Integer.signum(vals1.size - vals2.size)
        }
    }

}
