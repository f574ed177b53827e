/*
 * Loads bitmaps from files into ImageViews or LoadTargets, sharing one decode per key.
 * loadIntoView and loadIntoTarget detach the consumer from any earlier key, try the cache, then
 * attach the consumer to the key's LoadRequest in pendingRequests. When they return false, the
 * caller must call submitDecode, either directly or after a download. The decode runs on a shared
 * static pool, and its result is posted to the main looper, where cacheAndDeliver stores it and
 * hands it to every consumer still attached.
 */
package com.welrovel.helper.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BitmapLoader{

	/**
	 * Every loader instance shares this pool. Its threads run one step below normal priority, and
	 * because the core size is 0, idle threads end after 10 seconds.
	 */
	static final ThreadPoolExecutor executor=new ThreadPoolExecutor(0,defaultPoolSize(),10L,TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(),(Runnable r)->newThread(r));
	
	/**
	 * The boolean tells the loader whether to apply the result itself. On true it sets the bitmap,
	 * or clears the image on failure; on false it leaves the view to the callback.
	 */
	public interface ViewDisplayCallback{
		/**
		 * @see ImageView#setImageBitmap(Bitmap)
		 */
		public boolean applyState(ImageView view,int requestState/* 0 loading, 1 failed, 2 loaded, 3 cached */);
	}
	
	/**
	 * Without a custom decoder, the target's width and height size the decode. onStateChanged
	 * takes the same state codes as applyState, and returning true lets the loader call setBitmap.
	 */
	public interface LoadTarget{
		public int getTargetWidth();
		public int getTargetHeight();
		public boolean onStateChanged(int state) ;
		void setBitmap(Bitmap bitmap);
	}
	
	public static interface FileBitmapDecoder{
		Bitmap decode(File file);
	}	

	/**
	 * For convert a drawable to {@link ViewDisplayCallback} so it can be set as 
	 * {@link BitmapLoader#setPlaceholderCallback(ViewDisplayCallback)} <br>
	 * <b>Note:</b> it make no copy of the drawable
	 */
	public static ViewDisplayCallback drawableCallback(final Drawable drawable){
		// Shows the drawable while loading, fades a freshly decoded bitmap in over 200 ms, lets a
		// cached one appear without animation, and clears the view on failure. It always returns
		// true, so the loader still sets the bitmap.
		return (ImageView view,int state)->{
			switch(state){
			case 0:
				view.setImageDrawable(drawable);
				break;
			case 3:
				break;
			case 2:
				Animation animation = new AlphaAnimation(0, 1);
				animation.setDuration(200);
				view.startAnimation(animation);
				break;
			default:
				view.setImageDrawable(null);
			}
			return true;
		};
	}
	
	/**
	 * Records the key each consumer currently waits for, so a new load or a cancel can detach it
	 * from its old request; weak keys let collected views drop out.
	 */
	final WeakHashMap<ImageView,String> viewKeys=new WeakHashMap<ImageView,String>();
	final WeakHashMap<LoadTarget,String> targetKeys=new WeakHashMap<LoadTarget,String>();
	final HashMap<String,LoadRequest> pendingRequests=new HashMap<String,BitmapLoader.LoadRequest>();
	int decodeFlags=2;
	final Handler mainHandler;
	BitmapCache bitmapCache;
	ViewDisplayCallback placeholderCallback;

	class LoadRequest{
		final WeakHashMap<ImageView,ViewDisplayCallback> viewCallbacks=new WeakHashMap<ImageView,ViewDisplayCallback>();
		final WeakHashMap<LoadTarget,LoadTarget> targets=new WeakHashMap<LoadTarget,LoadTarget>();
		final FileBitmapDecoder decoder;
		/**
		 * Overwritten by each consumer added without a decoder, so the decode uses the size of the
		 * last such consumer.
		 */
		int width,height;
		
		void addTarget(LoadTarget target){
			targets.put(target, target);
		}
		
		void addView(ImageView v,ViewDisplayCallback callback){
			viewCallbacks.put(v, callback);
		}
		
		/**
		 * return wherther this request can be reused 
		 */
		boolean removeTarget(LoadTarget target){
			targets.remove(target);
			return !viewCallbacks.isEmpty()||!targets.isEmpty();
		}
		
		/**
		 * return wherther this request can be reused 
		 */
		boolean removeView(ImageView v){
			viewCallbacks.remove(v);
			return !viewCallbacks.isEmpty()||!targets.isEmpty();
		}
		
		void deliver(Bitmap bitmap){
			for(Map.Entry<ImageView,ViewDisplayCallback> entry:viewCallbacks.entrySet()){
				final ImageView view=entry.getKey();
				final ViewDisplayCallback callback=entry.getValue();
				viewKeys.remove(view);
				// A null callback, or one that returns true, gets the default handling: the bitmap
				// on success (state 2) and no image when the bitmap is null (state 1).
				if(callback==null||callback.applyState(view,bitmap==null?1:2)){
					if(bitmap!=null){
						view.setImageBitmap(bitmap);
					}else{
						view.setImageDrawable(null);
					}
				}
			}
			viewCallbacks.clear();
			
			for(Map.Entry<LoadTarget,LoadTarget> entry:targets.entrySet()){
				final LoadTarget target=entry.getKey();
				targetKeys.remove(target);
				if(target.onStateChanged(bitmap==null?1:2))target.setBitmap(bitmap);
			}
			targets.clear();
		}
		
		LoadRequest(FileBitmapDecoder decoder){
			this.decoder=decoder;
		}
	}
	
	static int defaultPoolSize(){
		int procs=Runtime.getRuntime().availableProcessors();
		// Leaves one core free on larger devices: 4 processors give 3 threads, while 2 or 1 give
		// 1.
		return procs>2?procs-1:1;
	}
	
	private static Thread newThread(Runnable r){
		Thread t=new Thread(r);
		t.setPriority(Thread.NORM_PRIORITY-1);
		return t;
	}

	protected static int getContentHeight(View view){
		int h=view.getHeight();
		// Before layout the size is 0, so the layout params are used instead; MATCH_PARENT and
		// WRAP_CONTENT are negative and yield 0. A laid-out height of 300 with 10 px padding at
		// top and bottom gives 280.
		if(h==0){
			h=view.getLayoutParams().height;
			if(h<=0)return 0;
		}
		return h-(view.getPaddingTop()+view.getPaddingBottom());
	}
	
	protected static int getContentWidth(View view){
		int w=view.getWidth();
		if(w==0){
			w=view.getLayoutParams().width;
			if(w<=0)return 0;
		}
		return w-(view.getPaddingLeft()+view.getPaddingRight());
	}
	
	private void decodeAndDeliver(final FileBitmapDecoder decoder,final File file,final int w,final int h,final String key){
		Bitmap bitmap;
		// A decode that throws fails the request like one that gives null.
		try{
			if(decoder!=null){
				bitmap=decoder.decode(file);
			}else{
				bitmap=BitmapSampler.decodeFile(file.getAbsolutePath(), w, h, decodeFlags);
			}
		}catch(RuntimeException e){
			bitmap=null;
		}
		final Bitmap decoded=bitmap;
		// The cache update and the delivery run on the main looper, not on the pool thread.
		mainHandler.post(()->cacheAndDeliver(key, decoded));
	}



	private void cacheAndDeliver(String key, Bitmap b){
		bitmapCache.put(key, b);
		// The request leaves the map before delivery, so a later load for this key creates a fresh
		// request. A null bitmap also clears the cache entry through put.
		LoadRequest r=pendingRequests.remove(key);
		if(r!=null)r.deliver(b);
	}
	
	protected void failRequest(String key){
		LoadRequest r=pendingRequests.remove(key);
		if(r!=null)r.deliver(null);
	}

	public void cancelView(ImageView view){
		String key=viewKeys.remove(view);
		if(key==null)return;
		LoadRequest r=pendingRequests.get(key);
		// When the view was the request's last consumer, the request is dropped, so a later
		// submitDecode for the key does nothing. A decode already running still finishes and fills
		// the cache.
		if((r==null||!r.removeView(view)))pendingRequests.remove(key);
	}
	
	public void cancelTarget(LoadTarget target){
		String key=targetKeys.remove(target);
		if(key==null)return;
		LoadRequest r=pendingRequests.get(key);
		if((r==null||!r.removeTarget(target)))pendingRequests.remove(key);
	}
	
	protected void submitDecode(String key,final File file){
		final LoadRequest r=pendingRequests.get(key);
		if(r==null)return;
		final FileBitmapDecoder decoder=r.decoder;
		final int w=r.width,h=r.height;
		executor.submit(()->decodeAndDeliver(decoder, file, w, h, key));
	}
	
	/**
	 * Returns true when nothing more needs starting, either because a cached bitmap was handled or
	 * because a request for the key was already pending; false tells the caller to start the work.
	 */
	boolean loadIntoTarget(LoadTarget t,String key,FileBitmapDecoder decoder){
		cancelTarget(t);
		
		Bitmap bitmap=bitmapCache.get(key);
		boolean apply=t.onStateChanged(bitmap==null?0:3);
		// A cache hit declined by onStateChanged returns without setting the bitmap. On a miss,
		// the answer from onStateChanged is ignored and loading goes on.
		if(apply||bitmap==null){
			if(bitmap!=null){
				t.setBitmap(bitmap);
				return true;
			}
		}else{
			return true;
		}

		boolean pending=false;
		LoadRequest r=pendingRequests.get(key);
		if(r==null){
			r=new LoadRequest(decoder);
			pendingRequests.put(key, r);
		}else{
			pending=true;
		}
		if(decoder==null){
			r.width=t.getTargetWidth();
			r.height=t.getTargetHeight();
		}
		r.addTarget(t);
		targetKeys.put(t, key);
		return pending;
	}
	
	boolean loadIntoView(final ImageView view,String key,ViewDisplayCallback callback,FileBitmapDecoder decoder){
		cancelView(view);
		
		// The placeholder stands in for a missing callback and is stored in the request, so it
		// also receives the final state.
		if(callback==null)callback=placeholderCallback;
		
		Bitmap bitmap=bitmapCache.get(key);
		boolean apply=callback==null||callback.applyState(view,bitmap==null?0:3);
		if(apply||bitmap==null){
			if(bitmap!=null){
				view.setImageBitmap(bitmap);
				return true;
			}
		}else{
			return true;
		}
		if(callback==null)view.setImageDrawable(null);
		
		boolean pending=false;
		LoadRequest r=pendingRequests.get(key);
		if(r==null){
			r=new LoadRequest(decoder);
			pendingRequests.put(key, r);
		}else{
			pending=true;
		}
		
		if(decoder==null){
			r.width=getContentWidth(view);
			r.height=getContentHeight(view);
		}
		
		r.addView(view, callback);
		viewKeys.put(view, key);
		return pending;
	}
	
	public void display(ImageView view,String key,File file,ViewDisplayCallback callback,FileBitmapDecoder decoder){
		if(!loadIntoView(view, key, callback, decoder)){
			submitDecode(key, file);
		}
	}
	
	public void setDecodeFlags(int decodeFlags){
		this.decodeFlags=decodeFlags;
	}
	
	public void setPlaceholderCallback(ViewDisplayCallback callback){
		placeholderCallback=callback;
	}
	
	public BitmapLoader(Context context){
		mainHandler=new Handler(context.getApplicationContext().getMainLooper());
		// On the LRU form the budget is 4*1024 KB, which is 4 MB.
		bitmapCache=BitmapCache.create(context, 4*1024);
	}

}
