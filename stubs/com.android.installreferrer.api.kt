// Stand-in for the Play Install Referrer library (published only as .aar).
package com.android.installreferrer.api

import android.os.Bundle

/** [a] holds "install_referrer". */
class ReferrerDetails(val a: Bundle)
