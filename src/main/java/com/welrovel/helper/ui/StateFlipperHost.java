/*
 * Puts a content layout and a state view into one ViewFlipper and switches between them as load
 * states change. wrapContent creates the flipper, so it must run before any state update. Child 0
 * is the view from createStateView and child 1 is the content. updateState shows the content for
 * states 0 and 5 and the state view otherwise, then posts handleState to the flipper's queue.
 */
package com.welrovel.helper.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import loading.LoadStateBase;

public abstract class StateFlipperHost extends LoadStateBase {  
	
	private ViewFlipper flipper;
	
	/**
	 * A state asked for from the state view: 2 reruns the loader, any other state is set as it is.
	 */
	protected void dispatchState(int state){
		if(state==2)start(true);else setState(state);
	}

	@Override
	protected void updateState(final int state,int code,Exception e){
		// For example, state 3 shows child 0, the state view, and state 5 shows child 1.
		flipper.setDisplayedChild(state!=5&&state!=0?0:1);
		flipper.post(()->handleState(state));
		super.updateState(state,code,e);
	}

	public ViewGroup getFlipper(){
		return flipper;
	}
	
	protected abstract View createStateView(LayoutInflater inflater,ViewGroup viewGroup);
	
	protected abstract void handleState(int state);

	public View wrapContent(View layout){
		flipper=new ViewFlipper(context);
		LayoutInflater inflater=LayoutInflater.from(context);
		View v=createStateView(inflater, flipper);
		flipper.addView(v);
		
		View returnView;
		if(layout.getId()==android.R.id.content){
			// wrap the first child of the content view instead of the content view itself
			returnView=layout;
			layout=((ViewGroup)layout).getChildAt(0);
		}else{
			returnView=flipper;
		}
		
		ViewGroup parent=(ViewGroup)layout.getParent();
		
		final ViewGroup.LayoutParams params=layout.getLayoutParams();
		final FrameLayout.LayoutParams flipParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
		// The flipper takes over the layout's params and its index in the parent, while both of
		// its children fill it.
		if(params!=null){
			flipper.setLayoutParams(params);
		}
		layout.setLayoutParams(flipParams);
		v.setLayoutParams(flipParams);
		
		// A layout without a parent is not inserted anywhere; only the returned view holds it.
		if(parent!=null){
			int index=parent.indexOfChild(layout);
			parent.removeView(layout);
			parent.addView(flipper,index);
		}
		
		flipper.addView(layout);
		flipper.setDisplayedChild(1);
		
		return returnView;
	}
	
	public StateFlipperHost(Context context){
		super(context);
		
	}

}
