/*
 * Bound service that builds an Authenticator in onCreate and returns that object's binder to each
 * client that binds.
 */
package com.dortazo.app.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dortazo.app.helpers.Authenticator;

public class AuthenticatorService extends Service
{
    private Authenticator authenticator;

    @Override
    public void onCreate()
    {
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return authenticator.getIBinder();
    }
}
