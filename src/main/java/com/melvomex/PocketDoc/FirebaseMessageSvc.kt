/*
 * Declares the app's message service, adding nothing to the inherited ACFirebaseMessageSvc.
 */
package com.melvomex.PocketDoc

import com.velvetro.acframework.ACFirebaseMessageSvc

class FirebaseMessageSvc : ACFirebaseMessageSvc()
