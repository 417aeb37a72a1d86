/*
 * A thin wrapper over android.util.Log that writes every message under one tag, "Community" unless
 * another is given, at info, warning or error level, with an optional throwable.
 */
package com.obnerex.community.data

import android.util.Log

/**
 * The app's log, under one tag.
 */
class Logger(private val tag: String = "Community") {
    fun i(message: String) {
        Log.i(tag, message)
    }

    fun i(message: String, throwable: Throwable) {
        Log.i(tag, message, throwable)
    }

    fun w(message: String) {
        Log.w(tag, message)
    }

    fun e(message: String) {
        Log.e(tag, message)
    }

    fun e(message: String, throwable: Throwable) {
        Log.e(tag, message, throwable)
    }
}
