// Stand-in for the Getui push SDK's PushManager (not served by any registry): no push server; initialize makes a client id and starts the app's push service.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {

    private static final PushManager instance = new PushManager();

    private String clientid;

    public static PushManager getInstance() {
        return instance;
    }

    public void initialize(Context context, Class userServiceClass) {
        if (clientid == null) {
            clientid = UUID.randomUUID().toString().replace("-", "");
        }
        context.startService(new Intent(context, userServiceClass));
    }

    public String getClientid(Context context) {
        return clientid;
    }
}
