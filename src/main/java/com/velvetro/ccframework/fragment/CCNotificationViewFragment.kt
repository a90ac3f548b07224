/*
 * Subclasses ACNotificationViewFragment without adding or overriding any behaviour.
 */
package com.velvetro.ccframework.fragment

import com.velvetro.acframework.fragment.ACNotificationViewFragment

class CCNotificationViewFragment : ACNotificationViewFragment() {

}
