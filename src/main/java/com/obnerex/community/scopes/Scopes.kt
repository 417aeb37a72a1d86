package com.obnerex.community.scopes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The main thread: views and the WebView are used here. */
object AppScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Main)

/** Session, database and network work. */
object BackgroundScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO)

/** Building and storing instrumentation events. */
object InstrumentationScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default)
