/*
 * Holds one pick-list row: item ID, part number, location, description and a running quantity. The
 * constructor sets every field once, and afterwards only quantity changes, through addQuantity,
 * which PickDataSource calls when it meets the same part number again.
 */
package com.selsavio.plugins.modules.pickreport;

public class PickItemStub
{
  private String itemID;
  private String partNumber;
  private String location;
  private String description;
  private double quantity;
  
  public PickItemStub(
      String itemID,
      String partNumber,
      String location,
      String description,
      double quantity
      )
  {
    this.itemID = itemID;
    this.partNumber = partNumber;
    this.location = location;
    this.description = description;
    this.quantity = quantity;
  }
  
  public void addQuantity(double quantity)
  {
    this.quantity += quantity;
  }

  public String getDescription()
  {
    return description;
  }

  public String getItemID()
  {
    return itemID;
  }

  public String getLocation()
  {
    return location;
  }

  public String getPartNumber()
  {
    return partNumber;
  }

  public double getQuantity()
  {
    return quantity;
  }
}
