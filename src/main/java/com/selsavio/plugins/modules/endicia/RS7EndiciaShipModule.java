/*
 * Extends EndiciaShipModule without overriding anything, so all its behaviour comes from the
 * superclass.
 */
package com.selsavio.plugins.modules.endicia;

import com.selsavio.cordage.endicia.EndiciaShipModule;

public class RS7EndiciaShipModule extends EndiciaShipModule {
    public RS7EndiciaShipModule() { }
}
