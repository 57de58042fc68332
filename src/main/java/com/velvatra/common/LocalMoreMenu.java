/*
 * Builds the arrays of MenuInfo entries shown for local files: a fixed five-entry main bar, and
 * three lists chosen by frag_type for a single selection, a partial multi-selection and a full
 * multi-selection. Each method creates new MenuInfo objects on every call and resolves every title
 * through the Context's resources at that moment, so the returned array is the only result. In
 * each frag_type method, types 106, 107, 109 and 114 share one list, 108 gets a second, and every
 * other value falls to a default list.
 */
package com.velvatra.common;

import android.content.Context;

import com.velvatra.filemasterlocal.R;

//本地文件更多菜单
public class LocalMoreMenu {
	//主菜单项目种类  复制 剪切 发送 删除 更多
	public static MenuInfo[] show_main_menu(final Context mcontext,final MenuInfo[] menuoptions){
		// The main bar has no branching: any call yields copy, cut, send, delete and more, in that
		// order, with titles read from the current resources. The order of the array is the order
		// the caller receives, so inserting an entry shifts the positions of those after it.
		return new MenuInfo[] { 					
				new MenuInfo(MenuInfo.MENU_COPY,mcontext.getResources().getString(R.string.copy),R.drawable.moremenu_copy),
				new MenuInfo(MenuInfo.MENU_CUT, mcontext.getResources().getString(R.string.shear),R.drawable.moremenu_cut),					
				new MenuInfo(MenuInfo.MENU_SEND, mcontext.getResources().getString(R.string.sendto),R.drawable.send),									
				new MenuInfo(MenuInfo.MENU_DELETE, mcontext.getResources().getString(R.string.delete),R.drawable.moremenu_delete),				
				new MenuInfo(MenuInfo.MENU_MORE, mcontext.getResources().getString(R.string.more),R.drawable.moremenu_more)};	
	}
	//根据文件项目种类选择单选时的菜单项目
	public static MenuInfo[] show_single_menu(final Context mcontext,int frag_type,MenuInfo[] more_menuoptions_single) {
		// Single selection: types 106, 107, 109 and 114 get nine entries, including rename and
		// zip. Type 108 gets eight, keeping rename but dropping zip, with cancel-favourite in
		// place of add-favourite. Any other value gets eight with neither rename nor zip but with
		// open-parent-folder. For example, frag_type 110 matches neither test, so its menu has
		// MENU_OPEN_PARENTDIR and no MENU_RENAME.
		if(frag_type==106||frag_type==107||frag_type==109||frag_type==114)
			more_menuoptions_single = new MenuInfo[] {new MenuInfo(MenuInfo.MENU_MOVETOBOX,mcontext.getResources().getString(R.string.movetobox),R.drawable.moremenu_movetobox),									
					new MenuInfo(MenuInfo.MENU_OPEN, mcontext.getResources().getString(R.string.openstyle),R.drawable.moremenu_open),
					new MenuInfo(MenuInfo.MENU_SELECTALL,mcontext.getResources().getString(R.string.selectall),R.drawable.moremenu_selectall),										
					new MenuInfo(MenuInfo.MENU_SHARE, mcontext.getResources().getString(R.string.share),R.drawable.moremenu_share),					
					new MenuInfo(MenuInfo.MENU_RENAME, mcontext.getResources().getString(R.string.rename),R.drawable.moremenu_rename),
					new MenuInfo(MenuInfo.MENU_ZIP, mcontext.getResources().getString(R.string.zip),R.drawable.moremenu_zip),
					new MenuInfo(MenuInfo.MENU_PROPERTY, mcontext.getResources().getString(R.string.attribute),R.drawable.moremenu_property),					
					new MenuInfo(MenuInfo.MENU_INTOFAVORITE, mcontext.getResources().getString(R.string.intofavorite),R.drawable.moremenu_intofavorite),
					new MenuInfo(MenuInfo.MENU_MOVETORECYCLEBIN, mcontext.getResources().getString(R.string.movetorecyclebin),R.drawable.moremenu_movetorecyclebin)	
			};
		else if(frag_type==108)//收藏
			more_menuoptions_single = new MenuInfo[] {new MenuInfo(MenuInfo.MENU_MOVETOBOX,mcontext.getResources().getString(R.string.movetobox),R.drawable.moremenu_movetobox),									
					new MenuInfo(MenuInfo.MENU_OPEN, mcontext.getResources().getString(R.string.openstyle),R.drawable.moremenu_open),
					new MenuInfo(MenuInfo.MENU_SELECTALL,mcontext.getResources().getString(R.string.selectall),R.drawable.moremenu_selectall),										
					new MenuInfo(MenuInfo.MENU_SHARE, mcontext.getResources().getString(R.string.share),R.drawable.moremenu_share),	
					new MenuInfo(MenuInfo.MENU_RENAME, mcontext.getResources().getString(R.string.rename),R.drawable.moremenu_rename),
					new MenuInfo(MenuInfo.MENU_PROPERTY, mcontext.getResources().getString(R.string.attribute),R.drawable.moremenu_property),					
					new MenuInfo(MenuInfo.MENU_CANCELFAVORITE, mcontext.getResources().getString(R.string.cancelfavorite),R.drawable.moremenu_cancelfavorite),
					new MenuInfo(MenuInfo.MENU_MOVETORECYCLEBIN, mcontext.getResources().getString(R.string.movetorecyclebin),R.drawable.moremenu_movetorecyclebin)	
			};
		else
			more_menuoptions_single = new MenuInfo[] {new MenuInfo(MenuInfo.MENU_MOVETOBOX,mcontext.getResources().getString(R.string.movetobox),R.drawable.moremenu_movetobox),									
					new MenuInfo(MenuInfo.MENU_OPEN, mcontext.getResources().getString(R.string.openstyle),R.drawable.moremenu_open),
					new MenuInfo(MenuInfo.MENU_SELECTALL,mcontext.getResources().getString(R.string.selectall),R.drawable.moremenu_selectall),										
					new MenuInfo(MenuInfo.MENU_SHARE, mcontext.getResources().getString(R.string.share),R.drawable.moremenu_share),										
					new MenuInfo(MenuInfo.MENU_PROPERTY, mcontext.getResources().getString(R.string.attribute),R.drawable.moremenu_property),					
					new MenuInfo(MenuInfo.MENU_OPEN_PARENTDIR, mcontext.getResources().getString(R.string.intofileparent),R.drawable.moremenu_file_position),
					new MenuInfo(MenuInfo.MENU_INTOFAVORITE, mcontext.getResources().getString(R.string.intofavorite),R.drawable.moremenu_intofavorite),
					new MenuInfo(MenuInfo.MENU_MOVETORECYCLEBIN, mcontext.getResources().getString(R.string.movetorecyclebin),R.drawable.moremenu_movetorecyclebin)	
			};
						
		// Reassigning the parameter does not change the caller's variable, because Java passes the
		// array reference by value. The new list reaches the caller only through this return, and
		// each call allocates a fresh array.
		return more_menuoptions_single;
			
	}
	//未全选项(选择项目数<全部目录项数)时菜单 
	public static MenuInfo[] show_unselectall_menu(final Context mcontext,int frag_type,MenuInfo[] more_menuoptions_multi_unselectall){		
		// Partial multi-selection: every branch starts with move-to-box followed by
		// MENU_UNSELECTALL, titled with the cancelselectall string, and ends with
		// move-to-recycle-bin. Unlike the single-selection lists, none has open, rename, property
		// or open-parent-folder. Types 106, 107, 109 and 114 add zip, giving six entries. Type 108
		// uses cancel-favourite, and the default uses add-favourite, so each of those has five.
		if(frag_type==106||frag_type==107||frag_type==109||frag_type==114)
			more_menuoptions_multi_unselectall = new MenuInfo[] {new MenuInfo(MenuInfo.MENU_MOVETOBOX,mcontext.getResources().getString(R.string.movetobox),R.drawable.moremenu_movetobox),									
					new MenuInfo(MenuInfo.MENU_UNSELECTALL,mcontext.getResources().getString(R.string.cancelselectall),R.drawable.moremenu_unselectall),
					new MenuInfo(MenuInfo.MENU_SHARE, mcontext.getResources().getString(R.string.share),R.drawable.moremenu_share),					
					new MenuInfo(MenuInfo.MENU_ZIP, mcontext.getResources().getString(R.string.zip),R.drawable.moremenu_zip),										
					new MenuInfo(MenuInfo.MENU_INTOFAVORITE, mcontext.getResources().getString(R.string.intofavorite),R.drawable.moremenu_intofavorite),
					new MenuInfo(MenuInfo.MENU_MOVETORECYCLEBIN, mcontext.getResources().getString(R.string.movetorecyclebin),R.drawable.moremenu_movetorecyclebin)	
			};
		else if(frag_type==108)//收藏
			more_menuoptions_multi_unselectall = new MenuInfo[] {new MenuInfo(MenuInfo.MENU_MOVETOBOX,mcontext.getResources().getString(R.string.movetobox),R.drawable.moremenu_movetobox),									
					new MenuInfo(MenuInfo.MENU_UNSELECTALL,mcontext.getResources().getString(R.string.cancelselectall),R.drawable.moremenu_unselectall),
					new MenuInfo(MenuInfo.MENU_SHARE, mcontext.getResources().getString(R.string.share),R.drawable.moremenu_share),					
					new MenuInfo(MenuInfo.MENU_CANCELFAVORITE, mcontext.getResources().getString(R.string.cancelfavorite),R.drawable.moremenu_cancelfavorite),	
					new MenuInfo(MenuInfo.MENU_MOVETORECYCLEBIN, mcontext.getResources().getString(R.string.movetorecyclebin),R.drawable.moremenu_movetorecyclebin)	
			};
		else
			more_menuoptions_multi_unselectall = new MenuInfo[] {new MenuInfo(MenuInfo.MENU_MOVETOBOX,mcontext.getResources().getString(R.string.movetobox),R.drawable.moremenu_movetobox),									
					new MenuInfo(MenuInfo.MENU_UNSELECTALL,mcontext.getResources().getString(R.string.cancelselectall),R.drawable.moremenu_unselectall),
					new MenuInfo(MenuInfo.MENU_SHARE, mcontext.getResources().getString(R.string.share),R.drawable.moremenu_share),					
					new MenuInfo(MenuInfo.MENU_INTOFAVORITE, mcontext.getResources().getString(R.string.intofavorite),R.drawable.moremenu_intofavorite),
					new MenuInfo(MenuInfo.MENU_MOVETORECYCLEBIN, mcontext.getResources().getString(R.string.movetorecyclebin),R.drawable.moremenu_movetorecyclebin)	
			};
						
		// The returned array is new and is not cached, so the caller decides whether to keep it or
		// rebuild it when the selection changes.
		return more_menuoptions_multi_unselectall;

	}
	//已全选时菜单
	public static MenuInfo[] show_selectall_menu(final Context mcontext,int frag_type,MenuInfo[] more_menuoptions_multi_selectall){		
		// Full selection mirrors the partial lists entry for entry. The only difference is the
		// second entry, which is MENU_SELECTALL with the selectall title instead of
		// MENU_UNSELECTALL. Sizes match as well: six for 106, 107, 109 and 114, and five
		// otherwise. A caller switching between the two builders as the selection count changes
		// therefore sees just that one entry differ.
		if(frag_type==106||frag_type==107||frag_type==109||frag_type==114)
			more_menuoptions_multi_selectall = new MenuInfo[] {new MenuInfo(MenuInfo.MENU_MOVETOBOX,mcontext.getResources().getString(R.string.movetobox),R.drawable.moremenu_movetobox),									
					new MenuInfo(MenuInfo.MENU_SELECTALL,mcontext.getResources().getString(R.string.selectall),R.drawable.moremenu_selectall),
					new MenuInfo(MenuInfo.MENU_SHARE, mcontext.getResources().getString(R.string.share),R.drawable.moremenu_share),					
					new MenuInfo(MenuInfo.MENU_ZIP, mcontext.getResources().getString(R.string.zip),R.drawable.moremenu_zip),										
					new MenuInfo(MenuInfo.MENU_INTOFAVORITE, mcontext.getResources().getString(R.string.intofavorite),R.drawable.moremenu_intofavorite),
					new MenuInfo(MenuInfo.MENU_MOVETORECYCLEBIN, mcontext.getResources().getString(R.string.movetorecyclebin),R.drawable.moremenu_movetorecyclebin)	
			};
		else if(frag_type==108)//收藏
			more_menuoptions_multi_selectall = new MenuInfo[] {new MenuInfo(MenuInfo.MENU_MOVETOBOX,mcontext.getResources().getString(R.string.movetobox),R.drawable.moremenu_movetobox),									
					new MenuInfo(MenuInfo.MENU_SELECTALL,mcontext.getResources().getString(R.string.selectall),R.drawable.moremenu_selectall),
					new MenuInfo(MenuInfo.MENU_SHARE, mcontext.getResources().getString(R.string.share),R.drawable.moremenu_share),					
					new MenuInfo(MenuInfo.MENU_CANCELFAVORITE, mcontext.getResources().getString(R.string.cancelfavorite),R.drawable.moremenu_cancelfavorite),	
					new MenuInfo(MenuInfo.MENU_MOVETORECYCLEBIN, mcontext.getResources().getString(R.string.movetorecyclebin),R.drawable.moremenu_movetorecyclebin)	
			};
		else
			more_menuoptions_multi_selectall = new MenuInfo[] {new MenuInfo(MenuInfo.MENU_MOVETOBOX,mcontext.getResources().getString(R.string.movetobox),R.drawable.moremenu_movetobox),									
					new MenuInfo(MenuInfo.MENU_SELECTALL,mcontext.getResources().getString(R.string.selectall),R.drawable.moremenu_selectall),
					new MenuInfo(MenuInfo.MENU_SHARE, mcontext.getResources().getString(R.string.share),R.drawable.moremenu_share),					
					new MenuInfo(MenuInfo.MENU_INTOFAVORITE, mcontext.getResources().getString(R.string.intofavorite),R.drawable.moremenu_intofavorite),
					new MenuInfo(MenuInfo.MENU_MOVETORECYCLEBIN, mcontext.getResources().getString(R.string.movetorecyclebin),R.drawable.moremenu_movetorecyclebin)	
			};
						
		// As in the other builders, a fresh array of fresh MenuInfo objects is returned. Editing
		// an entry the caller received does not affect later calls.
		return more_menuoptions_multi_selectall;

	}

}
