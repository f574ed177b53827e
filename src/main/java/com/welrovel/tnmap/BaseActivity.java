/*
 * Base for AppCompat activities: the base context gets LocaleHelper's language before attaching,
 * and after onCreate LocaleHelper sets the action bar label.
 */
package com.welrovel.tnmap;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.LocaleHelper;

abstract class BaseActivity extends AppCompatActivity
{
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(LocaleHelper.applyLanguage(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LocaleHelper.setActionBarLabel(this);
    }
}
