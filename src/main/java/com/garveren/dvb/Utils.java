/*
 * Static helpers shared by screens: one starts HTSService with the connection stored as selected,
 * the other finds, among the tags the application holds, the tag whose id is saved in preferences.
 */
package com.garveren.dvb;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.garveren.dvb.htsp.HTSService;
import com.garveren.dvb.utils.DatabaseHelper;
import com.garveren.dvb.utils.TVHClientApplication;
import com.garveren.modellibrary.model.ChannelTag;
import com.garveren.modellibrary.model.Connection;

public class Utils {

    /**
     * Asks HTSService to connect to the selected headend; force drops a live connection first.
     */
    public static void connect(Context context, boolean force) {
        Connection conn = DatabaseHelper.getInstance(context).getSelectedConnection();
        Intent intent = new Intent(context, HTSService.class);
        intent.setAction(HTSService.ACTION_CONNECT);
        // With no selected connection the intent carries no host or credentials, but the service
        // is still started.
        if (conn != null) {
            intent.putExtra("hostname", conn.address);
            intent.putExtra("port", conn.port);
            intent.putExtra("username", conn.username);
            intent.putExtra("password", conn.password);
        }
        intent.putExtra("force", force);
        context.startService(intent);
    }

    /**
     * The tag chosen in the preference "selectedChannelTag"; null for all channels.
     */
    public static ChannelTag getChannelTag(Context context) {
        // When nothing is stored the default -1 is used, which matches no tag unless a tag has id
        // -1, so the result is null.
        long id = PreferenceManager.getDefaultSharedPreferences(context).getLong("selectedChannelTag", -1);
        for (ChannelTag tag : TVHClientApplication.getInstances().getChannelTags()) {
            if (tag.id == id) {
                return tag;
            }
        }
        return null;
    }
}
