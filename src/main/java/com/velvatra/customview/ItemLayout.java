/*
 * Builds a horizontal breadcrumb trail of path segments. Each segment except the last is an
 * underlined TextView followed by ">", and the last is plain and gets no click listener.
 * updatalayout rebuilds every child from a list of segments. Clicking segment i cuts the trail
 * back to segments 0..i, rebuilds it, then reports i to the ItemClickListener. A touch listener
 * stops the parent ViewPager from intercepting gestures between finger down and up, so touches on
 * segments are not taken as page swipes.
 */
package com.velvatra.customview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvatra.filemasterlocal.R;

import java.util.ArrayList;
import java.util.List;

public class ItemLayout extends LinearLayout
{
	private Context mcontext;
    private List<TextView> itemviews;
    /**
     * Kept parallel to itemviews: itemviews.get(i) shows mpaths.get(i).
     */
    private List<String> mpaths = new ArrayList<String>();
    private float textsize = 15;
	private ViewPager ViewPager_parent;
	private ItemClickListener itemClickListener;
	public interface ItemClickListener {
		void ItemClick(View v, int curcount);
	}	
	
	public ItemLayout(Context context) 
	{
		super(context);
		init(context);
	}

	public ItemLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	} 

	public void init(Context context) 
	{
		mcontext = context;
		// The integer resource replaces the default of 15.
		textsize = mcontext.getResources().getInteger(R.integer.ItemLayout_textsize);
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		itemviews = new ArrayList<TextView>();
	}
	
	public void setItemClickListener(ItemClickListener itemClickListener) 
	{
		this.itemClickListener = itemClickListener;
	}
	
	public void initViewPager(ViewPager mViewPager_parent) 
	{
		this.ViewPager_parent = mViewPager_parent;
	}
	
	/**
	 * Overloads ViewGroup.addView with a String parameter. The call to this.addView(layout) below
	 * uses the ViewGroup version.
	 */
	public void addView(String path)	
	{
		LinearLayout layout = new LinearLayout(mcontext); 	
		layout.setOrientation(HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		
		TextView path_txt = new TextView(mcontext);
		path_txt.setBackgroundResource(R.drawable.button_selector);
		path_txt.setPadding(4, 8, 4, 8);
		path_txt.setText(path);
		path_txt.setTextSize(textsize);
		path_txt.setTextColor(Color.WHITE);
        path_txt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);		
		path_txt.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				switch (event.getAction()) 
				{
				case MotionEvent.ACTION_DOWN:
                    if(ViewPager_parent!=null)
                    ViewPager_parent.requestDisallowInterceptTouchEvent(true);                   
					break;
				case MotionEvent.ACTION_UP:
					if(ViewPager_parent!=null)
					{
						ViewPager_parent.requestDisallowInterceptTouchEvent(false);					
					}
				default:
					break;
				}
				// Returning false leaves the event to the TextView, so its click listener still
				// fires.
				return false;
			}			
		});
		TextView txt_next = new TextView(mcontext);	
		txt_next.setPadding(8, 8, 8, 8);
		txt_next.setText(">");
		txt_next.setTextColor(Color.WHITE);
		layout.addView(path_txt);
		layout.addView(txt_next);
		this.addView(layout);
		itemviews.add(path_txt);
	}
	public void addLastView(String path)
	{
		LinearLayout layout = new LinearLayout(mcontext); 	
		layout.setOrientation(HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		
		TextView path_txt = new TextView(mcontext);
		path_txt.setPadding(4, 8, 4, 8);
		path_txt.setBackgroundResource(R.drawable.button_selector);
		path_txt.setText(path);
		path_txt.setTextSize(textsize);
		path_txt.setTextColor(Color.WHITE);
		
		layout.addView(path_txt);
		this.addView(layout);
		itemviews.add(path_txt);
	}
	
	public void updatalayout(List<String> paths)
	{
		// A null or empty list leaves the current trail unchanged.
		if(paths == null||paths.size()==0)
			return;
		// Copying before clearing matters because addNewView passes mpaths itself.
		mpaths = new ArrayList<String>();
		mpaths.addAll(paths);
		
		itemviews.clear();
		removeAllViews();
		// Example: [a, b, c] builds a and b with ">" separators, then c as the last plain segment.
		for(int i=0;i<mpaths.size()-1;i++)
		{
			addView(mpaths.get(i));
		}
		addLastView(mpaths.get(mpaths.size()-1));
	
		// The last segment is excluded, so the current location is not clickable.
		for(int i=0;i<itemviews.size()-1;i++)
		{
			final int curcount = i;
			itemviews.get(i).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					click(v); 
					// By this point click has rebuilt the trail, so v has already been removed
					// from the layout.
					itemClickListener.ItemClick(v, curcount); 
				}				
			});	
		}	
	}	
	
	
	private void click(View v)
	{
		 // Collects paths up to and including the clicked view. Example: with trail [a, b, c, d],
		 // clicking b rebuilds with [a, b]. This relies on itemviews and mpaths having the same
		 // length.
		 List<String> newpaths = new ArrayList<String>();
		 for(int i=0;i<itemviews.size();i++)
		 {
			newpaths.add(mpaths.get(i)); 
			if(v.equals(itemviews.get(i)))
			{
				updatalayout(newpaths);
				break;
			}
		 }
	}
	
	public void addNewView(String newpath)
	{
	    mpaths.add(newpath);
	    updatalayout(mpaths);
	}
}
