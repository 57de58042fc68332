// Stand-in for the umeng app-exchange ad SDK (com.umeng.newxp), which no registry serves.
package com.umeng.newxp.common;

public class ExchangeConstants {

	public static String APPKEY;
}
