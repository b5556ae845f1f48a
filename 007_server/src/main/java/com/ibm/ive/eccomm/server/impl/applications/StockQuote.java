/*
 * Holds the data of one stock quote: text fields for company name, symbol, trade date and time,
 * doubles for the prices, change and daily range, and a long for volume. The setters store values
 * as given, with no checks, and display prints the fields to standard output.
 */
package com.ibm.ive.eccomm.server.impl.applications;

/**
 * StockQuote - Holds the trading data of a single stock quote.
 */


public class StockQuote {

  /**
   * Text fields start empty and numbers start at zero, so display and the getters give defined
   * output before any setter runs; a setter given null stores null.
   */
  private String companyName = "";
  private String stockSymbol = "";
  private double lastTradePrice = 0.0;
  private String lastTradeDate = "";
  private String lastTradeTime = "";
  private double priceChange = 0.0;
  private double openPrice = 0.0;
  private double rangeHigh = 0.0;
  private double rangeLow = 0.0;
  private long volume = 0;


  /**
   * Prints every field except the company name, symbol first; doubles use Java's default string
   * form, so a price of 12.5 prints as 12.5 and an unset price prints as 0.0.
   */
  public void display ()
  {
    System.out.println ("\n" + getStockSymbol () );
    System.out.println ("  Last Trade Date      : " + getLastTradeDate () );
    System.out.println ("  Last Trade Time      : " + getLastTradeTime () );
    System.out.println ("  Open Price           : " + getOpenPrice () );
    System.out.println ("  Last Trade Price     : " + getLastTradePrice () );
    System.out.println ("  Price Change         : " + getPriceChange () );
    System.out.println ("  Range - Low          : " + getRangeLow () );
    System.out.println ("  Range - High         : " + getRangeHigh ());
    System.out.println ("  Volume               : " + getVolume () + "\n");
  }

  public String getCompanyName() {
    return companyName;
  }

  public String getLastTradeDate()
  {
    return lastTradeDate;
  }

  public double getLastTradePrice()
  {
    return lastTradePrice;
  }

  public String getLastTradeTime()
  {
    return lastTradeTime;
  }

  public double getOpenPrice()
  {
    return openPrice;
  }

  public double getPriceChange()
  {
    return priceChange;
  }


  public double getRangeHigh()
  {
    return rangeHigh;
  }

  public double getRangeLow()
  {
    return rangeLow;
  }

  public String getStockSymbol()
  {
    return stockSymbol;
  }

  public long getVolume()
  {
    return volume;
  }

  public void setCompanyName (String newCompanyName) {
    companyName = newCompanyName;
  }

  public void setLastTradeDate (String newDate)
  {
    lastTradeDate = newDate;
  }

  public void setLastTradePrice (double newPrice)
  {
    lastTradePrice = newPrice;
  }

  public void setLastTradeTime (String newTime)
  {
    lastTradeTime = newTime;
  }

  public void setOpenPrice (double newPrice)
  {
    openPrice = newPrice;
  }

  public void setPriceChange (double newChange)
  {
    priceChange = newChange;
  }

  public void setRangeHigh (double newRangeHigh)
  {
    rangeHigh = newRangeHigh;
  }

  public void setRangeLow (double newRangeLow)
  {
    rangeLow = newRangeLow;
  }

  public void setStockSymbol (String newSymbol)
  {
    stockSymbol = newSymbol;
  }

  public void setVolume (long newVolume)
  {
    volume = newVolume;
  }

}
