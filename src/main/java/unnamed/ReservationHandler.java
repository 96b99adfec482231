package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

public class ReservationHandler {

    /** Ends the download reservation just handled or found stale, so that it converts one install at most. */
    public void schedule(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("last_dl_reservation").apply();
    }
}
