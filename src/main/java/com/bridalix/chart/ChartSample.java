/*
 * Holds one data point identified by an index, with an optional numeric value, label, key, series
 * number and selection flag. A missing value reads as 0 from getLongValue and as NaN from
 * getValue. toString prints series, index, label and value, and fills a missing label or value
 * with "null" or drops the value.
 */
package com.bridalix.chart;

import java.awt.Color;
import java.io.Serializable;

/**
 * A chart sample.
 */

public class ChartSample implements Serializable {
    protected Double value;

    protected String label;
    Color labelColor;
  

    private static final Color
                DEFAULT_LABEL_COLOR = Color.black;

    /**
     * series stays 0 until setSeries is called, and only code in this package can call it.
     */
    private int series, index;
    Object key;
    private boolean selected;
   

public ChartSample(int index) {
       this.index = index;
    
    }


public ChartSample(final int index, final double value) {
       this.index = index;
       this.value = new Double(value);
    }
public ChartSample(final int index, final double value, final String l, final Object key) {
       this.index = index;
       this.value = new Double(value);
       this.label=l;
       this.key=key;
   }

    public void setValue(final double d) {
       value = new Double(d);
    }
    public long getLongValue() {
          // longValue truncates toward zero, so a value of 2.9 gives 2.
          return (this.value != null) ? this.value.longValue() : 0;
    }
    public double getValue() {
          return (this.value != null) ? this.value : Double.NaN;
    }
    public boolean hasValue() {
          // A stored NaN also counts as no value, though getValue still returns it.
          return (this.value != null) && !this.value.isNaN();
    }
    public void clearValue() {
         this.value = null;
    }

    public void setLabel(final String l) {
        this.label = l;
    }

public int getIndex() {
        return index;
    }
void setSeries(final int i) {
        series = i;
    }
public int getSeries() {
        return series;
    }

/**
 * Returns the argument that was just stored.
 */
public boolean setSelected(final boolean selection) {
   selected = selection;
   return selected;
    }
public boolean isSelected() {
        return selected;
    }


public String toString() {
  
     if (label == null || value == null) {
        // For a value without a label, series 1, index 3 and value 2.5 give "1:3 null 2.5".
        if (value != null)
            return "" + series + ":" + index + " " + "null "
                    + value.doubleValue();
        if (label != null)
            return "" + series + ":" + index + " " + label;
       
        return  "" + series + ":" + index + " " + "null 0";
    }
     return ""+series+":"+index+" " + label + " " + value.doubleValue();
    }
    


}
