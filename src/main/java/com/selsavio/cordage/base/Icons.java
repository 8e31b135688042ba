/*
 * Builds every image path by appending a file name to one shared folder, so moving the images
 * means changing FOLDER alone.
 */
package com.selsavio.cordage.base;

/**
 * Resource paths of the account and carrier images, as the image cache loads them.
 */
public class Icons
{
	/**
	 * The leading slash makes each path start at the class-path root rather than at a class's
	 * package, and the trailing slash lets a file name be appended directly.
	 */
	private static final String FOLDER = "/com/selsavio/images/accounts/";

	/**
	 * Most entries come in pairs, a medium and a small image sharing a name prefix, and each
	 * field's size word matches its file name.
	 */
	public static final String apcMediumIcon = FOLDER + "apc-medium-icon.png";
	public static final String apcSmallIcon = FOLDER + "apc-small-icon.png";
	public static final String bigcommerceMediumIcon = FOLDER + "bigcommerce-medium-icon.png";
	public static final String bigcommerceSmallIcon = FOLDER + "bigcommerce-small-icon.png";
	public static final String buycomMediumIcon = FOLDER + "buycom-medium-icon.png";
	public static final String buycomSmallIcon = FOLDER + "buycom-small-icon.png";
	public static final String endiciaMediumIcon = FOLDER + "endicia-medium-icon.png";
	/**
	 * Only a medium path is defined under this prefix, with no small counterpart; the stamps entry
	 * is the same.
	 */
	public static final String fedexMediumIcon = FOLDER + "fedex-medium-icon.png";
	public static final String endiciaSmallIcon = FOLDER + "endicia-small-icon.png";
	/**
	 * Some medium entries point to a -logo file rather than an -icon file, and the field name
	 * follows the file, so callers must use the Logo name.
	 */
	public static final String neweggMediumLogo = FOLDER + "newegg-medium-logo.png";
	public static final String neweggSmallIcon = FOLDER + "newegg-small-icon.png";
	public static final String readyCloudMediumIcon = FOLDER + "readycloud-medium-icon.png";
	public static final String readyCloudSmallIcon = FOLDER + "readycloud-small-icon.png";
	public static final String shopSiteMediumIcon = FOLDER + "shopsite-medium-icon.png";
	public static final String shopSiteSmallIcon = FOLDER + "shopsite-small-icon.png";
	public static final String shopifyMediumLogo = FOLDER + "shopify-medium-logo.png";
	public static final String shopifySmallIcon = FOLDER + "shopify-small-icon.png";
	public static final String stampsMediumIcon = FOLDER + "stamps-medium-icon.png";
	public static final String upsMediumIcon = FOLDER + "ups-medium-icon.png";
	public static final String upsSmallIcon = FOLDER + "ups-small-icon.png";
	public static final String volusionMediumIcon = FOLDER + "volusion-medium-icon.png";
	public static final String volusionSmallIcon = FOLDER + "volusion-small-icon.png";
	public static final String wooCommerceMediumLogo = FOLDER + "woocommerce-medium-logo.png";
	public static final String wooCommerceSmallIcon = FOLDER + "woocommerce-small-icon.png";
	public static final String yahooMediumIcon = FOLDER + "yahoo-medium-icon.png";
	/**
	 * Adding an image needs both its file placed under FOLDER and a constant here; a name that
	 * matches no file fails only when it is loaded.
	 */
	public static final String yahooSmallIcon = FOLDER + "yahoo-small-icon.png";
}
