/*
 * Builds the side menu of the file browser: it inflates the menu layout, fills a ListView from
 * LeftMenuAdapter and sends each item click to an activity, a section toggle or the host's content
 * switch. Item ids from the adapter choose the action, and three ids flip show or hide flags kept
 * in the "LEFTMENU_STATE" preferences before the adapter redraws. A header row shows the device's
 * local name from ResourceManager, and a dialog lets the user change it and save it in the default
 * preferences. A help popup can be anchored beside the fourth visible row, and onDestroy dismisses
 * it if it is still showing.
 */
package com.velvatra.filemaster;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.newxp.common.ExchangeConstants;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.view.ExchangeViewManager;
import com.velvatra.adapter.LeftMenuAdapter;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.filemasterlocal.R;
import com.velvatra.safebox.SafeBoxPassWordActivity;

public class LeftMenuFragment extends CommonFragment
{
	protected ListView left_menuList ;//菜单列表

	protected LeftMenuAdapter leftmenuadapter ;//菜单列表的Adatper
  
    protected TextView txt_path ;//显示本地名称
    /**
     * Tapping this header row opens the local name dialog.
     */
    private RelativeLayout localname_layout ;
    
	private View view; 
	
	/**
	 * Created only by showHelpPOP and dismissed in onDestroy, so the popup does not outlive the
	 * fragment.
	 */
	protected PopupWindow help_pop = null ;
	
	/**
	 * Reset to false each time the view is created.
	 */
	protected boolean isfromback= false;//是否是从后台返回的
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{ 
		view = inflater.inflate(R.layout.left_menu_view, container, false);
		 
		txt_path = (TextView)view.findViewById(R.id.txt_path);
		
		localname_layout = (RelativeLayout) view.findViewById(R.id.localname_layout);
		localname_layout.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v) {setlocalname();}
		});
		left_menuList = (ListView)view.findViewById(R.id.leftmenulist);
		
		// The adapter gets the menu width less 20 px.
		leftmenuadapter = new LeftMenuAdapter(getActivity(),ResourceManager.leftmenu_width - 20 );
		
		left_menuList.setAdapter(leftmenuadapter);
		
		// Id 203 is passed to the adapter as the current item once the list is attached.
		leftmenuadapter.updataUI(203);
		
		left_menuList.setOnItemClickListener(leftmenuItemClickListener);
		isfromback  = false;
		return view; 
	}
        
	/**
	 * The path is ignored; the menu only refreshes with the same id used when the view is created.
	 */
	@Override public void jumpToPath(String path){
		leftmenuadapter.updataUI(203);
	}
	
	public AdapterView.OnItemClickListener  leftmenuItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View clickedView,int position, long id)
		{ 
			// The adapter's item id, not the row position, chooses the action, so reordering rows
			// does not change what a row does.
			final int curitem = (int) leftmenuadapter.getItemId(position);		
			
			switch(curitem)
			{
			    // These ids do nothing when clicked.
			    case 201:
			    case 231:
			    case 1000000000:
 			    	break;
			    case 210://快速清理缓存
  			    	startActivity(new Intent(getActivity(),CacheCleanActivity.class));
  			    	getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
 			    	break;
		
			    case 208://隐私保险箱
			    	startActivity(new Intent(getActivity(),SafeBoxPassWordActivity.class));
			    	getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			    	break;  
			    	
			    case 213://存储空间分析
			    	startActivity(new Intent(getActivity(),SDCardAnalysis_Activity.class));
			    	getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			    	break;
			    case 214:
			    	ExchangeConstants.APPKEY = "YOUR_UMENG_APPKEY";
			    	ExchangeViewManager mExchangeViewManager = new ExchangeViewManager(getActivity(), new ExchangeDataService());
			    	mExchangeViewManager.addView(null, 12, new String[0]);
			    	break;
			    // These three ids flip the matching section flag in updata_UI and redraw the list;
			    // they do not leave the menu.
			    case 232:
			    case 233:
			    case 234:	    	
			    	updata_UI(curitem);
			    	
			    	break;
			    	
			    // Any other id is marked in the adapter first, then after 150 ms the host switches
			    // its content to that id; this happens only when the host is a HomeActivity.
			    default:
			    	if(getActivity() instanceof HomeActivity)
					{ 
						leftmenuadapter.updataUI(curitem);
						new Handler().postDelayed(new Runnable (){
							public void run() { 
					    		HomeActivity homeAct = (HomeActivity)getActivity();
					        	homeAct.switchContent(curitem);  
							}
						},150);		
					}		
			    	break;
			}
			
		}
	};
	
	/**
	 * Also records the help hint as seen, so it has the same effect as tapping the help popup.
	 * Each flag defaults to true, so the first click on id 232 stores CateViewShow as false and
	 * the next stores it as true again. Both preference files get VERSION 201 on every call.
	 */
	private void updata_UI(int MenuInfo_id)
	{
		SharedPreferences help_preference = getActivity().getSharedPreferences("LEFTMENU_HELP",0); 
		SharedPreferences.Editor help_editor = help_preference.edit();	
		help_editor.putBoolean("LEFTMENU_HELP", true) ; 
		help_editor.putInt("VERSION", 201); 
		help_editor.commit();		
		
		SharedPreferences preference = getActivity().getSharedPreferences("LEFTMENU_STATE",0); 
		
    	boolean isCateViewShow = preference.getBoolean("CateViewShow", true);
    	boolean isNetToolsViewShow = preference.getBoolean("NetToolsViewShow", true);
    	boolean isLocalToolsViewShow = preference.getBoolean("LocalToolsViewShow", true);

    	SharedPreferences.Editor editor = preference.edit();	
    	
    	switch(MenuInfo_id)
		{
		        case 232:
                	editor.putBoolean("CateViewShow",isCateViewShow?false:true) ; 
                	break;
                case 233:
                	editor.putBoolean("NetToolsViewShow",isNetToolsViewShow?false:true) ; 
                	break;
                case 234:
                	editor.putBoolean("LocalToolsViewShow",isLocalToolsViewShow?false:true) ; 
                	break; 
			default:
				break;
		}
    	
		editor.putInt("VERSION", 201); 
		editor.commit();
		
		// Runs after commit so the adapter sees the new flags.
		leftmenuadapter.updata_ContentUI();	 
	}
	

	
	@Override
	public void onResume()
	{
		super.onResume();	
		// Refreshes the label, since the name may have been changed in the settings screen while
		// this fragment was paused.
		txt_path.setText(getString(R.string.local_name) + ":  " + ResourceManager.localName);
	    Util.getdiskSize(ResourceManager.ExternalStoragepaths);  //重新计算sd卡的容量
		// Redraws the rows after the storage sizes have been recalculated.
		leftmenuadapter.notifyDataSetChanged();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if(help_pop !=null && help_pop.isShowing())
		{
			help_pop.dismiss();
		}
	}
	
	/**
	 * Shows a rename dialog filled with the current local name. The OK button saves only a
	 * non-empty name, updating ResourceManager, the header label and the default preferences under
	 * MyPreferenceActivity.KEY_LOCALNAME, which the settings screen uses for the same value. An
	 * empty entry leaves everything unchanged.
	 */
	private void setlocalname(){ 
		LayoutInflater picinflater = getActivity().getLayoutInflater();
        View layout = picinflater.inflate(R.layout.dialog_rename,
          (ViewGroup) getActivity().findViewById(R.id.dialog));
        final EditText localname_txt = (EditText) layout.findViewById(R.id.name_txt);
        localname_txt.setText(ResourceManager.localName);
        // The null check keeps setSelection from being called when no name is set yet; otherwise
        // the cursor goes to the end of the text.
        if(ResourceManager.localName!=null){
        	localname_txt.setSelection(ResourceManager.localName.length()); 
        } 
        Dialog dialog = new AlertDialog.Builder(getActivity())
           .setTitle(getString(R.string.local_name)+"：")
           .setView(layout)
           .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
           {
            public void onClick(DialogInterface dialog, int which) 
            {
            	String localname = localname_txt.getText().toString();
            	if(localname.length() > 0){
            		ResourceManager.localName = localname_txt.getText().toString();
            		txt_path.setText(getString(R.string.local_name) + ":  " + ResourceManager.localName);
            		 
            		android.content.SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            		android.content.SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(MyPreferenceActivity.KEY_LOCALNAME, ResourceManager.localName);
                    editor.commit(); 
            	}
            }
           })
           .setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton){ 
            	dialog.dismiss();
            }
        }).create();
	    dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        
        
	}
	
	/**
	 * Only shows when the list is scrolled to the top, so child 3 is the fourth row of the list.
	 */
	protected void showHelpPOP()
	{
		
	    if(left_menuList != null && leftmenuadapter!=null && left_menuList.getFirstVisiblePosition() == 0) 
		{		
	    	View childGroupView = left_menuList.getChildAt(3);
	    	
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.leftmenu_help_pop, null);		
			
			int help_pop_w = (int) Util.dip2px(getActivity(), (float)(90.0));
			int help_pop_h = (int) Util.dip2px(getActivity(), (float)(172.0));
			int x = Util.dip2px(getActivity(), (float)17);
			// The drop-down sits below the anchor, so moving it up by half the anchor's height
			// plus half its own height centres it on the row: with a 60 px row and a 344 px popup,
			// y = 30 + 172 = 202.
			int y = (int)((childGroupView.getHeight()/2) + help_pop_h/2);
			
			help_pop = new PopupWindow(view,help_pop_w,help_pop_h);
			// A background drawable is set on the popup together with outside touch, so a tap
			// outside dismisses it.
			help_pop.setBackgroundDrawable(new BitmapDrawable());
			help_pop.setOutsideTouchable(true);
			// The x offset puts the popup's right edge x px inside the menu's right edge, where x
			// is 17 dp converted to pixels.
			help_pop.showAsDropDown(childGroupView, ResourceManager.leftmenu_width-help_pop_w-x,-y);
			help_pop.setOnDismissListener(new PopupWindow.OnDismissListener() 
			{ 
				@Override public void onDismiss(){ }
			});
			
			// Tapping the popup stores the same "LEFTMENU_HELP" flag and VERSION that updata_UI
			// stores, then closes it.
			view.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) 
				{
					if(help_pop != null)
					{ 
						SharedPreferences preference = getActivity().getSharedPreferences("LEFTMENU_HELP",0); 
						
						SharedPreferences.Editor editor = preference.edit();	
						editor.putBoolean("LEFTMENU_HELP", true) ; 
						editor.putInt("VERSION", 201); 
						editor.commit();		
						help_pop.dismiss();
					}	
				}
			});
		}
	}
}
