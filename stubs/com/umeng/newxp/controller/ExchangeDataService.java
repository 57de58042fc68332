// Stand-in for the umeng app-exchange ad SDK (com.umeng.newxp), which no registry serves.
// It fetches no ads.
package com.umeng.newxp.controller;

public class ExchangeDataService {
}
