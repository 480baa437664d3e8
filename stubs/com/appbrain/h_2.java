// Stand-in for the AppBrain ad SDK's banner listener (ActivityMain:620-634).
// a() is the click callback; a(boolean) tells whether the banner is shown.
package com.appbrain;

public interface h_2 {
    void a();

    void a(boolean shown);
}
