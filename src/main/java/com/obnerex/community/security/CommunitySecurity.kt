/*
 * In one call, logs which user it is for, then wipes all WebView web storage and the navigation
 * memory.
 */
package com.obnerex.community.security

import android.webkit.WebStorage
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.model.User

object CommunitySecurity {
    /** Drops what a signed-out user leaves behind: the pages' storage and the remembered tabs. */
    fun cleanSession(user: User) {
        GlobalServices.logger.i("Cleaning the session of $user")
        // deleteAllData clears the storage of every origin, not only the community's.
        WebStorage.getInstance().deleteAllData()
        GlobalServices.navigationMemory.forget()
    }
}
