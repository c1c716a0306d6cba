/*
 * Wires two settings-screen buttons to view intents: each click first starts the store link, and
 * if startActivity throws ActivityNotFoundException because no app handles it, the same click
 * retries with the https link. The activity must already have its layout set, as setupAllButtons
 * looks the buttons up in it.
 */
package com.alsadex.datestatusbarlite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * The store buttons of the settings screen: the Pro version's page and the publisher's other apps.
 * Where no app opens the market: link, the same button opens its https twin.
 */
public class ExternalButtonManager {

    private final Activity activity;

    public ExternalButtonManager(Activity activity) {
        this.activity = activity;
    }

    public void setupAllButtons() {
        setupButton(R.id.btnProVersion, DateStatusBar.proLink, DateStatusBar.PUBLISHER_SEARCH_GOOGLE_PRO_HTTP);
        setupButton(R.id.btnOurApps, DateStatusBar.ourAppsLink, DateStatusBar.PUBLISHER_SEARCH_GOOGLE_HTTP);
    }

    private void setupButton(int buttonId, final String link, final String httpLink) {
        activity.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    openLink(link);
                } catch (ActivityNotFoundException e) {
                    // If no app handles the https link either, this second call throws out of
                    // onClick.
                    openLink(httpLink);
                }
            }
        });
    }

    private void openLink(String link) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
}
