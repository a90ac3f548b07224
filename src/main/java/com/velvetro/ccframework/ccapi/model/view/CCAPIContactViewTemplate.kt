package com.velvetro.ccframework.ccapi.model.view

/**
 * How a contact is shown (contactView/<id>.json). Each string is a literal or an exact
 * "$<contact field>" token, resolved by CCAPIContactViewModel.
 */
class CCAPIContactViewTemplate {
    var iid: String? = null
    var name: String? = null
    var title: String? = null
    var subtitle: String? = null
    var description: String? = null
    var message: String? = null
    /**
     * Either list may be null when the template omits it, so readers handle both null and empty.
     */
    var buttons: List<CCAPIElement>? = null
    var fields: List<CCAPIElement>? = null
}
