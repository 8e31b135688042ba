/*
 * Immutable record of one Volusion product's data: its ID, width, height and length as raw
 * strings, and its warehouse location, any of which may be null when the XML omits it. The order
 * parser uses the location as the pick location and the dimensions as box sizes in inches.
 */
package com.selsavio.plugins.modules.volusion.ws;

public class VolusionProductInfo {
    private String productId;
    private String width;
    private String height;
    private String length;
    private String warehouseLocation;

    public VolusionProductInfo(String productId, String width, String height, String length, String warehouseLocation) {
        this.productId = productId;
        this.width = width;
        this.height = height;
        this.length = length;
        this.warehouseLocation = warehouseLocation;
    }

    public String getProductId() {
        return productId;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    public String getLength() {
        return length;
    }

    public String getWarehouseLocation() {
        return warehouseLocation;
    }
}
