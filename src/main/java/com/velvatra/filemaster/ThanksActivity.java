/*
 * Shows a fixed acknowledgement list, one row per language with a flag icon, a language label and
 * a name, under an action bar whose up button acts like back. onCreate fills the list through init
 * before creating the adapter, and the adapter reads that list directly by position. The list must
 * therefore be filled before the ListView asks for rows. Rows alternate between two background
 * colours so neighbouring entries stand apart.
 */
package com.velvatra.filemaster;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.velvatra.common.MenuInfo;
import com.velvatra.filemasterlocal.R;

import java.util.ArrayList;
import java.util.List;

public class ThanksActivity extends SherlockActivity{
	private ListView listView;
	private thanksAdapter adapter;
	private List<MenuInfo> list = new ArrayList<MenuInfo>();
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        this.setContentView(R.layout.activity_thanks);
	        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.top_actionbar));  
	        getSupportActionBar().setHomeButtonEnabled(true);  
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);  
			 setTitle(getString(R.string.thanksfor));
			 
	        init();
	        
	        listView = (ListView) findViewById(R.id.Listview);
	        adapter = new thanksAdapter();
			listView.setAdapter(adapter);
	    } 
	 
	 private void init()
	 {
		 // Replaces the list built at field initialisation; the adapter later shows each entry's
		 // title, content and icon fields.
		 list = new ArrayList<MenuInfo>();
			list.add(new MenuInfo(801,"русский","Alex",R.drawable.country_ru));
			list.add(new MenuInfo(802,"Deutsch","Nordwind",R.drawable.country_de));
			list.add(new MenuInfo(805,"española","Marco", R.drawable.country_es));
			list.add(new MenuInfo(806,"português","Ana Maria Costa",R.drawable.country_pt));
}
	
	 class thanksAdapter extends BaseAdapter{

			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A fresh row is inflated on every call and convertView is ignored, so recycled
				// views are never reused.
				convertView = LayoutInflater.from(ThanksActivity.this).inflate(R.layout.activity_thanks_cell, null);
				TextView content_txt=(TextView)convertView.findViewById(R.id.content_txt);
				TextView Country_txt=(TextView)convertView.findViewById(R.id.Country_txt);
				
				ImageView country_icon=(ImageView)convertView.findViewById(R.id.country_icon);
				// Positions stay within the 0 to size-1 range that getCount reports, so the lookup
				// stays in bounds as long as the list is unchanged.
				MenuInfo menuInfo = list.get(position);
				country_icon.setBackgroundResource(menuInfo.iconResId);
				// The trailing colon and spaces separate the language label from the content text
				// beside it.
				Country_txt.setText(menuInfo.title+":  ");
				content_txt.setText(menuInfo.content);
				// Odd positions get the splash colour and even ones white; for example, the second
				// entry (position 1) is coloured while the first and third are white.
				if(position % 2 != 0)
				{
				    convertView.setBackgroundColor(getResources().getColor(R.color.splash_bg_color));
				}else{
					convertView.setBackgroundColor(Color.WHITE);
				}
				return convertView;
			}
	    }
	 
	 @Override
		public boolean onOptionsItemSelected(MenuItem item)
	 {
			switch (item.getItemId())
			{
			case android.R.id.home:
				onBackPressed();
				
				break;
			default:
				break;
			}
			// Returning true for every item reports all menu selections as handled, not just the
			// home one.
			return true;
		}
	 
}
