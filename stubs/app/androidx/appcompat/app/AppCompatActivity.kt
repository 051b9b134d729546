package androidx.appcompat.app

import android.app.Activity

/**
 * Stand-in for androidx.appcompat's AppCompatActivity, whose theme resources Debian's aapt cannot
 * link: a plain Activity, which is all IncomingCallActivity uses of it.
 */
open class AppCompatActivity : Activity()
