package com.welrovel.helper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import helperlib.LibInitializer;

public class CSHelperLibInitProvider extends ContentProvider
{
	// ___ overrides - ContentProvider

	@Override
	public void attachInfo(Context context, ProviderInfo info)
	{
		// The authority must be derived from the host app's applicationId,
		// not left at the library's own class name.
		if (info == null) throw new NullPointerException("ProviderInfo cannot be null");
		// Checked before super.attachInfo, so an unsubstituted authority fails at startup instead
		// of registering the provider under the library's name.
		if ("com.welrovel.helper.CSHelperLibInitProvider".equals(info.authority))
			throw new IllegalStateException("applicationId not set properly in build.gradle." );
		super.attachInfo(context, info);
	}


	/**
	 * The provider serves no data and exists only for its onCreate hook, so all data methods
	 * return empty results.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public boolean onCreate()
	{
		// Initializes the library as soon as the host app starts.
		LibInitializer.init(getContext());

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}
}
