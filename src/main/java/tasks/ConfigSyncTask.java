/*
 * Fetches remote configuration. It marks a sync as running, gives up if the instance is not ready
 * or the SDK is not initialised, and records the sync time. It then fetches from an endpoint built
 * from the stored secret key, saves the result and applies it. Each early return and the finally
 * block clear the in-progress flag.
 */
package tasks;

import android.content.Context;
import android.util.Log;

import com.dorderia.Dorderia;
import com.dorderia.errors.MktoException;

import data.ApiClient;
import data.SdkUtils;

import org.json.JSONObject;

public final class ConfigSyncTask implements Runnable {
    public final Dorderia dorderia;

    public ConfigSyncTask(Dorderia dorderia) {
        this.dorderia = dorderia;
    }

    @Override
    public final void run() {
        Dorderia.setSyncInProgress(dorderia, true);
        // Check sdk is initialize or not
        if (!dorderia.isReady()) {
            Dorderia.setSyncInProgress(dorderia, false);
            return;
        }
        if (!Dorderia.isSDKInitalized()) {
            Dorderia.setSyncInProgress(dorderia, false);

            return; // sdk not initialize.
        }
        // Holding the instance's lock keeps the read of the context and the write of the timestamp
        // together.
        synchronized (dorderia) {
            // Update last sync cycle.
            final Context ctx = dorderia.context;
            if (ctx != null) {
                // Wall-clock time, so the value still means the same after a restart.
                SdkUtils.storeLongPref(ctx, "mkto.lastSync", System.currentTimeMillis());
            }
        }
        try {
            JSONObject result = ApiClient.get(dorderia.buildEndpoint(SdkUtils.loadStringPref(dorderia.context, "mkto.secretkey")), dorderia.context);
            dorderia.saveConfig(dorderia.context, result);
            dorderia.applyConfig(dorderia.context);
        } catch (final MktoException e) {
            Log.e("MKTO", "Failed to update configuration " + e.getMessage());
        } finally {
            Dorderia.setSyncInProgress(dorderia, false);
        }
    }
}
