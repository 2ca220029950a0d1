/*
 * A static check that takes no arguments and returns true only when an active network exists and
 * is connected.
 */
package com.ralrera.mohmad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the ConnectivityManager of the running application, which the platform hands out
 * without a Context of the caller's.
 */
public class ConnectivityChecker
{
    public static boolean isConnected()
    {
        Context context;
        try {
            // Any reflection failure becomes an IllegalStateException that carries the cause,
            // rather than a null context.
            context=(Context)Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch(Exception e) {
            throw new IllegalStateException("No application to ask for the connection state", e);
        }
        ConnectivityManager manager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info=manager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network and gives false.
        return info!=null && info.isConnected();
    }
}
