/*
 * Turns string key/value chart parameters into setter calls on an attached Chart, and on its
 * BarChart, LineChart or PieChart view when the chart type matches. setChartType and then
 * attachChart must run before applyParameter, which lowercases each key and dispatches it through
 * one long else-if chain where the first matching branch wins. applyParameters orders a whole
 * table: chart type and overlays first, then series and sample counts, then the label delimiter,
 * then the remaining keys in Hashtable order, and the range keys last. Overlays are nested
 * ChartParameters, each with its own chart added to this one. Helpers parse colors, fonts, number
 * lists and escapes.
 */
package com.bridalix.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Class that handles the parameters for the Chart class.
 */
public class ChartParameters {

	/**
	 * Range keys that applyParameters holds back and re-applies at the end, in this order, so
	 * range steps and limits are in place before the current range values that depend on them.
	 */
	private String[] rangeParamNames = {"rangestep", "range", "lowerrange", "rangeadjusteron", "currentrange", "currentlowerrange"};

	/**
	 * Set by attachChart only when chartType is "bar", and by overlay creation; the bar-specific
	 * branch of applyParameter is skipped while it is null.
	 */
	protected BarChart barChart;
	
	/**
	 * Set by attachChart only for chartType "line"; overlay creation also assigns it for "spline"
	 * and "time_line" overlays.
	 */
	protected LineChart lineChart;

	/**
	 * Set by attachChart only for chartType "pie"; the pie-specific branch of applyParameter needs
	 * it non-null.
	 */
	protected PieChart pieChart;
	
	/**
	 * The chart every general parameter is applied to; applyParameter throws IllegalStateException
	 * while it is null.
	 */
	protected Chart chart;
	
	/**
	 * Chooses which type-specific branch of applyParameter runs ("bar", "line", "time_line",
	 * "spline" or "pie") and which subtype field attachChart fills.
	 */
	protected String chartType;
	
	/**
	 * Becomes true once a samplecount parameter parses; after that, longer samplevalues lists no
	 * longer enlarge the chart's sample count.
	 */
	private boolean sampleCountSet;
	
	/**
	 * One step per range index; -1.0 marks "no step given", otherwise the value is non-negative
	 * because it is stored through Math.abs. Blank or invalid range and lowerrange values fall
	 * back to it.
	 */
	private double[] rangeSteps;

	/**
	 * Separator for label lists, targetValueLine and label_ fields; the labeldelimiter parameter
	 * replaces it, and a blank value restores the comma.
	 */
	protected String listDelimiter = ",";
	
	/**
	 * Maps a lowercased targetvalueline key to the label it drew, so reapplying the same key first
	 * clears the previous line by that label.
	 */
	protected Hashtable targetValueLines;

	/**
	 * Keys of label_ parameters already applied, so a repeated key clears the old label before
	 * drawing the new one.
	 */
	private Hashtable labelParams;
	
	/**
	 * Maps a label id such as "label_3" to the URL given through labelurl_3.
	 */
	Hashtable labelUrls;

	/**
	 * Maps a label id to its link target; the entry "urltarget" holds the default "_self" and is
	 * restored by initialize and resetState.
	 */
	Hashtable labelUrlTargets;

	/**
	 * Lowercased overlay key (for example "overlay1") to the ChartParameters that configures that
	 * overlay's chart.
	 */
	Hashtable overlays;
	
	
	/**
	 * Constructs the ChartParameters class.
	 */
	public ChartParameters() {
		// Builds the tables and range steps here, so applyParameter can run as soon as a chart is
		// attached.
		initialize();
	}

	/**
	 * Sets the ChartApplet
	 */
	public void setApplet(ChartApplet ca) {
	}
	
	
	/**
	 * Initializes internal variables.
	 */
	public void initialize() {
		// Chart.RANGES slots, each starting at -1.0 so no range step is assumed until a rangestep
		// parameter sets one.
		rangeSteps = new double[Chart.RANGES];
		for (int i=0; i<Chart.RANGES; i++) {
			rangeSteps[i] = -1.0;
		}
		targetValueLines = new Hashtable();
		labelParams = new Hashtable();
		labelUrls = new Hashtable();
		labelUrlTargets = new Hashtable();
		// Default target for label links when no per-label target is set.
		labelUrlTargets.put("urltarget", "_self");
		overlays = new Hashtable();
	}
	

	/**
	 * Clears the label URLs, the label URL targets and the overlays.
	 */
	public void resetState() {
		// Only URL, target and overlay state is dropped; target value lines, label_ keys, range
		// steps and the list delimiter are kept.
		labelUrls.clear();
		labelUrlTargets.clear();
		// Clearing removed the default target, so it is put back.
		labelUrlTargets.put("urltarget", "_self");
		overlays.clear();
	}

	
	/**
	 * Sets the type of chart, should be set to "line", "bar" or "pie".
	 * @param chartType the type of chart.
	 */
	public void setChartType(String chartType) {
		// attachChart reads this value, so it has to be set before the chart is attached.
		this.chartType = chartType;
	}
	
	/**
	 * Attaches a {@link LineChart},
	 * {@link BarChart} or
	 * {@link PieChart}.
	 * This method must be called once before any properties are applied.
	 * @param aChart a {@link LineChart},
	 * 	{@link BarChart} or
	 *  {@link PieChart}.
	 */
	public Component attachChart(Component aChart) {
		// Any component that is not a Chart fails here with a ClassCastException. The typed field
		// is chosen by chartType; "spline", "time_line" or a null type set only chart.
		chart = (Chart)aChart;
		if (chartType != null && chartType.equals("line")) {
			lineChart = (LineChart)aChart;
		}
		else if (chartType != null && chartType.equals("pie")) {
			pieChart = (PieChart)aChart;
		}
		else if (chartType != null && chartType.equals("bar")) {
			barChart = (BarChart)aChart;
		}
		// Returns the same component it was given, which lets a caller attach and keep the
		// reference in one expression.
		return aChart;
	}
	
	/**
	 * Returns a ChartParameters object linked to the named overlay. If the
	 * named overlay does not exist, null is returned.
	 * @param overlayName the name (id) of the overlay
	 */
	public ChartParameters getOverlay(String overlayName) {
		// Keys are stored lowercased, so the name must be lowercase, for example "overlay1";
		// unknown names give null.
		return (ChartParameters)overlays.get(overlayName);
	}
	
	/**
	 * Applies chart parameters to the chart according to the
	 * provided <code>params</code> {@link Hashtable}.
	 * @param params a {@link Hashtable} with parameters for the chart.
	 */
	public void applyParameters(Hashtable params) {
		// A null table is a no-op. The table is changed in place: range keys and labeldelimiter
		// are removed while applying, and only range keys that were applied with a value are put
		// back.
		if (params == null) return;
		// The chart type and the overlays are applied first.
		if (params.get("chart") != null) {
			// Chart type and overlays go first, so overlay-prefixed keys met later in the
			// Hashtable enumeration find an existing overlay to forward to.
			applyParameter("chart", (String)params.get("chart"));
		}
		if (params.get("overlay") != null) {
			applyParameter("overlay", (String)params.get("overlay"));
		}
		if (params.get("overlay_seriescount") != null) {
			applyParameter("overlay_seriesCount", (String)params.get("overlay_seriescount"));
		}
		if (params.get("overlay0") != null) {
			applyParameter("overlay0", (String)params.get("overlay0"));
		}
		if (params.get("overlay0_seriescount") != null) {
			applyParameter("overlay0_seriesCount", (String)params.get("overlay0_seriescount"));
		}
		// Numbered overlays are created from 1 upward and the loop stops at the first missing
		// number; with overlay1 and overlay3 only overlay1 is created here, and overlay3 is left
		// to the general loop below.
		int i = 1;
		while (params.get("overlay"+i) != null) {
			applyParameter("overlay"+i, (String)params.get("overlay"+i));
			if (params.get("overlay"+i+"_seriescount") != null) {
				applyParameter("overlay"+i+"_seriescount", (String)params.get("overlay"+i+"_seriescount"));
			}
			i++;
		}
		
		// Reads the count back from the chart after applying it, so the clamp to at least 1 done
		// in applyParameter is what the sample count logic sees.
		int seriesCount = 1;
		if (params.containsKey("seriescount")) {
			applyParameter("seriesCount", (String)params.get("seriescount"));
			seriesCount = chart.getSeriesCount();
		}			
		// An explicit samplecount wins; otherwise the count is the longest samplevalues list, and
		// at least 1. With seriescount 2, samplevalues_0 "1,2,3" and samplevalues_1 "4,5",
		// sampleCount becomes 3.
		int sampleCount = 1;
		if (params.get("samplecount") != null) {
			try {
				sampleCount = Integer.parseInt((String)params.get("samplecount"));
			} catch (Exception e) {
				System.out.println("Invalid sampleCount "+params.get("samplecount"));
			}
		}
		else if (seriesCount == 1 && params.get("samplevalues") != null) {
			// A single series may use the unsuffixed samplevalues key; with more series only the
			// _N keys are read.
			Double values[] = parseDoubles((String)params.get("samplevalues"));
			sampleCount = Math.max(values!=null?values.length:0, sampleCount);
		}
		else {
			for (i=0; i<seriesCount; i++) {
				if (params.get("samplevalues_"+i) != null) {
					Double values[] = parseDoubles((String)params.get("samplevalues_"+i));
					sampleCount = Math.max(values!=null?values.length:0, sampleCount);
				}
			}
		}

		// The sample count is set before any series values are applied, so the values have slots
		// to go into.
		chart.setSampleCount(sampleCount);
		
		// To make the currentRange set last, hide range params.
		String samplecountStr = (String) params.get("samplecount");
		String seriescountStr = (String) params.get("seriescount");
		// Range keys are moved out of params so the general loop cannot apply them in arbitrary
		// Hashtable order; the bare name and the _1 to _(RANGES-1) suffixes are all collected.
		Hashtable rangeParams = new Hashtable();
		int j;
		for (i=0; i<rangeParamNames.length; i++) {
			for (j=0; j<Chart.RANGES; j++) {
				String key = rangeParamNames[i];
				if (j > 0) {
					key = rangeParamNames[i]+"_"+j;
				}
				if (params.containsKey(key)) {
					rangeParams.put(key, params.remove(key));
				}
			}
		}

		// To be able to parse all other parameters with the proper
		// delimiter, labeldelimiter must be applied first.
		if (params.get("labeldelimiter") != null) {
			// The delimiter must be in place before any list is split, and it is removed so the
			// general loop does not apply it a second time.
			applyParameter("labelDelimiter", (String)params.get("labeldelimiter"));
			params.remove("labeldelimiter");
		}
		
		// Hashtable enumeration order is unspecified, which is why every order-dependent key has
		// been applied or held back before this loop.
		for (Enumeration e=params.keys(); e.hasMoreElements(); ) {
			String key = (String)e.nextElement();
			applyParameter(key, (String)params.get(key));
		}

		// Now, browse the rangeParams hashtable and apply them all.
		for (i=0; i<rangeParamNames.length; i++) {
			for (j=0; j<Chart.RANGES; j++) {
				String key = rangeParamNames[i];
				if (j > 0) {
					key = key +"_"+ j;
				}
				String value = (String)rangeParams.get(key);
				// For j == 1 the key is applied only when it has a value, so a missing "range_1"
				// does not reset what the bare "range" just set. Other missing keys are applied
				// with null, which resets that range or falls back to its stored step.
				if (chart.hasRange(j-1) && (j != 1 || value != null)) {
					applyParameter(key, value);
					if (value != null) {
						// Only keys that carried a value go back into params.
						params.put(key, value);
					}
				}
			}
		}
		// Writes the saved count strings back into the caller's table.
		if (samplecountStr != null) {
			params.put("samplecount", samplecountStr);
		}
		if (seriescountStr != null) {
			params.put("seriescount", seriescountStr);
		}
	}

	/**
	 * Applies a single property to the chart. In contrast to the
	 * {@link #applyParameters(java.util.Hashtable) applyParameters}
	 * method, this method only sets one property. Any properties that need another property to be set to work properly (e.g.
	 * range values which requires rangeCount to be set first) cannot be used in this method.
	 * @param key the property to set. Property names are case insensitive.
	 * @param value the value of the property.
	 */
	public void applyParameter(String key, String value) {
		// A null key is ignored; the key is lowercased next, so every comparison below is
		// effectively case-insensitive.
		if (key == null) { 
			return;
		}
		String lKey = key.toLowerCase();
		// attachChart must have been called; the check comes before any branch so no branch
		// dereferences a null chart.
		if (chart == null) {
			throw new IllegalStateException("theChart has not been set");
		}
//*
//*
//* Control parameters
//*
//*
		if (lKey.startsWith("overlay")) {
			// Keys such as "overlay1_seriescount" are forwarded: the part before the first
			// underscore names the overlay, the rest becomes the key for that overlay's
			// ChartParameters. Keys for unknown overlays are ignored.
			int keyIndex = lKey.indexOf("_");
			if (keyIndex > -1) {
				String name = lKey.substring(0, keyIndex).toLowerCase();
				ChartParameters cp = (ChartParameters)overlays.get(name);
				if (cp != null) {
					cp.applyParameter(lKey.substring(keyIndex+1), value);
				}
			}
			else {
				// An overlay is created only once; a later definition under the same key is not
				// applied.
				if (!overlays.containsKey(lKey)) {
					if (value != null) {
						ChartParameters cp = null;
						// Accepted styles are bar, line, pie, time_line and spline; any other
						// value prints a message and creates no overlay.
						String overlayPlotStyle = value.toLowerCase();
						if (overlayPlotStyle != null) {
							if (overlayPlotStyle.equals("bar") || overlayPlotStyle.equals("line") || overlayPlotStyle.equals("pie") ||
									overlayPlotStyle.equals("time_line") || overlayPlotStyle.equals("spline")) {
								// All three chart kinds are built so each one can be stored on the
								// new ChartParameters below, whichever style was requested.
								LineChart newLineChart = new LineChart();
								BarChart newBarChart = new BarChart();
								PieChart newPieChart = new PieChart();
								Chart newChart = null;
								if (overlayPlotStyle.equals("spline") || overlayPlotStyle.equals("time_line")) {
									// spline and time_line overlays use the ChartParameters
									// returned by ChartApplet.createDataLoaderExt, or a plain one
									// when it returns null, and are attached to the new line
									// chart.
									cp = ChartApplet.createDataLoaderExt();
									if (cp == null) {
										cp = new ChartParameters();
									}
									cp.setChartType(overlayPlotStyle);
									newChart = (Chart)cp.attachChart(newLineChart);
									newLineChart = (LineChart)newChart;
								}
								else if (overlayPlotStyle.equals("line")) {
									newChart = newLineChart;
								}
								else if (overlayPlotStyle.equals("bar")) {
									newChart = newBarChart;
								}
								else if (overlayPlotStyle.equals("pie")) {
									newChart = newPieChart;
								}
								// Plain bar, line and pie overlays get a fresh ChartParameters
								// with the chosen chart attached.
								if (overlayPlotStyle.equals("bar") || overlayPlotStyle.equals("line") || overlayPlotStyle.equals("pie")) {
									cp = new ChartParameters();
									cp.setChartType(overlayPlotStyle);
									cp.attachChart(newChart);
								}
								// The typed fields are filled regardless of style; the
								// type-specific branches still check chartType, so only the
								// matching one is used.
								cp.lineChart = newLineChart;
								cp.barChart = newBarChart;
								cp.pieChart = newPieChart;
							}
							else {
								System.out.println("Invalid overlay: "+lKey+" "+overlayPlotStyle);
							}
						}
						// The overlay is registered under its lowercased key and its chart is
						// added to this chart.
						if (cp != null) {
							overlays.put(lKey, cp);
							chart.addOverlayChart(cp.chart);
						}
					}
					else {
						overlays.remove(lKey);
					}
				}
			}
		}
//*
//*
//* Graph Control
//*
//*			
		else if (lKey.equals("width")) {
			// Blank values leave the size alone; the other dimension is kept from the current
			// size.
			if (value != null && value.trim().length() > 0) {
				try {
					int width = Integer.parseInt(value.trim());
					chart.setSize(width, chart.getSize().height);
				} catch (NumberFormatException e) {
					System.out.println("Invalid width: "+value);
				}
			}
		}
		else if (lKey.equals("height")) {
			if (value != null && value.trim().length() > 0) {
				try {
					int height = Integer.parseInt(value.trim());
					// Same rule as width: only the height changes, blank is ignored, and a
					// non-number prints a message.
					chart.setSize(chart.getSize().width, height);
				} catch (NumberFormatException e) {
					System.out.println("Invalid height: "+value);
				}
			}
		}
		else if (lKey.startsWith("samplevalues")) {
			// This parameter sets a data series.
			try {
				// The bare key fills series 0; "samplevalues_2" gives series 2, since the suffix
				// starts after the 13 characters of "samplevalues_". A bad suffix ends in the
				// NumberFormatException message.
				int i = 0;
				if (lKey.startsWith("samplevalues_")) {
					i = Integer.parseInt(lKey.substring(13));
				}
				if (value != null && value.trim().length() > 0) {
					Double values[] = parseDoubles(value);
					if (values != null &&
						i >= 0 && i < chart.getSeriesCount()) {
						// Lists for series outside 0..seriesCount-1 are ignored.
						int sampleCount = chart.getSampleCount();
						// Without an explicit samplecount a longer list grows the chart: count 4
						// and a list of 6 values gives count 6.
						if (!sampleCountSet && values.length > sampleCount) {
							chart.setSampleCount(values.length);
							sampleCount = values.length;
						}
						// Every sample up to the count is written; positions past the list's end
						// or holding unparsable numbers are cleared. With count 4 and "5,6",
						// samples 0 and 1 are set and 2 and 3 cleared.
						for (int j=0; j<sampleCount; j++) {
							if (j < values.length && values[j] != null) {
								chart.setSampleValue(i, j, values[j].doubleValue());
							}
							else {
								ChartSample sample = chart.getSample(i, j);
								if (sample != null) {
									sample.clearValue();
								}
							}
						}
					}
				}
				else if (i >= 0 && i < chart.getSeriesCount()) {
					// A blank value clears the whole series.
					chart.setSampleValues(i, null);
				}
			} catch (NumberFormatException e) {
				System.out.println("Invalid "+lKey+" "+value);
			}
		}
		else if (lKey.equals("samplecount")) {
			if (value != null && value.trim().length() > 0) {
				try {
					// Negative counts are clamped to 0; the flag then stops samplevalues from
					// changing the count.
					int newSampleCount = Math.max(0, Integer.parseInt(value.trim()));
					chart.setSampleCount(newSampleCount);
					sampleCountSet = true;
				} catch (NumberFormatException e) {
					System.out.println("Invalid sampleCount: "+value);
				}
			}
		}
		else if (lKey.equals("samplecolors")) {
			if (value != null && value.trim().length() > 0) {
				Color[] colors = parseColors(value);
				// A blank value passes null, clearing the sample colors.
				chart.setSampleColors(colors);
			}
			else {
				chart.setSampleColors(null);
			}
		}
		else if (lKey.equals("legendcolors")) {
			if (value != null && value.trim().length() > 0) {
				Color[] colors = parseColors(value);
				chart.setLegendColors(colors);
			}
			else {
				chart.setLegendColors(null);
			}
		}
		else if (lKey.equals("seriescount")) {
			if (value != null && value.trim().length() > 0) {
				try {
					// At least one series is kept; "0" or "-3" become 1, and a blank value also
					// gives 1.
					chart.setSeriesCount(Math.max(1,Integer.parseInt(value.trim())));
				} catch (NumberFormatException e) {
					System.out.println("Invalid seriesCount: "+value);
				}
			}
			else {
				chart.setSeriesCount(1);
			}
		}
		else if (lKey.startsWith("seriesrange_")) {
			// Sets the range index to use for a series.
			try {
				// The suffix after the 12 characters of "seriesrange_" is the series index;
				// indexes outside the current series count are ignored.
				int series = Integer.parseInt(lKey.substring(12));
				if (series >= 0 && series < chart.getSeriesCount()) {
					if (value != null && value.length() > 0) {
						try {
							// The value is a 1-based range number stored 0-based and clamped at 0:
							// "seriesrange_1" = "2" puts series 1 on range index 1. A blank value
							// uses range 0.
							int rangeIndex = Math.max(Integer.parseInt(value.trim())-1, 0);
							chart.setSeriesRange(series, rangeIndex);
						}
						catch (NumberFormatException e) {
							System.out.println("Invalid range index: "+lKey+" "+value);
						}
					}
					else {
						chart.setSeriesRange(series, 0);
					}
				}
			} catch (NumberFormatException e) {
				System.out.println("Invalid series index: "+lKey+" "+value);
			}
		}
//*
//*
//* Range
//*
//*
		else if (lKey.startsWith("rangestep")) {
			// The bare key addresses range index 0; "rangestep_2" addresses index 1 because
			// suffixes are 1-based. An unparsable suffix prints a message and keeps index 0.
			int rangeIndex = 0;
			if (!lKey.equalsIgnoreCase("rangestep")) {
				try {
					rangeIndex  = Integer.parseInt(lKey.substring(lKey.indexOf("_")+1))-1;
				}
				catch (NumberFormatException e) {
					System.out.println("Invalid range index: "+lKey);
				}
			}
			try {
				if (value != null && value.trim().length() > 0) {
					// The step is stored as an absolute value, so "-5" and "5" both give 5; this
					// keeps stored steps either -1 or non-negative.
					rangeSteps[rangeIndex] = new Double(value.trim()).doubleValue();
					rangeSteps[rangeIndex] = Math.abs(rangeSteps[rangeIndex]);
					// A step sets both the upper and the lower range of that index.
					chart.setRangeStep(rangeIndex, 1.0, rangeSteps[rangeIndex]);
					chart.setLowerRangeStep(rangeIndex, 1.0, rangeSteps[rangeIndex]);
				}
				else {
					// A blank value forgets the step and resets both limits of that range.
					rangeSteps[rangeIndex] = -1.0;
					chart.resetRange(rangeIndex, 1.0);
					chart.resetLowerRange(rangeIndex, 1.0);
				}
			} catch (NumberFormatException e) {
				System.out.println("Invalid rangeStep: "+ value);
				rangeSteps[rangeIndex] = -1.0;
				// An unparsable step forgets the step for this index but resets all ranges.
				chart.resetRanges(1.0);
			}
		}
		else if (lKey.equals("range") || lKey.startsWith("range_")) {
			// Only "range" and "range_N" reach here; keys like "rangestep" or "rangeon" are
			// handled by their own branches.
			int rangeIndex = 0;
			if (!lKey.equalsIgnoreCase("range")) {
				try {
					rangeIndex  = Integer.parseInt(lKey.substring(lKey.indexOf("_")+1))-1;
				}
				catch (NumberFormatException e) {
					System.out.println("Invalid range index: "+lKey);
				}
			}
			try {
				if (value != null && value.trim().length() > 0) {
					// An explicit number wins; a blank value falls back to the stored step, and
					// with no step the range is reset. Because stored steps are -1 or
					// non-negative, the tests "> -1" and "!= -1" here and below pick the same
					// cases.
					chart.setRange(rangeIndex, new Double(value.trim()));
				}
				else if (rangeSteps[rangeIndex] > -1) {
					// Use the automatically set range parameter for non specified ranges.
					chart.setRangeStep(rangeIndex, 1.0, rangeSteps[rangeIndex]);
				}
				else {
					chart.resetRange(rangeIndex, 1.0);
				}
			} catch (NumberFormatException e) {
				System.out.println("Invalid range: "+ value);
				// Use the automatically set range parameter for non specified ranges.
				if (rangeSteps[rangeIndex] != -1) {
					chart.setRangeStep(rangeIndex, 1.0, rangeSteps[rangeIndex]);
				}
				else {
					chart.resetRange(rangeIndex, 1.0);
				}
			}
		}
		else if (lKey.startsWith("lowerrange")) {
			int rangeIndex = 0;
			if (!lKey.equalsIgnoreCase("lowerrange")) {
				try {
					rangeIndex  = Integer.parseInt(lKey.substring(lKey.indexOf("_")+1))-1;
				}
				catch (NumberFormatException e) {
					System.out.println("Invalid range index: "+lKey);
				}
			}
			try {
				if (value != null && value.trim().length() > 0) {
					// Same rules as the upper range: explicit value, else stored step, else reset,
					// with the same fallback for unparsable values.
					chart.setLowerRange(rangeIndex, new Double(value.trim()));
				}
				else if (rangeSteps[rangeIndex] != -1) {
					// Use the automatically set range parameter for non specified ranges.
					chart.setLowerRangeStep(rangeIndex, 1.0, rangeSteps[rangeIndex]);
				}
				else {
					chart.resetLowerRange(rangeIndex, 1.0);
				}
			} catch (NumberFormatException e) {
				System.out.println("Invalid lowerRange: "+ value);
				// Use the automatically set range parameter for non specified ranges.
				if (rangeSteps[rangeIndex] > -1) {
					chart.setLowerRangeStep(rangeIndex, 1.0, rangeSteps[rangeIndex]);
				}
				else {
					chart.resetLowerRange(rangeIndex, 1.0);
				}
			}
		}
		
		
		else if (lKey.equals("currentrange") || lKey.startsWith("currentrange_")) {
			// This cannot be done until the range and lower range has been set.
			int rangeIndex = 0;
			// Same 1-based suffix rule; a blank value leaves the current range unchanged.
			if (!lKey.equalsIgnoreCase("currentrange")) {
				try {
					rangeIndex  = Integer.parseInt(lKey.substring(lKey.indexOf("_")+1))-1;
				}
				catch (NumberFormatException e) {
					System.out.println("Invalid range index: "+lKey);
				}
			}
			try {
				if (value != null && value.trim().length() > 0) {
					// applyParameters re-applies this key after range and lowerrange, so the
					// limits it relies on are already set.
					chart.setCurrentRange(rangeIndex, new Double(value.trim()));
				}
			} catch (NumberFormatException e) {
				System.out.println("Invalid range index: "+ value);
			}
		}
		
		else if (lKey.equals("currentlowerrange") || lKey.startsWith("currentlowerrange_")) {
			// This cannot be done until the range and lower range has been set.
			int rangeIndex = 0;
			if (!lKey.equalsIgnoreCase("currentlowerrange")) {
				try {
					rangeIndex  = Integer.parseInt(lKey.substring(lKey.indexOf("_")+1))-1;
				}
				catch (NumberFormatException e) {
					System.out.println("Invalid range index: "+lKey);
				}
			}
			try {
				if (value != null && value.trim().length() > 0) {
					// Blank values are ignored, like currentrange.
					chart.setCurrentLowerRange(rangeIndex, new Double(value.trim()).doubleValue());
				}
			} catch (NumberFormatException e) {
				System.out.println("Invalid range index: "+ value);
			}
		}
		
		
		else if (lKey.startsWith("rangeon")) {
			int rangeIndex = 0;
			if (!lKey.equalsIgnoreCase("rangeon")) {
				try {
					rangeIndex  = Integer.parseInt(lKey.substring(lKey.indexOf("_")+1))-1;
				}
				catch (NumberFormatException e) {
					System.out.println("Invalid range index: "+lKey);
				}
			}
			if (value != null && value.trim().length() > 0) {
				// Only "true" in any case turns the range on; any other non-blank value turns it
				// off, and blank leaves it as is.
				chart.setRangeOn(rangeIndex, value.trim().equalsIgnoreCase("true"));
			}
		}
		else if (lKey.startsWith("rangecolor")) {
			int rangeIndex = 0;
			if (!lKey.equalsIgnoreCase("rangecolor")) {
				try {
					rangeIndex  = Integer.parseInt(lKey.substring(lKey.indexOf("_")+1))-1;
				}
				catch (NumberFormatException e) {
					System.out.println("Invalid range index: "+lKey);
				}
			}
			if (value != null && value.trim().length() > 0) {
				// An unknown color name yields null, which is passed on to the chart.
				Color color = parseColor(value);
				chart.setRangeColor(rangeIndex, color);
			}
		}
		else if (lKey.startsWith("rangeposition")) {
			int rangeIndex = 0;
			if (!lKey.equalsIgnoreCase("rangeposition")) {
				try {
					rangeIndex  = Integer.parseInt(lKey.substring(lKey.indexOf("_")+1))-1;
				}
				catch (NumberFormatException e) {
					System.out.println("Invalid range index: "+lKey);
				}
			}
			if (value != null && value.trim().length() > 0) {
				String rangePos = value.trim().toLowerCase();
				// "right" and "top" select 1; any other non-blank value selects 0.
				if (rangePos.equals("right") || rangePos.equals("top")) {
					chart.setRangePosition(rangeIndex, 1);
				}
				else {
					chart.setRangePosition(rangeIndex, 0);				
				}
			}
		}
		else if (lKey.startsWith("rangeadjusteron")) {
			// A null value leaves the adjuster untouched, which is what the null re-application in
			// applyParameters hits for missing keys.
			if (value != null) {
				int rangeIndex = 0;
				if (!lKey.equalsIgnoreCase("rangeadjusteron")) {
					try {
						rangeIndex  = Integer.parseInt(lKey.substring(lKey.indexOf("_")+1))-1;
					}
					catch (NumberFormatException e) {
						System.out.println("Invalid range index: "+lKey);
					}
				}
				chart.setRangeAdjusterOn(rangeIndex, value != null && value.trim().equalsIgnoreCase("true"));
			}
		}
		else if (lKey.equals("rangeadjusterposition")) {
			if (value != null && value.length() > 0) {
				String pos = value.trim().toLowerCase();
				// "right" and "top" select 1; any other non-blank value selects 0.
				if (pos.equals("right") || pos.equals("top")) {
					chart.setRangeAdjusterPosition(1);
				}
				else {
					chart.setRangeAdjusterPosition(0);
				}
			}
		}
		else if (lKey.equalsIgnoreCase("rangeAdjusterPosition_2")) {
			// The key is already lowercased, so it is compared ignoring case.
			System.out.println("rangeAdjusterPosition_2 is deprecated");
		}
		else if (lKey.equals("rangeadjusted") || lKey.startsWith("rangeadjusted_")) {
			int rangeIndex = 0;
			if (!lKey.equals("rangeadjusted")) {
				try {
					rangeIndex  = Integer.parseInt(lKey.substring(lKey.indexOf("_")+1))-1;
				}
				catch (NumberFormatException e) {
					System.out.println("Invalid range index: "+lKey);
				}
			}
			if (value != null && value.length() > 0) {
				try {
					// The value is not trimmed; anything Integer.parseInt rejects, including
					// surrounding spaces, stores -1.
					chart.setRangeAdjusted(rangeIndex, Integer.parseInt(value));
				} catch (NumberFormatException e) {
					chart.setRangeAdjusted(rangeIndex, -1);
				}
			}
		}
		else if (lKey.startsWith("rangedecimalcount")) {
			int rangeIndex = 0;
			if (!lKey.equalsIgnoreCase("rangedecimalcount")) {
				try {
					rangeIndex  = Integer.parseInt(lKey.substring(lKey.indexOf("_")+1))-1;
				}
				catch (NumberFormatException e) {
					System.out.println("Invalid range index: "+lKey);
				}
			}
			try {
				int decimals = 0;
				// Blank or unparsable counts set 0 decimals for that range.
				if (value != null && value.trim().length() > 0) {
					decimals = Integer.parseInt(value.trim());
					chart.setRangeDecimalCount(rangeIndex, decimals);
				}
				else {
					chart.setRangeDecimalCount(rangeIndex, 0);
				}
			}
			catch (NumberFormatException e) {
				System.out.println("Invalid "+lKey+": "+value);
				chart.setRangeDecimalCount(rangeIndex, 0);
			}
		}
//*
//*
//* Labels
//*
//*
		else if (lKey.equals("labeldelimiter")) {
			// A lone tab is accepted even though it trims to nothing; the value is otherwise used
			// untrimmed as the delimiter.
			if (value != null && (value.trim().length() > 0 || value.equals("\t"))) {
				listDelimiter = value;
			}
			else {
				listDelimiter = ","; // default
			}
		}
		else if (lKey.equals("serieslabels")) {
			// Escapes are resolved before splitting, so a "\n" written in a label becomes a line
			// break inside that label.
			chart.setSeriesLabels(splitList(unescape(value), listDelimiter));
		}
		else if (lKey.equals("serieslabelcolors")) {
			// One color per series; series without a color in the list get null.
			Color colors[] = parseColors(value);
			int seriesCount = chart.getSeriesCount();
			for (int i=0; i<seriesCount; i++) {
				if (colors != null && i < colors.length) {
					chart.setSeriesLabelColor(i, colors[i]);
				}
				else {
					chart.setSeriesLabelColor(i, null);
				}
			}
		}
		else if (lKey.equals("serieslabelson")) {
			chart.setSeriesLabelsOn(value != null && value.equalsIgnoreCase("true"));
		}
		else if (lKey.equals("serieslabelstyle")) {
			// Default is floating (3) for pie charts and outside (1) otherwise; unknown values
			// keep that default.
			chart.setSeriesLabelStyle(3); // floating
			if (!"pie".equals(chartType)) {
				chart.setSeriesLabelStyle(1);
			}
			if (value != null && value.trim().length() > 0) {
				if (value.trim().equalsIgnoreCase("inside")) {
					chart.setSeriesLabelStyle(0);
				}
				else if (value.trim().equalsIgnoreCase("floating")) {
					chart.setSeriesLabelStyle(3);
				}
				else if (value.trim().equalsIgnoreCase("outside")) {
					chart.setSeriesLabelStyle(1);
				}
				else if (value.trim().equalsIgnoreCase("pointing")) {
					chart.setSeriesLabelStyle(5);
				}
			}
		}
		else if (lKey.startsWith("serieslabelfont")) {
			if (value != null && value.trim().length() > 0) {
				// The font is stored under the lowercased key, so "seriesLabelFont_2" is stored as
				// "serieslabelfont_2"; blank gives Arial plain 11.
				chart.setNamedFont(lKey, parseFont(value, "Arial", Font.PLAIN, 11));
			}
			else {
				chart.setNamedFont(lKey, new Font("Arial", Font.PLAIN, 11));
			}
		}
		else if (lKey.equals("samplelabels")) {
			chart.setSampleLabels(splitList(unescape(value), listDelimiter));
		}
		else if (lKey.equals("samplelabelson")) {
			chart.setSampleLabelsOn(value != null && value.equalsIgnoreCase("true"));
		}
		else if (lKey.equals("samplelabelcolors")) {
			Color colors[] = parseColors(value);
			// Runs to the larger of the list length and the sample count, so colors beyond the
			// current sample count are still stored, and samples without a color get null.
			int sampleCount = Math.max(colors!=null?colors.length:0, chart.getSampleCount());
			for (int i=0; i<sampleCount; i++) {
				if (colors != null && i < colors.length) {
					chart.setSampleLabelColor(i, colors[i]);
				}
				else {
					chart.setSampleLabelColor(i, null);
				}
			}
		}
		else if (lKey.equals("samplelabelstyle")) {
			// Default is 2, or 0 for pie charts; any value not listed below keeps that default.
			chart.setSampleLabelStyle(2);
			if (chartType.equals("pie")) {
				chart.setSampleLabelStyle(0);
			}
			if (value != null && value.trim().equalsIgnoreCase("outside")) {
				chart.setSampleLabelStyle(1);
			}
			else if (value != null && value.trim().equalsIgnoreCase("pointing")) {
				chart.setSampleLabelStyle(5);
			}
			else if (value != null && value.trim().equalsIgnoreCase("inside")) {
				chart.setSampleLabelStyle(0);
			}
			else if (value != null && value.trim().equalsIgnoreCase("floating")) {
				chart.setSampleLabelStyle(3);
			}
			else if (value != null && value.trim().equalsIgnoreCase("below_and_floating")) {
				chart.setSampleLabelStyle(4);
			}
		}
		else if (lKey.equals("samplelabelselectioncolor")) {
			// Cleared first, so an unknown color leaves no selection color.
			chart.setSampleLabelSelectionColor(null);
			if (value != null && value.trim().length() > 0) {
				Color color = parseColor(value);
				if (color != null) {
					chart.setSampleLabelSelectionColor(color);
				}
			}
		}
		else if (lKey.equals("legendlabels")) {
			// Cleared first; a blank value leaves the legend without labels.
			chart.setLegendLabels(null);
			if (value != null && value.trim().length() > 0) {
				String[] labels = splitList(unescape(value), listDelimiter);
				// Two or more entries are used as given. A single entry "samplelabels" or
				// "serieslabels" copies the chart's current labels, so those must already be
				// applied.
				if (labels.length > 1) {
					chart.setLegendLabels(labels);
				}
				else if (labels.length == 1 && labels[0] != null) {
					if (labels[0].trim().equalsIgnoreCase("samplelabels")) {
						chart.setLegendLabels(chart.getSampleLabels());
					}
					else if (labels[0].trim().equalsIgnoreCase("serieslabels")) {
						chart.setLegendLabels(chart.getSeriesLabels());
					}
					else {
						chart.setLegendLabels(labels);
					}
				}
			}
		}
		else if (lKey.startsWith("valuelabelson")) {
			if (lKey.equals("valuelabelson")) {
				// The bare key applies to all series through index -1; "valuelabelson_2" applies
				// to series 2, the suffix starting after 14 characters.
				chart.setValueLabelsOn(-1, value != null && value.trim().equalsIgnoreCase("true"));
			}
			else if (lKey.startsWith("valuelabelson_")) {
				try {
					int i = Integer.parseInt(lKey.substring(14));
					if (i >= 0 && i < chart.getSeriesCount()) {
						chart.setValueLabelsOn(i, value != null && value.trim().equalsIgnoreCase("true"));
					}
				} catch (NumberFormatException e) {
					System.out.println("Invalid "+lKey+" "+value);
				}
			}
		}
		else if (lKey.startsWith("rangeaxislabelangle") ||
				lKey.equals("sampleaxislabelangle") ||
				lKey.equals("valuelabelangle") ||
				lKey.equals("samplelabelangle") ||
				lKey.equals("barlabelangle")) {
			// Label angles are accepted but have no effect.
		}
		else if (lKey.equals("valuelabelcolors")) {
			// One color per series; series past the list's end get null.
			Color colors[] = parseColors(value);
			int seriesCount = chart.getSeriesCount();
			for (int i=0; i<seriesCount; i++) {
				if (colors != null && i < colors.length) {
					chart.setValueLabelColor(i, colors[i]);
				}
				else {
					chart.setValueLabelColor(i, null);
				}
			}
		}
		else if (lKey.equals("valuelabelstyle")) {
			// Default is 0; "inside" and unknown values also end at 0.
			chart.setValueLabelStyle(0);
			if (value != null && value.trim().equalsIgnoreCase("outside")) {
				chart.setValueLabelStyle(1);
			}
			else if (value != null && value.trim().equalsIgnoreCase("pointing")) {
				chart.setValueLabelStyle(5);
			}
			else if (value != null && value.trim().equalsIgnoreCase("floating")) {
				chart.setValueLabelStyle(3);
			}
		}
		else if (lKey.startsWith("valuelabelprefix")) {
			// Prefix and postfix texts are stored under their lowercased key, with escapes
			// resolved.
			chart.setNamedText(lKey, unescape(value));
		}
		else if (lKey.startsWith("valuelabelpostfix")) {
			chart.setNamedText(lKey, unescape(value));
		}
		else if (lKey.startsWith("sampledecimalcount")) {
			// The bare key sets every series through index -1; "sampledecimalcount_1" sets series
			// 1, the suffix starting after 19 characters. Blank gives 0 decimals.
			try {
				if (lKey.equals("sampledecimalcount")) {
					if (value != null && value.trim().length() > 0) {
						chart.setSampleDecimalCount(-1, Integer.parseInt(value.trim()));				
					}
					else {
						chart.setSampleDecimalCount(-1, 0);				
					}
				}
				else if (lKey.startsWith("sampledecimalcount_")) {
					int i = Integer.parseInt(lKey.substring(19));
					if (i >= 0 && i < chart.getSeriesCount()) {
						if (value != null && value.trim().length() > 0) {
							chart.setSampleDecimalCount(i, Integer.parseInt(value.trim()));
						}
						else {
							chart.setSampleDecimalCount(i, 0);
						}
					}
				}
			}
			catch (NumberFormatException e) {
				System.out.println("Invalid "+lKey+" "+value);
			}
		}
		else if (lKey.equalsIgnoreCase("thousandsDelimiter") ||
				lKey.equalsIgnoreCase("thousandsDelimeter")) {
			// Both spellings reach the chart; the value is passed as is, including null.
			chart.setThousandsDelimiter(value);
			if (lKey.equalsIgnoreCase("thousandsDelimeter")) {
				System.out.println("thousandsDelimeter is deprecated, use thousandsDelimiter instead");
			}
		}
		else if (lKey.equalsIgnoreCase("locale")) {
			if (value != null && value.length() > 0) {
				// Tokens split on commas or spaces: "de,ch" gives language DE and country CH; a
				// single token "fr" uses FR for both.
				StringTokenizer st = new StringTokenizer(value,", ");
				String language = st.nextToken();
				String country = language;
				if (st.hasMoreElements()) {
					country = st.nextToken();
				}
				if (chart != null) {
					// Country "eu" gives a locale with the language repeated as country and the
					// variant "EURO".
					if (country.equalsIgnoreCase("eu")) {
						chart.setLocale(new Locale(language.toUpperCase(),
							language.toUpperCase(), "EURO"));
					}
					else {
						chart.setLocale(new Locale(language.toUpperCase(),
							country.toUpperCase()));
					}
				}
			}
			else {
				if (chart != null) {
					chart.setLocale(null);
				}
			}
		}

//*
//*
//* Legend
//*
//*		
		else if (lKey.equals("charttitle") || lKey.equals("title")) {
			// The title is shown only when the raw value is non-empty.
			chart.setTitle(unescape(value));
			chart.setTitleOn(value != null && value.length() > 0);
		}
		else if (lKey.equals("legendon")) {
			chart.setLegendOn(value != null && value.trim().equalsIgnoreCase("true"));
		}
		else if (lKey.equals("legendposition")) {
			// Right (1) is the default; left 0, right 1, top 2, bottom 3. Unknown values print a
			// message and keep right.
			chart.setLegendPosition(1); // Right
			if (value != null && value.trim().length() > 0) {
				String legendPosition = value.toLowerCase();
				if (legendPosition.equals("right")) {
					chart.setLegendPosition(1);
				}
				else if (legendPosition.equals("top")) {
					chart.setLegendPosition(2);
				}
				else if (legendPosition.equals("bottom")) {
					chart.setLegendPosition(3);
				}
				else if (legendPosition.equals("left")) {
					chart.setLegendPosition(0);
				}
				else {
					System.out.println("Invalid legendPosition: "+legendPosition);
				}
			}
		}
		else if (lKey.equals("legendcolumns")) {
			if (value != null && value.trim().length() > 0) {
				try {
					int columns = Integer.parseInt(value.trim());
					chart.setLegendColumns(columns);
				} catch (NumberFormatException e) {
					System.out.println("Invalid legendColumns: "+value);
				}
			}
		}
		else if (lKey.equals("legendreverseon")) {
			chart.setLegendReverseOn(value != null && value.equalsIgnoreCase("true"));
		}
//*
//*
//* 3D
//*
//*		
		else if (lKey.equals("3dmodeon")) {
			chart.set3DModeOn(value != null && value.equalsIgnoreCase("true"));
		}
		else if (lKey.equals("3ddepth")) {
			// Reset to -1 first, so a blank or unparsable depth leaves -1.
			chart.set3DDepth(-1);
			if (value != null && value.trim().length() > 0) {
				try {
					int depth = Integer.parseInt(value.trim());
					chart.set3DDepth(depth);
				} catch (NumberFormatException e) {
					System.out.println("Invalid 3DDepth: "+value);
				}
			}
		}
//*
//*
//* Color
//*
//*		
		else if (lKey.equals("foreground")) {
			if (value != null && value.trim().length() > 0) {
				// Unknown colors and blank values fall back to black.
				Color cl = parseColor(value);
				if (cl != null) {
					chart.setForeground(cl);
				}
				else {
					chart.setForeground(Color.black);
				}
			}
			else {
				chart.setForeground(Color.black);
			}
		}
		else if (lKey.equals("background")) {
			// Unknown colors and blank values fall back to the light tint (231, 221, 231).
			if (value != null && value.trim().length() > 0) {
				Color cl = parseColor(value);
				if (cl != null) {
					chart.setBackground(cl);
				}
				else {
					chart.setBackground(new Color(231, 221, 231)); // 255 - 24
				}
			}
			else {
				chart.setBackground(new Color(231, 221, 231));
			}
		}
		else if (lKey.equals("chartforeground")) {
			// Unknown colors and blank values fall back to black.
			if (value != null && value.trim().length() > 0) {
				Color cl = parseColor(value);
				if (cl != null) {
					chart.setChartForeground(cl);
				}
				else {
					chart.setChartForeground(Color.black);
				}
			}
			else {
				chart.setChartForeground(Color.black);
			}
		}
		else if (lKey.equals("chartbackground")) {
			// Unknown colors and blank values fall back to white.
			if (value != null && value.trim().length() > 0) {
				Color cl = parseColor(value);
				if (cl != null) {
					chart.setChartBackground(cl);
				}
				else {
					chart.setChartBackground(Color.white);
				}
			}
			else {
				chart.setChartBackground(Color.white);
			}
		}

//*
//*
//* Text
//*
//*		
		else if (lKey.equals("titlefont")) {
			if (value != null && value.trim().length() > 0) {
				// Stored under the mixed-case name "titleFont", unlike the lowercased keys used
				// for other named fonts; defaults are Dialog bold 14.
				chart.setNamedFont("titleFont", parseFont(value, "Dialog", Font.BOLD, 14));
			}
			else {
				chart.setNamedFont("titleFont", new Font("Dialog", Font.BOLD, 14));
			}
		}
		else if (lKey.equals("font")) {
			if (value != null && value.trim().length() > 0) {
				// The general font is set on the component itself, defaulting to Arial plain 11.
				chart.setFont(parseFont(value,

					"Arial", Font.PLAIN, 11));
			}
			else {
				chart.setFont(new Font("Arial", Font.PLAIN, 11));
			}
		}
		else if (lKey.endsWith("font")) {
			// Attempt to set a named font...
			if (value != null && value.trim().length() > 0) {
				// Any other key ending in "font" becomes a named font under its lowercased key;
				// this branch must stay after titlefont, font and serieslabelfont so those keep
				// their own handling. Blank stores null.
				chart.setNamedFont(lKey, parseFont(value, "Arial", Font.PLAIN, 11));
			}
			else {
				chart.setNamedFont(lKey, null);
			}
		}
//*
//*
//* Grid
//*
//*		
		else if (lKey.equals("graphinsets")) {
			if (value != null && value.trim().length() > 0) {
				// Order is top, right, bottom, left; missing entries stay -1, so "5,10" gives (5,
				// 10, -1, -1).
				StringTokenizer st = new StringTokenizer(value.trim(), ",");
				int top = -1, right = -1, bottom = -1, left = -1;
				try {
					if (st.hasMoreTokens()) {
						top = Integer.parseInt(((String)st.nextElement()).trim());
					}
					if (st.hasMoreTokens()) {
						right = Integer.parseInt(((String)st.nextElement()).trim());
					}
					if (st.hasMoreTokens()) {
						bottom = Integer.parseInt(((String)st.nextElement()).trim());
					}
					if (st.hasMoreTokens()) {
						left = Integer.parseInt(((String)st.nextElement()).trim());
					}
					// An unparsable entry skips this call, leaving the previous insets.
					chart.setGraphInsets(top, right, bottom, left);
				} catch (NumberFormatException e) {
					System.out.println("Invalid graphinsets: "+value);
				}
			}
			else {
				chart.setGraphInsets(-1,-1,-1,-1);
			}
		}
		else if (lKey.equals("gridadjustmenton")) {
			// Sides: 2 = top, 1 = right, 3 = bottom, 0 = left.
			chart.setGridAdjustmentOn(2, false);
			chart.setGridAdjustmentOn(1, false);
			chart.setGridAdjustmentOn(3, false);
			chart.setGridAdjustmentOn(0, false);
			// All four sides are cleared first; "true" turns all back on, otherwise the value
			// lists sides, so "top,left" enables sides 2 and 0.
			if (value != null && value.trim().length() > 0) {
				if (value.trim().equalsIgnoreCase("true")) {
					chart.setGridAdjustmentOn(2, true);
					chart.setGridAdjustmentOn(1, true);
					chart.setGridAdjustmentOn(3, true);
					chart.setGridAdjustmentOn(0, true);
				}
				else {
					StringTokenizer st = new StringTokenizer(value, ",");
					while (st.hasMoreTokens()) {
						String val = st.nextToken().trim();
						if (val.equalsIgnoreCase("top")) {
							chart.setGridAdjustmentOn(2, true);
						}
						else if (val.equalsIgnoreCase("right")) {
							chart.setGridAdjustmentOn(1, true);
						}
						else if (val.equalsIgnoreCase("bottom")) {
							chart.setGridAdjustmentOn(3, true);
						}
						else if (val.equalsIgnoreCase("left")) {
							chart.setGridAdjustmentOn(0, true);
						}
					}
				}
			}
		}
		else if (lKey.equals("valuelineson")) {
			chart.setValueLinesOn(value != null && value.trim().equalsIgnoreCase("true"));
		}
		else if (lKey.equals("maxvaluelinecount")) {
			if (value != null && value.trim().length() > 0) {
				// Blank or unparsable counts store -1.
				try {
					int max = Integer.parseInt(value.trim());
					chart.setMaxValueLineCount(max);
				} catch (NumberFormatException e) {
					System.out.println("Invalid maxValueLineCount: "+value);
					chart.setMaxValueLineCount(-1);
				}
			}
			else {
				chart.setMaxValueLineCount(-1);
			}
		}
		else if (lKey.equals("defaultgridlineson")) {
			if (value != null) {
				// "true" alone switches default grid lines; "true,0,10" also gives a start of 0
				// and an increment of 10. Only the first token is read when there are fewer than
				// three.
				String tokens[] = splitList(value, ",");
				if (tokens.length < 3) {
					chart.setDefaultGridLinesOn(
						tokens[0].trim().equalsIgnoreCase("true"));
				}
				else if (tokens.length >= 3) {
					double start = Double.valueOf(tokens[1]).doubleValue();
					double increment = Double.valueOf(tokens[2]).doubleValue();
					chart.setDefaultGridLines(
						tokens[0].trim().equalsIgnoreCase("true"), start, increment);
				}
			}
		}
		else if (lKey.equals("defaultgridlinescolor")) {
			// Cleared first; only the first color of the list is used.
			chart.setDefaultGridLinesColor(null);
			if (value != null && value.trim().length() > 0) {
				Color colors[] = parseColors(value);
				if (colors != null && colors.length > 0) {
					if (colors[0] != null) {
						chart.setDefaultGridLinesColor(colors[0]);
					}
				}
			}
		}
		else if (lKey.equals("gridlines")) {
			chart.setGridLines(null);
			if (value != null) {
				Double vals[] = parseDoubles(value);
				if (vals != null) {
					// Entries that fail to parse stay 0.0 in the array handed to the chart.
					double lines[] = new double[vals.length];
					for (int i=0; i<vals.length; i++) {
						if (vals[i] != null) {
							lines[i] = vals[i].doubleValue();
						}
					}
					chart.setGridLines(lines);
				}
			}
		}
		else if (lKey.equals("gridlinescolor")) {
			// Cleared first; only the first color of the list is used.
			chart.setGridLinesColor(null);
			if (value != null && value.trim().length() > 0) {
				Color colors[] = parseColors(value);
				if (colors != null && colors.length > 0) {
					if (colors[0] != null) {
						chart.setGridLinesColor(colors[0]);
					}
				}
			}
		}
		else if (lKey.equals("gridlinecolors")) {
			if (value != null && value.trim().length() > 0) {
				Color colors[] = parseColors(value);
				chart.setGridLineColors(colors);
			}
			else {
				chart.setGridLineColors(null);
			}
		}
		else if (lKey.equals("valuelinescolor")) {
			if (value != null && value.trim().length() > 0) {
				// Unknown colors and blank values fall back to light gray.
				Color color = parseColor(value);
				if (color != null) {
					chart.setValueLinesColor(color);
				}
				else {
					chart.setValueLinesColor(Color.lightGray);
				}
			}
			else {
				chart.setValueLinesColor(Color.lightGray);
			}
		}
		else if (lKey.startsWith("rangelabelsoff")) {
			// Same 1-based suffix rule as the other range keys.
			int rangeIndex = 0;
			if (!lKey.equalsIgnoreCase("rangelabelsoff")) {
				try {
					rangeIndex  = Integer.parseInt(lKey.substring(lKey.indexOf("_")+1))-1;
				}
				catch (NumberFormatException e) {
					System.out.println("Invalid range index: "+lKey);
				}
			}
			if (value != null && value.trim().length() > 0) {
				// The value is inverted: "true" turns range labels off, any other non-blank value
				// turns them on.
				chart.setRangeLabelsOn(rangeIndex, !value.trim().equalsIgnoreCase("true"));
			}
		}
//*
//*
//* Axis
//*
//*		
		else if (lKey.equals("sampleaxislabel") ||
				lKey.equals("rangeaxislabel") ||
				lKey.startsWith("rangeaxislabel_")) {
			// Axis labels are stored as named texts under the lowercased key, with escapes
			// resolved.
			chart.setNamedText(lKey, unescape(value));
		}
		else if (lKey.startsWith("rangelabelprefix") ||
				lKey.startsWith("rangelabelpostfix")) {
			chart.setNamedText(lKey, unescape(value));
		}
		else if (lKey.equals("samplescrolleron")) {
			chart.setSampleScrollerOn(value != null && value.trim().equalsIgnoreCase("true"));
		}
		else if (lKey.equals("zoomon")) {
			chart.setZoomOn(value != null && value.trim().equalsIgnoreCase("true"));
		}
		else if (lKey.equals("sampleaxisrange")) {
			// Defaults to 0..100; "10,50" sets 10..50. A missing or unparsable bound falls back to
			// 0 or 100, and fewer than two entries keep the default.
			chart.setSampleAxisRange(0, 100);
			if (value != null && value.trim().length() > 0) {
				Double bounds[] = parseDoubles(value);
				if (bounds.length >= 2) {
					chart.setSampleAxisRange(bounds[0]!=null?bounds[0].doubleValue():0, bounds[1]!=null?bounds[1].doubleValue():100);
				}
			}
		}
		else if (lKey.equals("visiblesamples")) {
			if (value != null && value.length() > 0) {
				// The value is "from,count" with defaults 0 and -1; "5" gives (5, -1).
				int from = 0;
				int count = -1;
				StringTokenizer st = new StringTokenizer(value, ",");
				try {
					if (st.hasMoreTokens()) {
						from = Integer.parseInt(((String)st.nextElement()).trim());
					}
					if (st.hasMoreTokens()) {
						count = Integer.parseInt(((String)st.nextElement()).trim());
					}
				} catch (NumberFormatException e) {
					System.out.println("Invalid visibleSamples: "+value);
				}
				// Applied even after a parse error, with whatever was read before it.
				chart.setVisibleSamples(from, count);
			}
			else {
				chart.setVisibleSamples(0, -1);
			}
		}
//*
//*
//* Behavioral
//*
//*
		else if (lKey.startsWith("printasbitmap")) {
			// Matched by prefix, so any key starting with printasbitmap lands here.
			chart.setPrintAsBitmap(value != null && value.trim().equalsIgnoreCase("true"));
		}
		else if (lKey.equals("floatingonlegendoff")) {
			// The value is inverted: only "true" turns floating off.
			chart.setFloatingOnLegendOn(value == null ||
				!value.trim().equalsIgnoreCase("true"));
		}
		else if (lKey.startsWith("targetvalueline")) {
			// Reapplying a key first clears its previous line, looked up by the label it was drawn
			// with.
			if (targetValueLines.containsKey(lKey)) {
				String id = (String)targetValueLines.remove(lKey);
				chart.setTargetValueLine(id, 0, null, 0);
			}
			String id = lKey;
			// Label, value, color, align
			if (value != null && value.length()>0) {
				// Fields are label, value, color and alignment. StringTokenizer merges adjacent
				// delimiters, so an empty field shifts the later ones left.
				StringTokenizer st = new StringTokenizer(value, listDelimiter);
				String label = null;
				if (st.hasMoreElements()) {
					label = unescape((String)st.nextElement());
				}
				double v = 0;
				if (st.hasMoreElements()) {
					try {
						String tmp = (String)st.nextElement();
						v = new Double(tmp.trim()).doubleValue();
					}
					catch (NumberFormatException e) {
						System.out.println("Invalid targetValueLine value: "+value);
					}
				}
				// A missing or unknown color uses the chart's default target line color.
				Color c = chart.getDefaultTargetValueLineColor();
				if (st.hasMoreElements()) {
					c = parseColor(((String)st.nextElement()).trim());
					if (c == null) {
						c = chart.getDefaultTargetValueLineColor();
					}
				}
				// "label" aligns 1, "value" aligns 2, anything else 3. "Goal,75,red,value" draws
				// "Goal" at 75.0 in red with alignment 2.
				int align = 3;
				if (st.hasMoreElements()) {
					String alignStr = ((String)st.nextElement()).trim();
					if (alignStr.equals("label")) {
						align = 1;
					}
					else if (alignStr.equals("value")) {
						align = 2;
					}
					else {
						align = 3;
					}
				}
				// The label is remembered by key, so the next value for the same key can clear
				// this line.
				if (label != null) {
					targetValueLines.put(id, label);
					chart.setTargetValueLine(label, v, c, align);
				}
			}
		}
		else if (lKey.equals("targetlabelsposition")) {
			if (value != null && value.trim().length() > 0) {
				String pos = value.toLowerCase();
				if (pos.equals("right") || pos.equals("top")) {
					chart.setTargetLabelsPosition(1);
				}
				else if (pos.equals("left") || pos.equals("bottom")) {
					chart.setTargetLabelsPosition(0);
				}
				else {
					chart.setTargetLabelsPosition(-1);
				}
			}
		}
		else if (lKey.startsWith("label_")) {
			// Reapplying a key clears the old label first.
			if (labelParams.containsKey(lKey)) {
				labelParams.remove(lKey);
				// Clear it.
				chart.setLabelAtIndex(lKey, null, 0, 0);
			}
			String id = lKey;
			// Label text, first value, second value, position, alignment
			if (value != null && value.length()>0) {
				// Fields are text, first coordinate, second coordinate, position and alignment,
				// split by the list delimiter.
				StringTokenizer st = new StringTokenizer(value, listDelimiter);
				String label = null;
				if (st.hasMoreElements()) {
					label = unescape((String)st.nextElement());
				}
				// Values without a decimal point are indexes, others are values.
				int v1 = -1;
				// A coordinate without a decimal point is read as an index, one with a point as a
				// value. -1 marks "not given", so an index of -1 or a value of -1.0 counts as
				// missing.
				double ld1 = -1;
				if (st.hasMoreElements()) {
					try {
						String tmp = (String)st.nextElement();
						if (tmp.indexOf('.') == -1) {
							v1 = new Integer(tmp.trim()).intValue();
						}
						else {
							ld1 = new Double(tmp.trim()).doubleValue();
						}
					}
					catch (NumberFormatException e) {
						System.out.println("Invalid "+lKey+" value: "+value);
					}
				}
				int v2 = -1;
				double ld2 = -1;
				if (st.hasMoreElements()) {
					try {
						String tmp = (String)st.nextElement();
						if (tmp.indexOf('.') == -1) {
							v2 = new Integer(tmp.trim()).intValue();
						}
						else {
							ld2 = new Double(tmp.trim()).doubleValue();
						}
					}
					catch (NumberFormatException e) {
						System.out.println("Invalid "+lKey+" value: "+value);
					}
				}
				int pos = -1;
				if (st.hasMoreElements()) {
					try {
						String tmp = (String)st.nextElement();
						pos = new Integer(tmp.trim()).intValue();
					}
					catch (NumberFormatException e) {
						System.out.println("Invalid "+lKey+" value: "+value);
					}
				}
				int align = -1;
				if (st.hasMoreElements()) {
					try {
						String tmp = (String)st.nextElement();
						align = new Integer(tmp.trim()).intValue();
					}
					catch (NumberFormatException e) {
						System.out.println("Invalid "+lKey+" value: "+value);
					}
				}
				// The key is recorded before drawing, even if the coordinates turn out unusable.
				if (label != null) {
					labelParams.put(lKey, lKey);
					// Both position and alignment must be given for the aligned variant; note the
					// call takes alignment before position.
					if (pos > -1 && align > -1) {
						if (v1 != -1 && v2 != -1) {
							chart.setAlignedLabelAtIndex(id, label, 
								v1, v2, align, pos);
						}
						else if (ld1 != -1 && ld2 != -1) {
							chart.setAlignedLabelAtValue(id, label, 
								ld1, ld2, align, pos);
						}
						else {
							System.out.println("Invalid "+lKey+" value: "+value);
						}
					}
					else {
						if (v1 != -1 && v2 != -1) {
							chart.setLabelAtIndex(id, label, v1, v2);
						}
						else if (ld1 != -1 && ld2 != -1) {
							chart.setLabelAtValue(id, label, ld1, ld2);
						}
						else {
							System.out.println("Invalid "+lKey+" value: "+value);
						}
					}
				}
			}
		}
		else if (lKey.startsWith("labelposition_")) {
			if (value != null && value.length()>0) {
				// "labelposition_3" addresses the label with id "label_3".
				String id = "label"+lKey.substring(lKey.indexOf("_"));
				StringTokenizer st = new StringTokenizer(value, listDelimiter);
				int v1 = -1;
				double ld1 = -1;
				if (st.hasMoreElements()) {
					try {
						String tmp = (String)st.nextElement();
						if (tmp.indexOf('.') == -1) {
							v1 = new Integer(tmp.trim()).intValue();
						}
						else {
							ld1 = new Double(tmp.trim()).doubleValue();
						}
					}
					catch (NumberFormatException e) {
						System.out.println("Invalid "+lKey+" value: "+value);
					}
				}
				int v2 = -1;
				double ld2 = -1;
				if (st.hasMoreElements()) {
					try {
						String tmp = (String)st.nextElement();
						if (tmp.indexOf('.') == -1) {
							v2 = new Integer(tmp.trim()).intValue();
						}
						else {
							ld2 = new Double(tmp.trim()).doubleValue();
						}
					}
					catch (NumberFormatException e) {
						System.out.println("Invalid "+lKey+" value: "+value);
					}
				}
				// Both coordinates must be the same kind: "3,7" gives indexes, "2.5,40.0" gives
				// values, and a mix such as "3,40.5" only prints a message.
				if (v1 != -1 && v2 != -1) {
					chart.setLabelPositionAtIndex(id, v1, v2);
				}
				else if (ld1 != -1 && ld2 != -1) {
					chart.setLabelPositionAtValue(id, ld1, ld2);
				}
				else {
					System.out.println("Invalid "+lKey+" value: "+value);
				}			
			}			
		}
		else if (lKey.startsWith("labelurl_")) {
			// "labelurl_3" maps to id "label_3"; an existing URL is cleared before a new one is
			// set, and a blank value just clears it.
			String id = "label"+lKey.substring(lKey.indexOf("_"));
			if (labelUrls.containsKey(id)) {
				labelUrls.remove(id);
				chart.setLabelUrl(id, null);					
			}
			if (value != null && value.length()>0) {
				labelUrls.put(id, value);
				chart.setLabelUrl(id, value);
			}
		}
		else if (lKey.startsWith("labelurltarget_")) {
			// "labelurltarget_3" maps to id "label_3"; a blank value removes that label's target.
			String id = "label"+lKey.substring(lKey.indexOf("_"));
			if (value != null && value.trim().length()>0) {
				labelUrlTargets.put(id, value);
			}
			else if (lKey.equals("labelurltarget")) {
				labelUrlTargets.put("urltarget", "_self");
			}
			else {
				labelUrlTargets.remove(id);
			}
		}
//*
//*
//* Global parameters that do not belong to the Chart class.
//*
//*
		else if (lKey.equalsIgnoreCase("displayVersion")) {
			if (chart != null) {
				// Stored directly in the chart's field rather than through a setter.
				chart.displayVersionOn = value != null && value.trim().equalsIgnoreCase("true");
			}
		}
//*
//*
//* Parameters that are not applied to the chart here.
//*
//*		
		else if (lKey.equals("data") ||
			lKey.equals("chart") ||
			lKey.equals("automaticrefreshtime") ||
			lKey.startsWith("urltarget") ||
			lKey.startsWith("url") ||
			lKey.equals("singleclickurlon") ||
			lKey.equals("gridimage") ||
			lKey.startsWith("legendimage_") ||
			lKey.startsWith("samplehighlightimage")) {
			// Nothing to apply for these parameters.
		}
//*
//*
//* Bar specific params
//*
//*
		else if (chartType.equals("bar") && barChart != null) {
			// Reached only when no general branch matched, the chart type is "bar" and a bar chart
			// is attached; unknown keys print a message at the end of this branch.
			if (lKey.equals("barlabels")) {
				if (value != null && value.length() > 0) {
					String[] labels = splitList(unescape(value), listDelimiter);
					barChart.setBarLabels(labels);
				}
				else {
					barChart.setBarLabels(null);
				}
			}
			else if (lKey.equals("barlabelson")) {
				barChart.setBarLabelsOn(value != null && value.equalsIgnoreCase("true"));
			}
			else if (lKey.equals("barlabelstyle")) {
				// Deprecated; floating gives 3, below_and_floating 4, anything else 2.
				System.out.println(lKey+
					" is deprecated, use sampleLabelStyle");
				if (value != null && value.trim().equalsIgnoreCase("floating")) {
					barChart.setSampleLabelStyle(3);
				}
				else if (value != null && value.trim().equalsIgnoreCase("below_and_floating")) {
					barChart.setSampleLabelStyle(4);
				}
				else {
					barChart.setSampleLabelStyle(2);
				}
			}
			else if (lKey.equals("barlabelcolors")) {
				Color colors[] = parseColors(value);
				// One color per current sample; samples past the list's end get null.
				int sampleCount = barChart.getSampleCount();
				for (int i=0; i<sampleCount; i++) {
					if (colors != null && i < colors.length) {
						barChart.setBarLabelColor(i, colors[i]);
					}
					else {
						barChart.setBarLabelColor(i, null);
					}
				}
			}
			else if (lKey.equals("autolabelspacingon")) {
				barChart.setAutoLabelSpacingOn(value != null && value.trim().equalsIgnoreCase("true"));
			}
			else if (lKey.equals("multicoloron")) {
				barChart.setMultiColorOn(value != null && value.trim().equalsIgnoreCase("true"));
			}
			else if (lKey.equals("multiserieson")) {
				barChart.setMultiSeriesOn(value != null && value.trim().equalsIgnoreCase("true"));
			}
			else if (lKey.equals("baroutlineoff")) {
				// The value is inverted: only "true" turns the outline off.
				barChart.setBarOutlineOn(value == null || !value.trim().equalsIgnoreCase("true"));
			}
			else if (lKey.startsWith("baroutlinecolor")) {
				// Reset first; an unknown color leaves null.
				barChart.setBarOutlineColor(null);
				if (value != null) {
					barChart.setBarOutlineColor(parseColor(value));
				}
			}
			else if (lKey.equals("baralignment")) {
				// "horizontal" selects 0; anything else, including blank, selects 1.
				if (value != null && value.trim().equalsIgnoreCase("horizontal")) {
					barChart.setBarAlignment(0);
				}
				else {
					barChart.setBarAlignment(1);
				}
			}
			else if (lKey.equals("bartype")) {
				if (value != null && value.trim().equalsIgnoreCase("stacked")) {
					// "stacked" selects 1; anything else selects 0.
					barChart.setBarType(1);
				}
				else {
					barChart.setBarType(0);
				}
			}
			else if (lKey.equals("barwidth")) {
				try {
					if (value != null && value.trim().length() > 0) {
						// Blank or unparsable widths use 0.4.
						barChart.setBarWidth(new Double(value.trim()).doubleValue());
					}
					else {
						barChart.setBarWidth(0.4);
					}
				} catch (NumberFormatException e) {
					System.out.println("Invalid barWidth: "+value);
					barChart.setBarWidth(0.4);
				}
			}
			else {
				// Keys reaching here matched no general or bar branch.
				System.out.println("Invalid parameter name: "+lKey);
			}
		}
//*
//*
//* Line specific params
//*
//*
		else if ((chartType.equals("line") || chartType.equals("time_line") || chartType.equals("spline")) &&
				lineChart != null) {
		// Series line
			if (lKey.equals("autolabelspacingon")) {
				// This branch covers line, time_line and spline chart types; keys shared with bar
				// charts, such as autolabelspacingon, are handled per type.
				lineChart.setAutoLabelSpacingOn(value != null && value.equalsIgnoreCase("true"));
			}
			else if (lKey.equals("serieslineoff")) {
				// Either "true" to turn all lines off, or a list of series indexes.
				if (value != null && value.trim().equalsIgnoreCase("true")) {
					// "true" turns every line off. A list such as "0,2" first turns all on, then
					// turns off series 0 and 2; indexes outside the series count are skipped.
					// Blank turns all on.
					lineChart.setSeriesLinesOn(false);
				}
				else if (value != null && value.trim().length() > 0) {
					lineChart.setSeriesLinesOn(true);
					Double values[] = parseDoubles(value);	
					int seriesCount = lineChart.getSeriesCount();
					for (int i=0; i<values.length; i++) {
						if (values[i]!=null && 
							values[i].intValue()>=0 &&
							values[i].intValue()<seriesCount) {
							lineChart.setSeriesLineOn(values[i].intValue(), false);
						}
					}
				}
				else {
					lineChart.setSeriesLinesOn(true);
				}
			}
			else if (lKey.equals("connectedlineson")) {
				// All series are turned off first; "true" turns all on, otherwise listed series
				// indexes are turned on.
				lineChart.setConnectedLinesOn(-1, false);
				if (value != null && value.trim().equalsIgnoreCase("true")) {
					lineChart.setConnectedLinesOn(-1, true);
				}
				else if (value != null && value.trim().length() > 0) {
					Double values[] = parseDoubles(value);	
					int seriesCount = lineChart.getSeriesCount();
					for (int i=0; i<values.length; i++) {
						if (values[i]!=null && 
							values[i].intValue()>=0 &&
							values[i].intValue()<seriesCount) {
							lineChart.setConnectedLinesOn(values[i].intValue(), true);
						}
					}
				}
			}
			else if (lKey.equals("linewidth")) {
				if (value != null && value.trim().length() > 0) {
					Double values[] = parseDoubles(value);
					// A single width with several series applies to all through index -1;
					// otherwise the i-th width goes to series i. Blank resets every series to 2.
					if (values.length == 1 && lineChart.getSeriesCount() > 1) {
						lineChart.setLineWidth(-1, values[0].intValue());
					}
					else {
						for (int i=0; i<values.length; i++) {
							lineChart.setLineWidth(i, values[i].intValue());
						}
					}
				}
				else {
					lineChart.setLineWidth(-1, 2);
				}
			}
			else if (lKey.equals("linestroke")) {
				if (value != null && value.trim().length() > 0) {
					// Series are separated by commas and dash lengths by "|": "4|2,1|1" gives
					// series 0 {4, 2} and series 1 {1, 1}.
					String values[] = splitList(value, ",");
					if (values != null && values.length > 0) {
						for (int i=0; i<values.length; i++) {
							String strokes[] = splitList(values[i], "|");
							int stroke[] = new int[strokes.length];
							for (int j=0; j<strokes.length; j++) {
								try {
									if (strokes[j] != null) {
										// Unparsable lengths print a message and stay 0 in the
										// array.
										stroke[j] = Integer.parseInt(strokes[j].trim());
									}
								}
								catch (NumberFormatException e) {
									System.out.println("Invalid stroke: "+strokes[j]);
								}
							}
							lineChart.setLineStroke(i, stroke);
						}
					}
					else {
						return;
					}
				}
			}
			else if (lKey.equals("stackedon")) {
				lineChart.setStackedOn(value != null && value.equalsIgnoreCase("true"));
			}
			else if (lKey.equals("samplehighlighton")) {
				boolean[] highlightOn = parseBooleans(value);
				// A short list is repeated across series: "true,false" over three series gives
				// true, false, true. A null value turns highlighting off everywhere.
				int seriesCount = lineChart.getSeriesCount();
				for (int i=0; i<seriesCount; i++) {
					if (highlightOn != null && highlightOn.length > 0) {
						lineChart.setSampleHighlightOn(i, highlightOn[i%highlightOn.length]);
					}
					else {
						lineChart.setSampleHighlightOn(i, false);
					}
				}
			}
			else if (lKey.equals("samplehighlightstyle")) {
				int[] styles = parseHighlightStyles(value);
				int seriesCount = lineChart.getSeriesCount();
				for (int i=0; i<seriesCount; i++) {
					// The style changes but the current size of each series is kept; the list
					// cycles like samplehighlighton, and null gives style 0.
					int size = lineChart.getSampleHighlightSize(i);
					int style = 0;
					if (styles != null && styles.length > 0) {
						style = styles[i%styles.length];
					}
					lineChart.setSampleHighlightStyle(i, style, size);
				}
			}
			else if (lKey.equals("samplehighlightsize")) {
				int seriesCount = lineChart.getSeriesCount();
				Double[] sizes = parseDoubles(value);
				for (int i=0; i<seriesCount; i++) {
					int style = lineChart.getSampleHighlightStyle(i);
					// The size changes but the current style is kept; missing or unparsable sizes
					// give 6.
					int size = 6;
					if (sizes != null && sizes.length > 0 &&
						sizes[i%sizes.length] != null) {
						size = sizes[i%sizes.length].intValue();
					}
					lineChart.setSampleHighlightStyle(i, style, size);
				}
			}
			else {
				System.out.println("Invalid parameter name: "+lKey);
			}
		}
//*
//*
//* Pie specific params
//*
//*
		else if (chartType.equals("pie") && pieChart != null) {
			// Reached only for chart type "pie" with a pie chart attached; unlike the other type
			// branches, unknown keys here are ignored silently.
			if (lKey.equals("angle")) {
				if (value != null && value.trim().length() > 0) {
					try {
						// The angle is clamped to 10..80, so "95" gives 80; blank or unparsable
						// values give 20.
						int angle = Math.min(80, Math.max(10, Integer.parseInt(value)));
						pieChart.setAngle(angle);
					} catch (NumberFormatException e) {
						System.out.println("Invalid angle: "+value);
						pieChart.setAngle(20);
					}
				}
				else {
					pieChart.setAngle(20);
				}
			}
			else if (lKey.equals("depth")) {
				if (value != null && value.trim().length() > 0) {
					try {
						// The depth is clamped to 0..1; blank or unparsable values give 0.4.
						double depth = new Float(value).floatValue();
						depth = Math.min(1, Math.max(0, depth));
						pieChart.setDepth((float)depth);
					} catch (NumberFormatException e) {
						System.out.println("Invalid depth: "+value);
						pieChart.setDepth(0.4f);
					}
				}
				else {
					pieChart.setDepth(0.4f);
				}
			}
			else if (lKey.equals("percentlabelson")) {
				pieChart.setPercentLabelsOn(value != null && value.equalsIgnoreCase("true"));
			}
			else if (lKey.equals("percentlabelstyle")) {
				// Default is 3; only inside, outside and pointing change it.
				pieChart.setPercentLabelStyle(3); // Default
				if (value != null && value.trim().length() > 0) {
					if (value.trim().equalsIgnoreCase("inside")) {
						pieChart.setPercentLabelStyle(0);
					}
					else if (value.trim().equalsIgnoreCase("outside")) {
						pieChart.setPercentLabelStyle(1);
					}
					else if (value.trim().equalsIgnoreCase("pointing")) {
						pieChart.setPercentLabelStyle(5);
					}
				}
			}
			else if (lKey.equals("pielabelson")) {
				pieChart.setPieLabelsOn(value != null && value.equalsIgnoreCase("true"));
			}
			else if (lKey.startsWith("insidelabelcolor")) {
				int sliceIndex = -1;
				try {
					// The slice index follows the 17 characters of "insidelabelcolor_"; the bare
					// key passes -1. Only the first color of the value is used.
					if (lKey.length() > 17) {
						sliceIndex = Integer.parseInt(lKey.substring(17));
					}
				}
				catch (NumberFormatException e) {
					System.out.println("Invalid index in insideLabelColor_N parameter: "+lKey);
				}
				Color color = parseColors(value)[0];
				pieChart.setInsideLabelColor(sliceIndex, color);
			}
			else if (lKey.startsWith("outsidelabelcolor")) {
				int sliceIndex = -1;
				try {
					// Same scheme with the 18-character prefix "outsidelabelcolor_".
					if (lKey.length() > 18) {
						sliceIndex = Integer.parseInt(lKey.substring(18));
					}
				}
				catch (NumberFormatException e) {
					System.out.println("Invalid index in outsideLabelColor_N parameter: "+lKey);
				}
				Color color = parseColors(value)[0];
				pieChart.setOutsideLabelColor(sliceIndex, color);
			}
			else if (lKey.startsWith("pointinglabelcolor")) {
				int sliceIndex = -1;
				try {
					// Same scheme with the 19-character prefix "pointinglabelcolor_"; the bare key
					// is 18 characters and keeps -1.
					if (lKey.length() > 18) {
						sliceIndex = Integer.parseInt(lKey.substring(19));
					}
				}
				catch (NumberFormatException e) {
					System.out.println("Invalid index in pointingLabelColor_N parameter: "+lKey);
				}
				Color color = parseColors(value)[0];
				pieChart.setPointingLabelColor(sliceIndex, color);
			}
			else if (lKey.equals("percentdecimalcount")) {
				if (value != null && value.trim().length() > 0) {
					try {
						// Blank or unparsable counts give 0.
						pieChart.setPercentDecimalCount(Integer.parseInt(value));
					} catch (NumberFormatException e) {
						System.out.println("Invalid percentDecimalCount: "+value);
						pieChart.setPercentDecimalCount(0);
					}
				}
				else {
					pieChart.setPercentDecimalCount(0);
				}
			}
			else if (lKey.equals("sliceseperatoron")) {
				// The key keeps its own spelling "seperator", while the setter is spelled
				// "Separator".
				pieChart.setSliceSeparatorOn(value != null && value.equalsIgnoreCase("true"));
			}
			else if (lKey.equals("sliceseperatorcolor")) {
				if (value != null && value.length()>0) {
					pieChart.setSliceSeparatorColor(parseColor(value));
				}
				else {
					pieChart.setSliceSeparatorColor(null);
				}
			}
			else if (lKey.equals("selectionstyle")) {
				int style = 0;
				if (value != null) {
					// The value is compared case-sensitively: "circle" gives 1, "detached" 2,
					// anything else 0.
					if (value.equals("circle")) {
						style = 1;
					}
					else if (value.equals("detached")) {
						style = 2;
					}
				}
				pieChart.setSelectionStyle(style);
			}
			else if (lKey.equals("detacheddistance")) {
				// Defaults to 0.1 first, so an unparsable value keeps 0.1; negative distances
				// become 0.
				pieChart.setDetachedDistance(0.1);
				if (value != null && value.length()>0) {
					try {
						double distance = new Double(value).doubleValue();
						pieChart.setDetachedDistance(Math.max(0,distance));
					}
					catch (NumberFormatException e) {
						System.out.println("Invalid detachDistance: "+value);
					}
				}
			}
			else if (lKey.startsWith("detachedslices")) {
				int sliceIndex = -1;
				// With one series the value lists sample indexes to detach. With several series
				// the key suffix after 15 characters ("detachedslices_2") is the sample, the bare
				// key means sample 0, and the value lists series.
				if (lKey.equals("detachedslices")) {
					sliceIndex = 0;
				}
				try {
					if (lKey.length() > 15) {
						sliceIndex = Integer.parseInt(lKey.substring(15));
					}
				}
				catch (NumberFormatException e) {
					System.out.println("Invalid index in detachedSlices_N parameter: "+lKey);
				}
				Double dvalue[] = parseDoubles(value);
				int seriesCount = pieChart.getSeriesCount();
				int sampleCount = pieChart.getSampleCount();
				// All slices are moved back to 0 first, then "1,3" detaches samples 1 and 3 by the
				// detached distance current at this call.
				if (seriesCount == 1) {
					for (int i=0; i<sampleCount; i++) {
						pieChart.setSliceDistance(0, i, 0);
					}
					if (dvalue != null) {
						double dist = pieChart.getDetachedDistance();
						for (int i=0; dvalue!=null && i<dvalue.length; i++) {
							int sampleIndex = dvalue[i].intValue();
							if (sampleIndex < sampleCount) {
								pieChart.setSliceDistance(0, sampleIndex, dist);
							}
						}
					}
				}
				else {
					// Only the chosen sample column is reset, then each listed series below the
					// series count is detached at that sample.
					if (sliceIndex < sampleCount) {
						for (int i=0; i<seriesCount; i++) {
							pieChart.setSliceDistance(i, sliceIndex, 0);
						}
						if (dvalue != null) {
							double dist = pieChart.getDetachedDistance();
							for (int i=0; dvalue!=null && i<dvalue.length; i++) {
								int series = dvalue[i].intValue();
								if (series < seriesCount) {
									pieChart.setSliceDistance(series, sliceIndex, dist);
								}
							}
						}
					}
				}

			}
			else if (lKey.equals("pierotationon")) {
				// Only "true" in any case turns rotation on.
				pieChart.setPieRotationOn(value != null && value.equalsIgnoreCase("true"));
			}
		}
	}
	
	
	/**
	 * Stores the image on the chart under its key, then points the grid, a legend entry or a
	 * sample highlight at that key. A null image is not stored but clears the grid or legend
	 * reference.
	 */
	protected void applyImage(String key, Image img) {
		if (img != null) {
			chart.setImage(key, img);
		}
		// Only the grid image key is compared ignoring case; the other prefixes must be lowercase.
		if (key.equalsIgnoreCase("gridimage")) {
			if (img != null) {
				chart.setGridImage("gridimage");
			}
			else {
				chart.setGridImage(null);
			}
		}
		else if (key.startsWith("legendimage_")) {
			try {
				// "legendimage_2" attaches the image to legend entry 2.
				int sampleIndex = Integer.parseInt(key.substring(key.indexOf("_")+1));
				if (img != null) {
					chart.setLegendImage(sampleIndex, key);
				}
				else {
					chart.setLegendImage(sampleIndex, null);
				}
			}
			catch (NumberFormatException e) {
				System.out.println("Invalid legend index: "+key);
			}
		}
		else if (key.startsWith("samplehighlightimage")) {
			try {
				// The bare key applies to all series and samples through -1, -1.
				if (key.equals("samplehighlightimage")) {
					lineChart.setSampleHighlightImage(-1, -1, key);
				}
				else if (key.indexOf('_',21) == -1) {
					// "samplehighlightimage_1" targets series 1 and all its samples; the index
					// starts after the 21 characters of "samplehighlightimage_".
					int seriesIndex = Integer.parseInt(key.substring(21));
					lineChart.setSampleHighlightImage(seriesIndex, -1, key);
				}
				else {
					// "samplehighlightimage_1_4" targets series 1, sample 4.
					int seriesIndex = Integer.parseInt(key.substring(21,key.indexOf('_',21)));
					int sampleIndex = Integer.parseInt(key.substring(key.indexOf('_',21)+1));
					lineChart.setSampleHighlightImage(seriesIndex, sampleIndex, key);
				}
			}
			catch (NumberFormatException e) {
				System.out.println("Invalid index in insideLableColor_N parameter: "+key);
			}
		}
	}
	
	
//*
//*
//* Parsers of color and other parameters.
//*
//*	
	

	protected boolean[] parseBooleans(String value) {
		// Comma-separated; only "true" in any case gives true. StringTokenizer skips empty tokens,
		// and a null value returns null.
		boolean[] values = null;
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, ",");
			values = new boolean[st.countTokens()];
			for (int i=0; i<values.length; i++) {
				String val = st.nextToken().trim();
				values[i] = val.equalsIgnoreCase("true");
			}
		}
		return values;
	}
	
	/**
	 * Maps circle, square and diamond, each plain, _opaque or _filled, to 0..8 in that order;
	 * unknown names print a message and use 0.
	 */
	protected int[] parseHighlightStyles(String value) {
		int[] values = null;
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, ",");
			values = new int[st.countTokens()];
			for (int i=0; i<values.length; i++) {
				String val = st.nextToken().trim().toLowerCase();
				if (val.equals("circle")) {
					values[i] = 0;
				}
				else if (val.equals("circle_opaque")) {
					values[i] = 1;
				}
				else if (val.equals("circle_filled")) {
					values[i] = 2;
				}
				else if (val.equals("square")) {
					values[i] = 3;
				}
				else if (val.equals("square_opaque")) {
					values[i] = 4;
				}
				else if (val.equals("square_filled")) {
					values[i] = 5;
				}
				else if (val.equals("diamond")) {
					values[i] = 6;
				}
				else if (val.equals("diamond_opaque")) {
					values[i] = 7;
				}
				else if (val.equals("diamond_filled")) {
					values[i] = 8;
				}
				else {
					// Invalid, use the default.
					values[i] = 0;
					System.out.println("Invalid sampleHighlightStyle: "+val);
				}
			}
		}
		return values;
	}
	
	/**
	 * Splitting is delegated to Chart.split so every list is split the same way.
	 */
	protected String[] splitList(String aString, String aDelimiter) {
		return Chart.split(aString, aDelimiter);
	}
	
	/**
	 * Each comma-separated entry is parsed alone, so list entries must be names or "#" hex codes;
	 * an "R, G, B" triple would be split apart. Unknown entries stay null.
	 */
	protected Color[] parseColors(String value) {
		Color cl[] = null;
		String colors[] = Chart.split(value, ",");
		if (colors != null) {
			cl = new Color[colors.length];
			for (int i=0; i<cl.length; i++) {
				if (colors[i] != null) {
					cl[i] = parseColor(colors[i].trim());
				}
			}
		}
		return cl;
	}
	
	/**
	 * "bold", "italic", and "bolditalic" or "italicbold" map to the AWT style flags; anything else
	 * is plain.
	 */
	static int parseFontStyle(String aStyle) {
		aStyle = aStyle.toLowerCase().trim();
		if (aStyle.equals("bold")) {
			return Font.BOLD;
		}
		else if (aStyle.equals("italic")) {
			return Font.ITALIC;
		}
		else if (aStyle.equals("bolditalic") ||
			aStyle.equals("italicbold")) {
			return Font.BOLD | Font.ITALIC;
		}
		else {
			return Font.PLAIN;
		}
	}
	
	/**
	 * The value is "name,style,size": "Verdana,bold,12" gives Verdana bold 12. Missing parts use
	 * the given defaults; the name is used untrimmed.
	 */
	public Font parseFont(String fontValue,
							String defaultFontName,
							int defaultFontStyle,
							int defaultFontSize) {
		StringTokenizer st =
			new StringTokenizer(fontValue, ",");
		String fontName = defaultFontName;
		// A negative default size is raised to 0.
		int fontSize = Math.max(0, defaultFontSize);
		int fontStyle = defaultFontStyle;
		if (st.hasMoreTokens()) {
			fontName = st.nextToken();
		}
		if (st.hasMoreTokens()) {
			String style = st.nextToken();
			fontStyle = parseFontStyle(style);
		}
		if (st.hasMoreTokens()) {
			try {
				fontSize = Integer.parseInt(st.nextToken().trim());
			} catch (NumberFormatException e) {
				// An unparsable size uses 12, not the default size.
				fontSize = 12;
			}
		}
		return new Font(fontName, fontStyle, fontSize);
	}
	
	/**
	 * Parses the supplied color.
	 * @param color a HTML color ("#" prefaced hex value) or a text value of colors such as black and white. Can also be a RGB value on the format R, G, B.
	 */
	public static Color parseColor(String color) {
		// Null or empty input gives null, which callers treat as "no color".
		if (color == null || color.length() == 0) {
			return null;
		}
		// Any comma means an RGB triple split on commas or spaces: "255, 128, 0". Missing or
		// invalid parts print a message and return null.
		if (color.indexOf(",") >= 0) {
			 // RGB value
			StringTokenizer st = new StringTokenizer(color, ", ");
			Color cl = null;
			try {
				cl = new Color(
					Integer.parseInt(st.nextToken()),
					Integer.parseInt(st.nextToken()),
					Integer.parseInt(st.nextToken()));
			}
			catch (Exception e) {
				System.out.println("Invalid RGB color: "+color);
			}
			return cl;
		}
		else if (color.startsWith("#")) {
			 // HTML codes.
			Color cl = null;
			// Reads three two-digit hex pairs: "#FF8000" gives (255, 128, 0). Shorter codes fail
			// in substring and return null.
			try {
				cl = new Color(
					Integer.parseInt(color.substring(1,3),16),
					Integer.parseInt(color.substring(3,5),16),
					Integer.parseInt(color.substring(5,7),16));
			}
			catch (Exception e) {
				System.out.println("Invalid hex color: "+color);
			}
			return cl;
		}
		else {
			// Text
			String lowerColor = color.toLowerCase();
			// Names are matched in lower case against the AWT color constants.
			if (lowerColor.equals("black")) return Color.black;
			else if (lowerColor.equals("blue")) return Color.blue;
			else if (lowerColor.equals("cyan")) return Color.cyan;
			else if (lowerColor.equals("darkgray")) return Color.darkGray;
			else if (lowerColor.equals("gray")) return Color.gray;
			else if (lowerColor.equals("green")) return Color.green;
			else if (lowerColor.equals("lightgray")) return Color.lightGray;
			else if (lowerColor.equals("magenta")) return Color.magenta;
			else if (lowerColor.equals("orange")) return Color.orange;
			else if (lowerColor.equals("pink")) return Color.pink;
			else if (lowerColor.equals("red")) return Color.red;
			else if (lowerColor.equals("white")) return Color.white;
			else if (lowerColor.equals("yellow")) return Color.yellow;
			else if (!lowerColor.equals("x")) { // Make it possible to exclude color.
				// "x" returns null without a message, so a list can skip an entry on purpose.
				System.out.println("Invalid color name: "+lowerColor);
			}
		}
		return null;			
	}



	/**
	 * Turns the two characters backslash and n into a line break, and a backslash, the letter u
	 * and four hex digits into that character; everything else is copied. The result is never
	 * longer than the input, so one array of that length suffices.
	 */
	protected static String unescape(String escaped) {
		if (escaped == null) return null;
		char chars[] = escaped.toCharArray();
		char dest[] = new char[chars.length];
		int length = 0;
		for (int i=0; i<chars.length; i++) {
			// The index skips the escape's second character so it is not copied again.
			if (i<chars.length-1 && chars[i]=='\\' && chars[i+1]=='n') {
				// Translate newline constants.
				dest[length++] = '\n';
				i++;
			}
			else if (i<chars.length-5 && chars[i]=='\\' && chars[i+1]=='u') {
				// Unicode escapes of four hex digits
				try {
					// The condition before this branch guarantees four characters follow the
					// escape. On a parse failure only the backslash is copied, and the next
					// characters are copied as plain text.
					dest[length] = (char)Integer.parseInt(escaped.substring(i+2,i+6), 16);
					length++;
					i+=5;
				}
				catch (NumberFormatException nfe) {
					// Exclude from parsing.
					dest[length++] = chars[i];
				}
			}
			else {
				dest[length++] = chars[i];
			}				
		}
		return new String(dest, 0, length);
	}
	
	/**
	 * Splits on commas; entries that do not parse stay null, so callers must check each element. A
	 * null split result gives null.
	 */
	protected static Double[] parseDoubles(String value) {
		Double values[] = null;
		String tokens[] = Chart.split(value, ",");
		if (tokens != null) {
			values = new Double[tokens.length];
			for (int i=0; i<tokens.length; i++) {
				if (tokens[i] != null) {
					try {
						// Double parsing ignores surrounding whitespace, so "1, 2, 3" parses
						// without trimming.
						values[i] = new Double(tokens[i]);
					} catch (NumberFormatException e) {
					}
				}
			}
		}
		return values;
	}

}
