// Stand-in for the Play in-app billing purchase (com.android.vending.billing.util), which no
// registry serves. The billing stand-in never makes one.
package com.android.vending.billing.util;

public class Purchase {
}
