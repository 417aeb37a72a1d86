/*
 * Models the user as a guest or a signed-in account with its id, next to the app's three auth
 * states.
 */
package com.obnerex.community.model

import android.os.Bundle

/**
 * bundle holds the signed-in account (UserAccount.toBundle()); a guest's is empty.
 */
sealed class User {
    abstract val bundle: Bundle

    object Guest : User() {
        /**
         * A getter, so every read returns a new empty Bundle.
         */
        override val bundle: Bundle get() = Bundle()
    }

    data class LoggedIn(val userId: String, override val bundle: Bundle) : User()
}

enum class AuthState { LoggingOut, IsLoggedIn, NotLoggedIn }
