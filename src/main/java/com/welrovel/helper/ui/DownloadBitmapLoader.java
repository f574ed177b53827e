/*
 * Puts a download in front of the base loader's decode. loadInto and loadUrlIntoView register the
 * consumer, and they enqueue the url only when no cached bitmap and no pending request exist; the
 * cache key doubles as the download key. onLoadComplete then submits the downloaded file for
 * decoding, or fails the request so that consumers get state 1.
 */
package com.welrovel.helper.ui;

import android.content.Context;
import android.widget.ImageView;

import java.io.File;

import app.http.DownloadManager;

public class DownloadBitmapLoader extends BitmapLoader implements DownloadManager.DownloadListener{

	public DownloadManager downloadManager;
	/**
	 * FLAG_USE_CACHED is passed on every enqueue unless setDefaultFlags changes it.
	 */
	int defaultFlags=DownloadManager.FLAG_USE_CACHED;
	
	public DownloadBitmapLoader(Context context,String directory,int flags){
		this(context,new DownloadManager(context,directory,flags));
	}
	
	@Override
	public void onLoadComplete(File file, String url, String key, Exception e){
		if(e==null){
			submitDecode(key, file);
		}else{
			failRequest(key);
		}
	}
	
	public void loadInto(LoadTarget target,String cacheKey,String url,FileBitmapDecoder decoder){
		if(!super.loadIntoTarget(target, cacheKey, decoder)){
			downloadManager.enqueue(cacheKey, url, this, defaultFlags);
		}
	}
	
	public void loadUrlIntoView(ImageView view,String cacheKey,String url,ViewDisplayCallback callback,FileBitmapDecoder decoder){
		if(!super.loadIntoView(view,cacheKey,callback,decoder)){
			downloadManager.enqueue(cacheKey, url, this, defaultFlags);
		}
	}
	
	public void setDefaultFlags(int flags){
		// Bit value 8 is cleared first and FLAG_USE_CACHED is set after it, so FLAG_USE_CACHED
		// stays on whatever the caller passes.
		flags&=~8;
		flags|=DownloadManager.FLAG_USE_CACHED;
		this.defaultFlags=flags;
	}

	public DownloadBitmapLoader(Context context,DownloadManager downloadManager){
		super(context);
		this.downloadManager=downloadManager;
	}
}
