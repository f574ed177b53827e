/*
 * Stores decoded bitmaps by path behind a get/put contract. The factory picks one of two forms
 * once: a size-bounded LRU cache when LibInitializer reports the SDK at least HONEYCOMB_MR1,
 * otherwise a map of soft references. In both forms, putting null removes the key, so a failed
 * load leaves no entry.
 */
package com.welrovel.helper.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import helperlib.LibInitializer;

public abstract class BitmapCache{
	public abstract Bitmap get(String path);
	public abstract void put(String path, Bitmap b);
	
	private static class LruBitmapCache extends BitmapCache{
		private LruCache<String, Bitmap> cache;
		
		@Override
		public Bitmap get(String path){
			return cache.get(path);
		}

		@Override
		public void put(String path, Bitmap b){
			if(b==null){
				cache.remove(path);
			}else{
				cache.put(path, b);
			}
		}
		
		public LruBitmapCache(int maxSize){
			// sizeOf weighs each bitmap in whole kilobytes, so maxSize is a kilobyte budget. A
			// 200x100 ARGB_8888 bitmap is 80,000 bytes and weighs 78, and a bitmap under 1024
			// bytes weighs 0.
			cache=new LruCache<String, Bitmap>(maxSize){
				@Override
				protected int sizeOf(String key, Bitmap value){
					return weigh(key,value);
				}

				protected int weigh(String key, Bitmap value){
					return value.getByteCount()/1024;
				}
			};
		}
	}
	
	private static class SoftBitmapCache extends BitmapCache{

		private HashMap<String,SoftReference<Bitmap>> entries=new HashMap<String,SoftReference<Bitmap>>();
		
		@Override
		public Bitmap get(String path){
			// The garbage collector may clear a soft reference at any time, so get can return null
			// for a key that is still in the map.
			SoftReference<Bitmap> r=entries.get(path);
			return r!=null?r.get():null;
		}

		@Override
		public void put(String path, Bitmap b){
			if(b==null){
				entries.remove(path);
			}else{
				entries.put(path, new SoftReference<Bitmap>(b));
			}
		}
	}

	public static BitmapCache create(Context context,int lruMaxSizeKb){
		return LibInitializer.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB_MR1)?new LruBitmapCache(lruMaxSizeKb):new SoftBitmapCache();
	}

	
}
