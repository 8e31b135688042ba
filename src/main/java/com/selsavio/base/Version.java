/*
 * Holds build identifiers as static fields, plus a compile-time flag fixed to true.
 */
package com.selsavio.base;

public class Version
{
	public static String branchTag = "O";  public static int buildNumber = 257;  public static String buildVersion = "7.6.3";  public static String buildTime = "December 18 2016 at 0256";
	
	public static final boolean READY_SHIPPER = true;
}
