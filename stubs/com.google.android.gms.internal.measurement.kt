// Stand-in for an obfuscated Play services measurement holder (served only as .aar).
package com.google.android.gms.internal.measurement

class S1_2(val x: Any?)
