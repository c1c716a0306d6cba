// Stand-in for Google's Mobile Ads SDK, which no registry here serves: the state that initialisation reports.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
