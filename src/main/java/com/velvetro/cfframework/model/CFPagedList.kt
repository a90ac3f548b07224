package com.velvetro.cfframework.model

/**
 * One page of a list response: the rows of "data" plus the server's count, page and limit.
 */
class CFPagedList<T> {
    /**
     * A val that is filled in place, so holders keep the same list instance.
     */
    val list: MutableList<T> = mutableListOf()
    var count: Int = 0
    /**
     * page and limit are the server's values as received; nothing here computes them.
     */
    var page: Int = 0
    var limit: Int = 0
}
