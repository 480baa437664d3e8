// Stand-in for the AppBrain ad SDK's ad-placement id (the real SDK is not built here).
// ActivityMain:544 passes a_2.a to the interstitial builder; the stand-in only names it.
package com.appbrain;

public enum a_2 {
    a
}
