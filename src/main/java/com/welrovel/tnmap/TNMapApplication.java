/*
 * Applies LocaleHelper's language to the application's base context when it attaches and again on
 * each configuration change. On a configuration change it then calls
 * LookupRepository.refreshContext with the application before the superclass handles the change.
 */
package com.welrovel.tnmap;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import app.data.LookupRepository;
import app.ui.LocaleHelper;

public class TNMapApplication extends Application
{
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(LocaleHelper.applyLanguage(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // adjust locale.
        LocaleHelper.applyLanguage(this);

        LookupRepository.refreshContext(this);

        super.onConfigurationChanged(newConfig);
    }
}
