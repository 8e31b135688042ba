/*
 * Specializes the generic buy-postage dialog controller for an EndiciaAccount, supplying a display
 * name, a bundled logo image and a fixed web address for editing the account.
 */
package com.selsavio.endicia;

import com.selsavio.cordage.endicia.EndiciaAccount;
import com.selsavio.plugins.postage.BuyPostageDialogController;
import com.selsavio.ui.Images;

import org.jetbrains.annotations.NotNull;

public class EndiciaPostageController extends BuyPostageDialogController {

	public EndiciaPostageController(EndiciaAccount account) {
		super(account, "Endicia", Images.imageWithName("/com/selsavio/images/icons/PoweredByEndicia.png"));
	}

	@Override
	@NotNull
	protected String getEditAccountLink() {
		return "https://www.endicia.com/login";
	}
}
