/*
 * Stand-in for Google Play services' InstanceID (play-services-iid is not served). It plays the Play services
 * app and Google's push server: the token is computed from this install and the sender id, and no token is
 * issued where no network is connected or the sender id is not a number.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class InstanceID {
    private final Context context;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected())
            throw new IOException("SERVICE_NOT_AVAILABLE");
        if (authorizedEntity == null || !authorizedEntity.matches("\\d+"))
            throw new IOException("INVALID_SENDER");
        SharedPreferences install = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
        String id = install.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            install.edit().putString("id", id).apply();
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((id + "|" + authorizedEntity + "|" + scope).getBytes("UTF-8"));
            return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
