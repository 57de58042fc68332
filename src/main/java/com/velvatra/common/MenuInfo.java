/*
 * Defines MenuInfo, a plain holder for one menu entry: a numeric id, a title, optional content
 * text, and icon and selector resource ids. It also defines the int id constants that entries
 * carry. The constants fall into disjoint numeric bands, so one value names one item across every
 * menu: 101-120 file actions, 201-234 side menu, 302-318 top menu, 350-351 sharing, 401-408
 * sorting, 500-503 view modes, 600-605 image actions, 701-710 text encodings, 801-808 languages,
 * 901-909 box, 1010-1013 box guide pages, 1100-1107 selection modes and 1201-1202 HTTP server.
 */
package com.velvatra.common;

//菜单选项
public class MenuInfo {
	//菜单项目id定义
	static public final int LEFTMENU_NULL=1000000000;
	//侧滑菜单---------------------------------------------
	static public final int LEFTMENU_MENUCATE=201;//菜单类别标题
	/**
	 * Side-menu ids run from 201 to 220. LEFTMENU_NULL sits at 1000000000, far above every other
	 * id, so it cannot collide with any of them.
	 */
	static public final int LEFTMENU_CATEVIEW=202;//分类
	static public final int LEFTMENU_FOLDERVIEW=203;//文件夹
	static public final int LEFTMENU_SAMBA=204;//局域网共享
	static public final int LEFTMENU_CLOUD=205;//云
	static public final int LEFTMENU_TRANSFER=206;//传输
	static public final int LEFTMENU_HTTP=207;//无线储存
	static public final int LEFTMENU_BOX=208;//保险箱
	static public final int LEFTMENU_SETTING=209;//设置
	static public final int LEFTMENU_CACHECLEAN=210;//缓存清理
	static public final int LEFTMENU_REMOVEADS=211;//移除广告
	static public final int LEFTMENU_RECYCLEBOX=212;//回收站
	static public final int LEFTMENU_SDANALYSIS=213;//磁盘分析
	static public final int LEFTMENU_APP_RECOMMANDER=214;//应用推荐
	static public final int LEFTMENU_MORE=215;//更多
	static public final int LEFTMENU_APPMANAGER=216;//app管理
	static public final int LEFTMENU_PICTUREVIEW=217;//图片
	static public final int LEFTMENU_VIDEOVIEW=218;//视频
	static public final int LEFTMENU_MUSICVIEW=219;//音频	
	static public final int LEFTMENU_DOCUMENTVIEW=220;//文档
	/**
	 * 231 to 234 form a separate side-menu sub-band after a gap at 221-230. A new side-menu id
	 * must avoid both sub-bands and all other bands to stay unique.
	 */
	static public final int LEFTMENU_MENUCATE_LOCALFILE=231;//本地
	static public final int LEFTMENU_MENUCATE_CATEVIEW=232;//大类分类显示
	static public final int LEFTMENU_MENUCATE_NETTOOLS=233;//云工具
	static public final int LEFTMENU_MENUCATE_LOCALTOOLS=234;//本地工具
	//显示方式--------------------------------------------------
	static public final int SHOWVIEW_INIT=500;
	/**
	 * View-mode ids are contiguous from 500 to 503.
	 */
	static public final int SHOWVIEW_LIST=501;
	static public final int SHOWVIEW_GRID=502;
	static public final int SHOWVIEW_LISTFORSORT=503;
	//图片操作------------------------------------------------------
	static public final int IMAGE_SHARE=600;
	static public final int IMAGE_ROTATE_LFET=601;
	static public final int IMAGE_ROTATE_RIGHT=602;
	static public final int IMAGE_DELETE=603;
	static public final int IMAGE_WALLPAPER=604;
	static public final int IMAGE_DETAILS=605;
	//文本编码------------------------------------------------------------
	static public final int TXT_CODE_UTF8=701;
	/**
	 * Encoding ids are contiguous from 701 to 710, so a range check of 701 to 710 covers all of
	 * them.
	 */
	static public final int TXT_CODE_UNICODE=702;
	static public final int TXT_CODE_GBK=703;
	static public final int TXT_CODE_ASCII=704;
	static public final int TXT_CODE_GB2312=705;
	static public final int TXT_CODE_HZ=706;
	static public final int TXT_CODE_BIG5=707;
	static public final int TXT_CODE_ISO_2022_CN=708;
	static public final int TXT_CODE_EUC_TW=709;
	static public final int TXT_CODE_OTHER=710;
	
	//语言设置------------------------------------------------------------
	static public final int LANGUAGE_RU=801;
	/**
	 * Language ids run from 801 to 808. No constant uses 800.
	 */
	static public final int LANGUAGE_DE=802;
	static public final int LANGUAGE_KO=803;
	static public final int LANGUAGE_JA=804;
	static public final int LANGUAGE_ES=805;
	static public final int LANGUAGE_PT=806;
	static public final int LANGUAGE_IT=807;
	static public final int LANGUAGE_FR=808;
	
	//文件菜单项目
	static public final int MENU_COPY=101;//复制
	/**
	 * The file-action band 101-120 supplies the ids that LocalMoreMenu places in its arrays.
	 */
	static public final int MENU_CUT=102;//剪切
	static public final int MENU_DELETE=103;//删除
	static public final int MENU_RENAME=104;//重命名
	static public final int MENU_ZIP=105;//压缩
	static public final int MENU_SELECTALL=106;//全选
	static public final int MENU_UNSELECTALL=107;//取消全选
	static public final int MENU_MORE=108;//更多
	static public final int MENU_SHARE=109;//分享
	static public final int MENU_SEND=110;//发送
	static public final int MENU_MOVETOBOX=111;//移动到box
	static public final int MENU_PROPERTY=112;//属性
	static public final int MENU_MOVE=113;//移动到
	static public final int MENU_WALLPAPER=114;//设置图片为壁纸
	static public final int MENU_RESTORE=115;//恢复
	static public final int MENU_OPEN=116;//打开方式
	static public final int MENU_OPEN_PARENTDIR=117;//打开所在文件夹
	static public final int MENU_INTOFAVORITE=118;//加入收藏
	static public final int MENU_CANCELFAVORITE=119;//取消收藏
	static public final int MENU_MOVETORECYCLEBIN=120;//移动到回收站
	
	//文件排序
	static public final int SORT_NAME_UP=401;//按名称排序升序
	/**
	 * Within the sort band, odd values are ascending and even values are descending. Each
	 * ascending id is one below its descending pair; for example, 405 SORT_SIZE_UP pairs with 406
	 * SORT_SIZE_DOWN.
	 */
	static public final int SORT_NAME_DOWN=402;//按名称排序降序
	static public final int SORT_TYPE_UP=403;//按类型排序升序
	static public final int SORT_TYPE_DOWN=404;//按类型排序降序
	static public final int SORT_SIZE_UP=405;//按大小排序升序
	static public final int SORT_SIZE_DOWN=406;//按大小排序降序
	static public final int SORT_DATE_UP=407;//按日期排序升序
	static public final int SORT_DATE_DOWN=408;//按日期排序降序
	//创建
	static public final int TOPMENU_CREATENEWFOLDER=304;//新文件夹
	/**
	 * These create ids sit inside the top-menu band, between 303 and 306.
	 */
	static public final int TOPMENU_CREATENEWTXT=305;//新文本文件
	
	//顶部菜单item
	static public final int TOPMENU_SHOWVIEW=302;//显示方式
	/**
	 * Top-menu ids cover 302 to 318, with 304 and 305 taken by the create entries above. No
	 * constant uses 301.
	 */
	static public final int TOPMENU_SORT=303;//排序方式
	static public final int TOPMENU_REFRESH=306;//刷新
	static public final int TOPMENU_SHARE=307;//分享
	static public final int TOPMENU_CREATE=308;//创建
	static public final int TOPMENU_CLEANRECYCLE=309;//清空回收站
	static public final int TOPMENU_RESTORERECYCLEBIN=310;//还原回收站
	static public final int TOPMENU_DELETE=311;//删除
	static public final int TOPMENU_DELETEONLY=312;//仅删除
	static public final int TOPMENU_DELETEANDREFRESH=313;//删除并刷新
	static public final int TOPMENU_TRANSFERTASK=314;//传输任务
	static public final int TOPMENU_SELECTALL=315;//全选
	static public final int TOPMENU_NOSELECT=316;//不选
	static public final int TOPMENU_SAFEBOX_LOCKTYPE=317;//保险箱锁定类型
	static public final int TOPMENU_SETTING=318;//设置
	
	//保险箱
	static public final int BOXCATE_IMAGE=901;//图片
	/**
	 * Box categories 901-905 and box settings 906-909 form one unbroken run. The next band starts
	 * at 1010.
	 */
	static public final int BOXCATE_MUSIC=902;//音乐
	static public final int BOXCATE_VIDEO=903;//视频
	static public final int BOXCATE_DOCUMENT=904;//文档
	static public final int BOXCATE_ALL=905;//所有
	
	//保险箱设置
	static public final int BOXSETTING_changekeyboardPassword=906;//修改键盘密码
	static public final int BOXSETTING_changegraphPassword=907;//修改图形密码
	static public final int BOXSETTING_changequestionandanswer=908;//修改密码提示问题及答案
	static public final int BOXSETTING_inputpasswordmaxcount=909;//输入密码最大次数
	
	//保险箱引导页面
	static public final int BOX_GUIDE_PAGE0=1010;
	/**
	 * Guide page n has id 1010 + n; for example, page 2 is 1012.
	 */
	static public final int BOX_GUIDE_PAGE1=1011;
	static public final int BOX_GUIDE_PAGE2=1012;
	static public final int BOX_GUIDE_PAGE3=1013;
	
	//分享方式
	static public final int SHARE_TO_OTHERS=350;//分享到其他应用
	/**
	 * Share ids 350 and 351 fall between the top-menu and sort bands.
	 */
	static public final int SHARE_BY_BLUETOOTH=351;//蓝牙分享
	
	//文件选择模式--------------------------------------------------------------------------------
	static public final int SELECT_SD=1100;//选择SD卡
	/**
	 * Selection-mode ids run contiguously from 1100 to 1107.
	 */
	static public final int SELECT_SD_EXPAND=1101;//选择扩展SD卡
	static public final int SELECT_PHOTO=1102;//选择照片
	static public final int SELECT_VIDEO=1103;//选择视频
	static public final int SELECT_MUSIC=1104;//选择音乐
	static public final int SELECT_DOCUMENT=1105;//选择文档
	static public final int SELECT_APK=1106;//选择安卓apk包
	static public final int SELECT_APP=1107;//选择app
	
	//http服务
	static public final int HTTPSERVER_OPEN=1201;//开启服务
	/**
	 * The HTTP server ids 1201 and 1202 are the highest apart from LEFTMENU_NULL.
	 */
	static public final int HTTPSERVER_CLOSE=1202;//关闭服务
	
	/**
	 * These three String constants are keys, not menu ids, and stand outside the int numbering.
	 */
	static public final  String KEY_TEXT="android.test.purchased";
	static public final  String KEY_SAFEBOX = "sku_safebox";
	
	/**
	 * KEY_PURCHASED's value is identical to its own name.
	 */
	static public final String KEY_PURCHASED="KEY_PURCHASED";
	
	/**
	 * The title and content fields start as empty strings rather than null, so an entry built
	 * without them still yields "". The icon and selector ids stay 0 unless a constructor sets
	 * them.
	 */
	public int id=0;
	public String title="";
	public String content="";
	public int iconResId=0;
	public int selectorId=0;
	/**
	 * The two-argument form sets only id and title, leaving iconResId, selectorId and content at
	 * their defaults.
	 */
	public MenuInfo(int _id,String _title) {
		id=_id;
		title=_title;
	}	
	public MenuInfo(int _id,String _title,int _iconResId) {
		id=_id;
		title=_title;
		iconResId=_iconResId;
	}
	/**
	 * This is the only constructor that sets selectorId.
	 */
	public MenuInfo(int _id,String _title,int _iconResId,int _selectorId) {
		id=_id;
		title=_title;
		iconResId=_iconResId;
		selectorId=_selectorId;
	}
	/**
	 * Java picks this overload when the third argument is a String. It fills content and leaves
	 * selectorId at 0, while an int third argument selects one of the icon constructors instead.
	 */
	public MenuInfo(int _id,String _title,String _content,int _iconResId) {
		id=_id;
		content=_content;
		title=_title;
		iconResId=_iconResId;
	}
	/**
	 * id is also public, so it can be read either directly or through this getter.
	 */
	public int getId(){
		return id;
	}

}
