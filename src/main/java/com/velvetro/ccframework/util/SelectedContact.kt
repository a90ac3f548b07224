/*
 * Holds a selected contact's id, template id and label, each nullable.
 */
package com.velvetro.ccframework.util

class SelectedContact(val contactId: String?, val templateId: String?, val label: String?)
