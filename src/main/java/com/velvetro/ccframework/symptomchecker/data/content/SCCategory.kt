/*
 * Describes one selectable category by title and id, with an optional image name fixed at
 * construction and a body area id that callers may change later.
 */
package com.velvetro.ccframework.symptomchecker.data.content

class SCCategory(val title: String, val id: String) {

    var imageName: String = ""
        private set
    var bodyAreaId: String = ""

    constructor(title: String, id: String, imageName: String) : this(title, id) {
        this.imageName = imageName
    }

    constructor(title: String, id: String, imageName: String, bodyAreaId: String) : this(title, id) {
        this.imageName = imageName
        this.bodyAreaId = bodyAreaId
    }

}
