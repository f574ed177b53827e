/*
 * Base for activities built on PopupThemeActivity: the base context gets LocaleHelper's language
 * before attaching, and after onCreate LocaleHelper sets the action bar label.
 */
package com.welrovel.tnmap;

import android.content.Context;
import android.os.Bundle;

import com.welrovel.helper.ui.PopupThemeActivity;

import app.ui.LocaleHelper;

abstract class ToolbarActivity extends PopupThemeActivity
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
