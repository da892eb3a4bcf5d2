/*
 * Handles Parse push broadcasts by reading the JSON payload from the com.parse.Data extra and,
 * when it carries a non-empty uuid, asking BrewguideSyncHelper to sync that single record.
 */
package co.priveza.android.brewguide.receiver;

import android.content.Context;
import android.content.Intent;

import co.priveza.android.brewguide.flow.mainfeed.BrewguideSyncHelper;
import co.priveza.android.brewguide.util.StringUtil;

import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class ParsePushReceiver extends ParsePushBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            JSONObject extra=new JSONObject(intent.getExtras().getString
                    ("com.parse.Data"));
            // getString throws JSONException when uuid is absent, so the catch below skips the
            // sync.
            String UUID= extra.getString("uuid");
            if(!StringUtil.isNullOrEmpty(UUID))
                BrewguideSyncHelper.syncOneData(context,UUID);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
