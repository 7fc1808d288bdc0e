/*
 * Creates the account authenticator once when the service starts and hands its binder to every
 * client that binds.
 */
package ru.oblavan.mizzle.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class MizzleAuthenticatorService extends Service {
    private MizzleAccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new MizzleAccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
