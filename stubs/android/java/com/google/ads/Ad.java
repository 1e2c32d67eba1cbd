// Stand-in for the AdMob SDK's Ad: any ad the app's listener is told about.
package com.google.ads;

public interface Ad {
}
