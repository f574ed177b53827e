/*
 * Spinner that shows a hint row at position 0 ahead of the real items, unless firstItemIsNull is
 * set. setAdapter wraps any adapter in a HintAdapter, which shifts positions by one and draws row
 * 0 through HintState; HintState inflates the hint layout once and writes the text and color into
 * it. The constructor reads the attributes whose ids come from SpinnerAttrIds. The item-selected
 * listener is wrapped so that choosing the hint row reports nothing selected.
 */
package com.welrovel.helper.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.ThemedSpinnerAdapter;

import helperlib.LibInitializer;
import helperlib.SpinnerAttrIds;

public class Spinner extends android.widget.Spinner{
	
	/**
	 * These are static, so the ids are loaded once and shared by all instances.
	 */
	protected static int hintTextAttr,
			hintColorAttr,
			hintViewAttr,
			 firstItemIsNullAttr;
	protected static int[] attrs;
	
	private static void loadAttrIds(){
		try{
			attrs = SpinnerAttrIds.attrs;
			hintTextAttr = SpinnerAttrIds.hintTextAttr;
			hintColorAttr = SpinnerAttrIds.hintColorAttr;
			hintViewAttr = SpinnerAttrIds.hintViewAttr;
			firstItemIsNullAttr = SpinnerAttrIds.firstItemIsNullAttr;
		}catch(NoClassDefFoundError e){
			Log.e("Spinner", "must call init()");
		}
		
	}

	class HintState{
		String text;
		int layoutResId,textViewId;
		View hintView;
		int defaultLayoutResId=android.R.layout.simple_spinner_item;
		int defaultTextViewId=View.NO_ID;
		
		View getHintView(){
			return this.hintView;
		}
		
		public String getText(){
			return text;
		}
		
		/**
		 * Always returns the single cached hintView, inflating it on first use; a recycled view
		 * passed in is never rebound as the hint.
		 */
		View obtainView(View convertView,ViewGroup parent){
			View v=null;
			if(convertView==null||convertView==hintView)v=hintView;
			if(v==null){
				if(hintView==null)hintView=inflater.inflate(layoutResId, null, false);
				v=hintView;
			}
			
			if(text!=null){
				TextView tv;
				// A textViewId of NO_ID means the inflated root itself is the TextView.
				if(textViewId==View.NO_ID&&v instanceof TextView){
					tv=(TextView)v;
				}else{
					tv=hintView.findViewById(textViewId);
				}
				if(tv!=null){
					tv.setText(text);
					// A hintColor of 0 keeps the color from the hint layout.
					if(hintColor!=0)tv.setTextColor(hintColor);
				}
			}
			return v;
		}
		
		public void setTextResource(int id){
			text=getContext().getString(id);
		}
		
		public void setText(String s){
			text=s;
		}
		
		void setLayoutResId(int layoutResId) {
			configure(layoutResId, View.NO_ID);
		}
		
		void configure(int layoutResId,int textViewId){
			// A missing layout, such as the -1 passed when the attribute is absent, falls back to
			// simple_spinner_item, with its root used as the text view. Clearing hintView makes
			// the next obtainView inflate the new layout.
			if(layoutResId<=0){
				layoutResId=defaultLayoutResId;
				textViewId=defaultTextViewId;
			}
			this.textViewId=textViewId;
			this.hintView=null;
			this.layoutResId=layoutResId;
		}
		
		HintState(){
			configure(defaultLayoutResId, defaultTextViewId);
		}
	}
	
	class HintAdapter implements SpinnerAdapter{
		
		protected SpinnerAdapter wrapped;

		public SpinnerAdapter getWrapped(){
			return wrapped;
		}
		
		public HintAdapter(SpinnerAdapter adapter){
			wrapped=adapter;
		}
		
		@Override
		public int getCount(){
			int c=wrapped.getCount();
			// The hint row adds one to the count, so 3 wrapped items give 4. An empty adapter
			// stays at 0, so a hint is never shown alone.
			if(!firstItemIsNull)c=c==0?0:c+1;
			return c;
		}

		@Override
		public View getDropDownView(int position, View v, ViewGroup parent){
			SpinnerAdapter adapter=null;
			if(firstItemIsNull){
				adapter=wrapped;
			}else{
				// In the drop-down, the hint row is a blank full-width view created once and
				// shared. That view is screened out before a recycled view reaches the wrapped
				// adapter.
				if(position==0){
					if(emptyItemView==null){
						emptyItemView=new View(getContext());
						emptyItemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
					}
					return v!=emptyItemView?emptyItemView:v;
				}else{
					if(v==emptyItemView)v=null;
					adapter=wrapped;
					position--;
				}
			}
			return adapter.getDropDownView(position, v, parent);
		}

		@Override
		public Object getItem(int position){
			// Position 0 has no item, and position 2 maps to wrapped item 1.
			return firstItemIsNull?wrapped.getItem(position):position>0?wrapped.getItem(position-1):null;
		}

		@Override
		public long getItemId(int position){
			// The hint row's id is -1 (0 minus 1).
			return firstItemIsNull?wrapped.getItemId(position):position>=1?wrapped.getItemId(position-1):position-1;
		}
	
		@Override
		public int getItemViewType(int position){
			// Every row, the hint included, shares this one view type, which is why getView keeps
			// the hint view away from the wrapped adapter as a convertView.
			return 0;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent){
			return position==0&&!firstItemIsNull?hint.obtainView(convertView, parent):wrapped.getView(firstItemIsNull?position:position-1, convertView==hint.getHintView()?null:convertView, parent);
		}

		@Override
		public int getViewTypeCount(){
			return 1;
		}

		@Override
		public boolean hasStableIds(){
			return wrapped.hasStableIds();
		}

		@Override
		public boolean isEmpty(){
			return firstItemIsNull?wrapped.getCount()<=1:wrapped.isEmpty();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer){
			// Observers register on the wrapped adapter, so its change notifications reach the
			// spinner directly.
			wrapped.registerDataSetObserver(observer);
			
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer){
			wrapped.unregisterDataSetObserver(observer);
		}
	}
	
	class ThemedHintAdapter extends HintAdapter implements ThemedSpinnerAdapter{

		public ThemedHintAdapter(SpinnerAdapter adapter){
			super(adapter);
		}

		@Override
		public Resources.Theme getDropDownViewTheme(){
			// Theme calls go to the wrapped adapter when it supports them; otherwise the getter
			// returns null and the setter does nothing.
			return wrapped instanceof ThemedSpinnerAdapter?( (ThemedSpinnerAdapter)wrapped ).getDropDownViewTheme():null;
		}

		@Override
		public void setDropDownViewTheme(Resources.Theme theme){
			if(wrapped instanceof ThemedSpinnerAdapter){
				( (ThemedSpinnerAdapter)wrapped ).setDropDownViewTheme(theme);
			}
		}
	
	}
	
	HintState hint=new HintState();
	boolean firstItemIsNull=false;
	int hintColor=0;
	LayoutInflater inflater;
	View emptyItemView;
	
	protected void readAttributes(TypedArray a){
		inflater=LayoutInflater.from(getContext());
		setHintText(a.getString(hintTextAttr));
		setHintView(a.getResourceId(hintViewAttr, -1));
		hintColor=a.getColor(hintColorAttr,0);
		firstItemIsNull=a.getBoolean(firstItemIsNullAttr,false);
		// The TypedArray is recycled here, so this must be its last read. The inflater is set
		// first because obtainView needs it.
		a.recycle();
	}
	
	public void setHintText(int resId){
		hint.setTextResource(resId);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void setAdapter(SpinnerAdapter adapter){
		if(adapter!=null){
			// Every non-null adapter is wrapped, and on M and above the themed wrapper passes
			// drop-down themes through.
			adapter=LibInitializer.isSdkAtLeast(Build.VERSION_CODES.M)?new ThemedHintAdapter(adapter):new HintAdapter(adapter);
		}
		super.setAdapter(adapter);
	}

	public void setHintText(String s){
		hint.setText(s);
	}
	
	public Spinner(Context context, AttributeSet attrs){
		super(context, attrs);
		// this.attrs names the static int[] field, because the constructor parameter attrs shadows
		// it.
		if(this.attrs==null)loadAttrIds();
		TypedArray a=context.obtainStyledAttributes(attrs, this.attrs);
		readAttributes(a);
	}
	
	protected HintAdapter getHintAdapter(){
		return getAdapter() instanceof HintAdapter?(HintAdapter)getAdapter():null;
	}
	
	public String getHintText(){
		return hint.getText();
	}

	public SpinnerAdapter getOriginalAdapter(){
		SpinnerAdapter adapter=null;
		HintAdapter hintAdapter=getHintAdapter();
		if(hintAdapter!=null)adapter=hintAdapter.getWrapped();
		return adapter;
	}


	public void setFirstItemIsNull(boolean b){
		firstItemIsNull=b;
	}
	
	public void setHintView(int layoutId){
		hint.setLayoutResId(layoutId);
	}

	@Override
	public void setOnItemSelectedListener(final OnItemSelectedListener listener){
		OnItemSelectedListener l=null;
		if(listener!=null){
			l=new OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
					// Positions still count the hint row, so the wrapped adapter's item 0 reaches
					// the listener as position 1.
					if(position==0&&!firstItemIsNull){
						onNothingSelected(parent);
					}else{
						listener.onItemSelected(parent, view, position, id);
					}
					
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent){
					listener.onNothingSelected(parent);
				}
			};
		}

		super.setOnItemSelectedListener(l);
	}
}
