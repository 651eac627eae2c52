/*
 * Hosts bar, line and pie charts in one applet, plus time_line, spline and plotter charts built
 * from extension classes found by reflection, and shows one of them at a time. Settings come from
 * applet parameters, from name=value lines loaded from a "data" URL, and from prefixed overlay
 * parameters. collectParameters() gathers them into a Hashtable, the ChartParameters data loader
 * applies most of them, and applySettings() routes URL, target, image, overlay and reload settings
 * through setParameter(). The constructor runs first; init() then swaps in custom chart classes,
 * lays out the charts, resets state and loads data, overlays and parameters in that order.
 * Selection and mouse events from the charts open configured URLs or run JavaScript, and two
 * background threads repaint the chart and reload the data URL at set intervals.
 */
package com.bridalix.chart;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * ChartApplet is an applet wrapper for chart classes that generates
 * 2D bar, line/spline/time, pie and X/Y line or point ploter charts.
 */
public class ChartApplet extends Applet implements ItemListener, MouseListener, MouseMotionListener
{
  /**
   * Assigned together with theChart in the constructor, in init() and when setParameter() switches
   * charts.
   */
  public Chart chart;
  /**
   * The three built-in charts; init() may replace each with a subclass named by a chartClass
   * parameter, and the constructor and init() make line and pie share the bar chart's ChartData.
   */
  public BarChart barChart;
  public LineChart lineChart;
  public PieChart pieChart;

  // the chart currently shown
  public Chart theChart;
  // generic chart reference to PlotterChart class
  public Component plotterChart;

  /**
   * Current type of chart (bar, line, pie, ...).
   */
  String chartType;

  /**
   * Delimeter to seperate labels
   *
   * @undocumented
   */
  protected String labelDelimiter = ",";
  /**
   * When set, getParameter(), getAppletContext() and getDocumentBase() answer through this applet
   * instead; setParameter() sets it on each overlay applet it creates.
   */
  private Applet parentApplet;
  /**
   * Overlay applets keyed by their parameter name, such as "overlay", "overlay0" or "overlay2";
   * itemStateChanged() searches it for the overlay whose chart sent an event.
   */
  private Hashtable overlayCharts;
  /**
   * Address given by the "data" parameter; the data-interval thread reloads settings from it.
   */
  private String dataURL;
  /**
   * Reload period in seconds, from the first token of "dataInterval"; zero or less means start()
   * creates no reload thread.
   */
  private int dataInterval;
  /**
   * True when the second token of "dataInterval" is "reset", for example "30,reset"; each reload
   * then rebuilds all parameters before the data URL is applied.
   */
  private boolean dataIntervalReset;
  /**
   * Each UpdateThread keeps looping only while it is still the one stored here, so stop() ends a
   * thread by clearing its field.
   */
  private Thread dataIntervalThread;
  private Thread refreshThread;
  /**
   * Cursors shared by all instances; mouseMoved() shows the hand cursor over areas with a URL.
   */
  private static Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
  private static Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
  /**
   * Sample count found by collectParameters(): the "sampleCount" parameter, or else the longest
   * list of sample or plot values read; it bounds the per-sample parameter lookups.
   */
  protected int sampleCountRead;
  /**
   * Series count from "seriesCount", 1 when absent or not a number; it bounds the per-series
   * lookups in collectParameters() and picks the URL fallback key in findUrl().
   */
  protected int seriesCountRead;
  /**
   * Prepended to each name in getParameter(); overlays get their overlay parameter name plus "_",
   * for example "overlay1_".
   */
  private String parameterPrefix;
  /**
   * One slot per chart range; reset() sets each slot to -1.0.
   */
  private double[] rangeStep;
  /**
   * Milliseconds between repaints by the refresh thread; one hour (3600000 ms) by default, and
   * never below 100 ms once set through setParameter().
   */
  private int automaticRefreshTime;
  /**
   * URL settings keyed by parameter name such as "url", "url_2" or "url_1_4"; values are URL
   * objects, or the raw String for "javascript:" values and for "url_default".
   */
  private Hashtable urlList;
  /**
   * URL targets keyed like urlList but with the "urltarget" prefix; the plain "urltarget" key is
   * put back as "_self" whenever it is cleared or set empty, so the last fallback in
   * itemStateChanged() finds a value.
   */
  private Hashtable urlTargetList;
  /**
   * Settings read from the "data" URL during init(), with lowercased names; getParameter() falls
   * back to it when the applet has no parameter of that name.
   */
  private Hashtable urlParameters;

  /**
   * Times plots - for time_line charts only
   *
   * @undocumented
   */
  protected Hashtable timePlots;
  /**
   * When true, a single selection or click opens its URL; otherwise two on the same item within
   * 350 ms are needed.
   */
  private boolean singleClickURLOn;
  /**
   * Series, sample and time of the last accepted selection event, compared in itemStateChanged()
   * to detect a double click; -1 stands for no earlier selection.
   */
  private int lastSelectedSample;
  private int lastSelectedSeries;
  private long lastSelectedTime;
  /**
   * Time of the last mouse click on a chart, used by mouseClicked() for its own 350 ms
   * double-click test.
   */
  private long lastClickTime;
  /**
   * Set by the parameter doubleBufferingOff=true; charts are then added straight to the applet
   * rather than each into its own NonFlickerPanel, and chart switches toggle the charts instead of
   * their panels.
   */
  private boolean doubleBufferingOff;
  /**
   * Becomes true once a valid "sampleCount" is read and stops collectParameters() from deriving
   * the count from values; only reset() clears it.
   */
  private boolean sampleCountSet;
  /**
   * Set after itemStateChanged() hands a URL to the browser.
   */
  private boolean URLOpened;

  // data loader class - loads data/settings into the chart classes
  public ChartParameters dataLoader;

  // background panels (per chart) to avoid flickering
  private NonFlickerPanel barPanel;
  private NonFlickerPanel linePanel;
  private NonFlickerPanel piePanel;

  // all known chart parameters to collect
  private static final String[] chartParameterNames = {
      "seriescount", "samplevalues", "charttitle",
      "samplecolors", "legendcolors", "valuelabelson", "valuelabelangle",
      "valuelabelprefix", "valuelabelpostfix", "valuelabelstyle", "valuelabelfont",
      "valuelabelcolors", "legendon", "labeldelimiter", "samplelabels",
      "samplelabelcolors", "samplelabelson", "samplelabelstyle", "samplelabelfont",
      "serieslabels", "serieslabelson", "serieslabelstyle", "serieslabelcolors",
      "seriesLabelFont", "legendposition", "legendcolumns", "legendreverseon",
      "automaticrefreshtime", "background", "foreground", "gridimage",
      "chartbackground", "chartforeground", "titlefont", "font", "legendfont",
      "3dmodeon", "3ddepth", "legendlabels", "graphinsets",
      "gridadjustmenton", "valuelineson", "maxvaluelineCount", "sampleaxisrange",
      "defaultgridlineson", "gridlines", "gridlinescolor", "defaultgridlinescolor",
      "gridlinecolors", "valuelinescolor", "rangelabelfont",
      "sampleaxislabel", "sampleaxislabelfont", "rangeaxislabelfont",
      "visiblesamples", "sampleaxislabelangle", "barlabelangle", "samplelabelangle",
      "rangeadjusterposition", "sampledecimalcount", "printasbitmap",
      "floatinglabelfont", "floatingonlegendoff", "urltarget",
      "label", "samplescrolleron", "zoomOn", "samplelabelselectioncolor",
      "targetlabelsposition", "singleclickurlon", "thousandsdelimeter",
      "thousandsdelimiter", "locale", "data", "datainterval", "displayversion"
  };

  // list of known parameters with specific types of charts
  private static final String[] barParameterNames = {
      "barLabels", "barLabelsOn", "barLabelStyle", "barLabelFont",
      "barLabelColors", "autoLabelSpacingOn", "multiColorOn", "multiSeriesOn",
      "barOutlineOff", "barOutlineColor", "barAlignment", "barType",
      "barWidth"
  };
  /**
   * Like barParameterNames, these names are lowercased before lookup and read only for a matching
   * chart type: this list for line, time_line and spline charts, the pie list for pie charts.
   */
  private static final String[] lineParameterNames = {
      "sampleDecimalCount", "autoLabelSpacingOn", "seriesLineOff",
      "connectedLinesOn", "lineWidth", "lineStroke", "stackedOn",
      "sampleHighlightOn", "sampleHighlightStyle", "sampleHighlightSize"
  };
  private static final String[] pieParameterNames = {
      "angle", "depth", "percentLabelsOn", "percentLabelStyle",
      "pieLabelsOn", "percentDecimalCount", "sliceSeperatorOn",
      "sliceSeperatorColor", "selectionStyle", "pieLabelFont",
      "insideLabelFont", "outsideLabelFont", "pointingLabelFont",
      "detachedDistance", "pieRotationOn"
  };
  /**
   * Read only for time_line charts, in addition to the line list.
   */
  private static final String[] timeParameterNames = {
      "timeFormatInputLocale", "timeFormatInput", "timeFormatOut",
      "lowerTime", "upperTime", "timeScale", "autoTimeLabelsOn",
      "timeLabels"
  };
  /**
   * Read only for plotter charts; the "plots" value also raises sampleCountRead to the number of
   * labels it splits into.
   */
  private static final String[] plotterParameterNames = {
      "plots", "XUpperRange", "YUpperRange", "XLowerRange", "YLowerRange",
      "XRangeDecimalCount", "YRangeDecimalCount",
      "XAxisOn", "YAxisOn", "XAxisColor", "YAxisColor", "rangeOn",
      "rangeColor", "rangeAdjusterOn_right", "rangeAdjusterOn_bottom",
      "rangeAxisLabel_right", "rangeAxisLabel_left", "rangeAxisLabel_top",
      "rangeAxisLabel_bottom",
      "rangeAxisLabelAngle_right", "rangeAxisLabelAngle_left",
      "rangeAxisLabelAngle_top", "rangeAxisLabelAngle_bottom",
      "XRangeLabels", "XRangeLabelAngle",
      "XValueLinesOn", "YValueLinesOn", "XValueLinesColor", "YValueLinesColor",
      "XMaxValueLineCount", "YMaxValueLineCount",
      "seriesOn", "plotSize", "plotStyle", "plotLabels", "autoLabelSpacingOn",
      "lineWidth", "connectedLinesOn",
      "legendOn", "legendLabels", "legendColors", "legendPosition", "legendColumns", "seriesColors",
      "XValueLabelsOn", "YValueLabelsOn", "valueLabelStyle",
      "seriesLabels", "seriesLabelsOn", "sereisLabelStyle", "seriesLabelColors",
      "XValueLabelPrefix", "XValueLabelPostfix", "YValueLabelPrefix", "YValueLabelPostfix",
      "XValueDecimalCount", "YValueDecimalCount",
      "floatingOnLegendOff", "chartTitle", "titleFont", "gridImage", "plotImage",
      "graphInsets", "gridAdjustmenton",
      "locale", "thousandsDelimiter", "rangelabelfont",
      "plotlabelangle", "plotlabelson", "plotlabelstyle",
      "plotsortingon"
  };

  // parameter prefixes handled by the applet itself in applySettings()
  private static final String[] dispatchPrefixes = { "automaticrefreshtime", "urltarget", "url", "singleclickurlon",
                                                     "legendimage_", "plotimage", "gridimage",
                                                     "samplehighlightimage", "data", "datainterval" };

  // prefixes for cumulative series parameters - 'prefix_0', 'prefix_1' etc ...
  private static final String[] seriesParameterPrefixes = { "samplevalues_", "valuelabelprefix_", "valuelabelpostfix_",
                                                            "seriesrange_",
                                                            "valuelabelson_", "sampledecimalcount_" };

  // range parameters with optional series appendices - 'prefix', 'prefix_1', 'prefix_2' etc ...
  private static final String[] rangeParameterNames = { "rangeon", "rangecolor", "rangeposition",
                                                        "rangedecimalcount",
                                                        "rangelabelsoff", "rangelabelprefix", "rangelabelpostfix",
                                                        "rangeaxislabel", "rangeaxislabelangle",
                                                        "rangeadjusted", "rangestep",
                                                        "range", "lowerrange", "currentrange", "currentlowerrange",
                                                        "rangeadjusteron" };


  /**
   * Builds a bar chart applet; the "chart" parameter can switch it in init().
   */
  public ChartApplet() {
    this("bar");
  }

  /**
   * Creates all three built-in charts with this applet as their item, mouse and mouse-motion
   * listener, and selects the one for chartType. For time_line, spline and plotter it first tries
   * the extension data loader, falling back to a plain ChartParameters when that cannot be
   * created, and keeps the bar chart as the chart passed to attachChart().
   */
  public ChartApplet(String chartType) {
    this.chartType = chartType;

    // create range adjust list
    rangeStep = new double[Chart.RANGES];

    // bullet proofing for default url target
    urlList = new Hashtable();
    urlTargetList = new Hashtable();
    // The plain "urltarget" entry is the last fallback target when a selection opens a URL.
    urlTargetList.put("urltarget", "_self");

    // overlay charts
    overlayCharts = new Hashtable();

    // times plots for time_line
    timePlots = new Hashtable();

    // 60 * 60 * 1000 ms.
    automaticRefreshTime = 3600000; // once an hour

    // -1 stands for no earlier selection.
    lastSelectedSample = -1;
    lastSelectedSeries = -1;

    // create all charts, BarChart is the default chart
    barChart = new BarChart();
    lineChart = new LineChart();
    pieChart = new PieChart();

    // set listeners for all charts
    barChart.addItemListener(this);
    lineChart.addItemListener(this);
    pieChart.addItemListener(this);

    barChart.addMouseListener(this);
    lineChart.addMouseListener(this);
    pieChart.addMouseListener(this);

    barChart.addMouseMotionListener(this);
    lineChart.addMouseMotionListener(this);
    pieChart.addMouseMotionListener(this);

    // default chart BarChart
    theChart = barChart;

    if (this.chartType.equals("line")) {
      theChart = lineChart;
    }
    else if (this.chartType.equals("pie")) {
      theChart = pieChart;
    }
    else if (this.chartType.equals("time_line") || this.chartType.equals("spline") || this.chartType.equals("plotter")) {
      // Extension chart types need the extension data loader; if it cannot be created, dataLoader
      // stays null and the plain loader below is used.
      dataLoader = createDataLoaderExt();
    }

    chart = theChart;

    // sync series, samples and colors with line and pie
    ChartData chartData = barChart.getChartData();
    // Sharing one ChartData lets a later switch between bar, line and pie show the same series,
    // samples and colors.
    if (chartData != null) {
      lineChart.setChartData(chartData);
      pieChart.setChartData(chartData);
    }

    if (dataLoader == null) {
      dataLoader = new ChartParameters();
    }
    dataLoader.setChartType(this.chartType);
    dataLoader.barChart = barChart;
    dataLoader.lineChart = lineChart;
    dataLoader.pieChart = pieChart;

    // The loader decides which chart is shown; its return value replaces theChart.
    theChart = (Chart) dataLoader.attachChart(theChart);

    chart = theChart;

    // No layout manager: doLayout() sizes the shown chart, and its panel, to the whole applet.
    setLayout(null);
  }

  /**
   * reset applet and chart states
   */
  public void reset() {
    // Clears per-page state before settings are applied again, from init() and from reloads with
    // the reset flag; the default URL target is put back right after clearing.
    urlList.clear();
    urlTargetList.clear();
    urlTargetList.put("urltarget", "_self");

    // used by time_line chart
    timePlots.clear();

    lastSelectedSample = -1;
    lastSelectedSeries = -1;

    // no overlay charts
    overlayCharts.clear();

    sampleCountSet = false;

    // range step adjusted values
    for (int i = 0; i < Chart.RANGES; i++) {
      rangeStep[i] = -1.0;
    }

    // label delimeter
    labelDelimiter = ",";

    // single click URL (default double click)
    singleClickURLOn = false;

    // reset all charts
    barChart.resetChart();
    lineChart.resetChart();
    pieChart.resetChart();

    // reset data loader
    dataLoader.resetState();

  }

  /**
   * Creates a chart of a class named by a parameter, using its no-argument constructor and
   * checking it against the base class for chartType. On any failure it reports the problem and
   * returns the current built-in chart of that type, or the bar chart for unknown types.
   */
  protected Chart createChart(String chartType, String chartClass) {

    // With no class name, bar, line and pie requests get their built-in chart straight away.
    if (chartClass == null || chartClass.equals("")) {
      System.out.println("invalid chartClass parameter");
      if (chartType.equals("bar")) {
        return barChart;
      }
      else if (chartType.equals("line")) {
        return lineChart;
      }
      else if (chartType.equals("pie")) {
        return pieChart;
      }
    }

    try {
      Class cls = Class.forName(chartClass);

      if (chartType.equals("bar")) {
        // A class that does not extend BarChart fails this cast and lands in the
        // ClassCastException handler.
        return (BarChart) cls.newInstance();
      }
      else if (chartType.equals("line")) {
        return (LineChart) cls.newInstance();
      }
      else if (chartType.equals("pie")) {
        return (PieChart) cls.newInstance();
      }

    }
    catch (ClassNotFoundException ex) {
      System.out.println("Class not found: " + chartClass);
    }
    catch (InstantiationException ex) {
      System.out.println("Could not create an instance of the class: " + chartClass);
    }
    catch (IllegalAccessException ex) {
      System.out.println("Illegal access, could not create an instance of class: " + chartClass);
    }
    catch (ClassCastException ex) {
      String baseChartClass = "com.bridalix.chart.BarChart";
      if (chartType.equals("line"))
        baseChartClass = "com.bridalix.chart.LineChart";
      else if (chartType.equals("pie"))
        baseChartClass = "com.bridalix.chart.PieChart";
      System.out.println("The class " + chartClass + ", does not extend from " + baseChartClass + " and therefore could not be used as a " + chartType + " chart");
    }

    // failed to create specified chart
    if (chartType.equals("line"))
      return lineChart;
    else if (chartType.equals("pie"))
      return pieChart;

    return barChart;
  }

  /**
   * Returns the extension loader, or null when its class is missing, cannot be instantiated or is
   * not a ChartParameters; every Throwable is caught, so callers must handle the null result.
   */
  static ChartParameters createDataLoaderExt() {
    ChartParameters dataLoader = null;
    try {
      // try to create the extended version of the data loader class
      Class theClass = Class.forName("com.bridalix.chart.ext.ChartDataLoaderExt");
      if (theClass != null) {
        Object instance = theClass.newInstance();
        if (instance instanceof ChartParameters) {
          dataLoader = (ChartParameters) instance;
        }
        else {
          System.out.println("Could not create class com.bridalix.chart.ext.ChartDataLoaderExt");
        }
      }
    }
    catch (ClassNotFoundException ex) {
      System.out.println("com.bridalix.chart.ext.ChartDataLoaderExt class not found.");
    }
    catch (InstantiationException ex) {
      System.out.println("Could not instantiate com.bridalix.chart.ext.ChartDataLoaderExt.");
      System.out.println(ex.getMessage());
    }
    catch (IllegalAccessException ex) {
      System.out.println("Could not instantiate com.bridalix.chart.ext.ChartDataLoaderExt.");
      System.out.println(ex.getMessage());
    }
    catch (Throwable ex) {
      System.out.println("Could not create com.bridalix.chart.ext.ChartDataLoaderExt, we keep running anyway");
      System.out.println(ex.getMessage());
    }

    return dataLoader;
  }

  /**
   * Runs after construction: picks chart classes, re-wires listeners and the data loader, adds the
   * charts, applies the "chart" parameter, resets state, loads the data URL and overlays, and
   * finally applies all collected parameters. Auto repaint of the shown chart is turned off during
   * setup and back on at the end.
   */
  public void init() {
    String chartName = getParameter("chart");

    // default chart, using the 'chart=' parameter
    if (chartName == null) {
      chartName = chartType;
    }

    // Snapshot of the original charts, used below to tell which ones a chartClass parameter
    // replaced.
    Chart[] builtIn = { barChart, lineChart, pieChart };

    // chart class for the selected chart, using the 'chartClass=' parameter
    String chartClass = getParameter("chartClass");
    // "chartClass" applies to the chart named by "chart"; the per-type parameters read next are
    // applied after it and win when both name the same chart.
    if (chartClass != null) {
      if (chartName.equals("bar")) {
        barChart = (BarChart) createChart("bar", chartClass);
      }
      else if (chartName.equals("line")) {
        lineChart = (LineChart) createChart("line", chartClass);
      }
      else if (chartName.equals("pie")) {
        pieChart = (PieChart) createChart("pie", chartClass);
      }
    }

    // bar chart class, using the 'chartClass_bar=' parameter
    String barChartClass = getParameter("chartClass_bar");
    if (barChartClass != null) {
      barChart = (BarChart) createChart("bar", barChartClass);
    }

    // line chart class, using the 'chartClass_line=' parameter
    String lineChartClass = getParameter("chartClass_line");
    if (lineChartClass != null) {
      lineChart = (LineChart) createChart("line", lineChartClass);
    }

    // pie chart class, using the 'chartClass_pie=' parameter
    String pieChartClass = getParameter("chartClass_pie");
    if (pieChartClass != null) {
      pieChart = (PieChart) createChart("pie", pieChartClass);
    }

    // a replacement chart gets this applet's listeners, and the data loader its charts
    Chart[] replaced = { barChart, lineChart, pieChart };
    // Only replacement charts need listeners here; the built-in ones were registered in the
    // constructor.
    for (int i = 0; i < replaced.length; i++) {
      if (replaced[i] != builtIn[i]) {
        replaced[i].addItemListener(this);
        replaced[i].addMouseListener(this);
        replaced[i].addMouseMotionListener(this);
      }
    }
    dataLoader.barChart = barChart;
    dataLoader.lineChart = lineChart;
    dataLoader.pieChart = pieChart;

    // Turned back on as the last step of init().
    theChart.setAutoRepaint(false);
    // Chosen from chartType, the constructor argument; the "chart" parameter is applied later
    // through setParameter().
    theChart = barChart;

    if (chartType.equals("line")) {
      theChart = lineChart;
    }
    else if (chartType.equals("pie")) {
      theChart = pieChart;
    }

    chart = theChart;
    dataLoader.attachChart(theChart);

    // sync series, samples and colors with line and pie
    ChartData chartData = barChart.getChartData();
    // Replacement charts bring their own ChartData, so sharing is set up again.
    if (chartData != null) {
      lineChart.setChartData(chartData);
      pieChart.setChartData(chartData);
    }

    String doubleBufferingOffStr = getParameter("doubleBufferingOff");
    // Only the exact value "true" turns double buffering off.
    if (doubleBufferingOffStr != null && doubleBufferingOffStr.equals("true")) {
      doubleBufferingOff = true;
    }

    // add all charts to applet but apply only one
    if (doubleBufferingOff) {
      add(barChart);
      add(lineChart);
      add(pieChart);

      barChart.setVisible(false);
      lineChart.setVisible(false);
      pieChart.setVisible(false);

      // make the chart currently selected visible
      theChart.setVisible(true);
    }
    else {
      // add all charts to applet but apply only one
      barPanel = new NonFlickerPanel(null);
      // Each chart sits in its own NonFlickerPanel; switching charts toggles panel visibility, and
      // destroy() disposes the panels' offscreen images.
      linePanel = new NonFlickerPanel(null);
      piePanel = new NonFlickerPanel(null);

      barPanel.add(barChart);
      linePanel.add(lineChart);
      piePanel.add(pieChart);

      add(barPanel);
      add(linePanel);
      add(piePanel);

      // The panels, not the charts, are hidden.
      barChart.getParent().setVisible(false);
      lineChart.getParent().setVisible(false);
      pieChart.getParent().setVisible(false);

      // make the chart currently selected visible
      theChart.getParent().setVisible(true);
    }

    String chartValue = getParameter("chart");

    // Without a "chart" parameter chartType is cleared, so setParameter() below cannot take its
    // same-type early return and sets chartType again. For example, a "line" applet with no
    // "chart" parameter goes through the line branch, finds lineChart already shown and only
    // restores chartType to "line".
    if (chartValue == null) {
      chartValue = chartType;
      chartType = null;
    }

    setParameter("chart", chartValue);

    // reset all global states
    reset();

    // attributes as a result of the chart data location (url) applied after this applet's regular chart set
    urlParameters = new Hashtable();

    // Settings from the data URL go into urlParameters, where getParameter() finds them for any
    // name the applet itself does not define, so collectParameters() below sees both.
    if (getParameter("data") != null) {
      // URL adress for an external chart setup
      loadSettingsFrom(getParameter("data"), urlParameters);
    }

    // iterate through all overlays to load setup parameters
    loadOverlays();

    Hashtable parameters = new Hashtable();

    // collect the applet parameters
    String dataParam = (String) urlParameters.get("data");
    collectParameters(parameters);
    // A "data" line inside the loaded settings replaces the applet's own "data" value, so
    // applySettings() stores it as dataURL for the reload thread.
    if (dataParam != null) {
      parameters.put("data", dataParam);
    }

    // The loader applies every collected value first; applySettings() then handles the names this
    // applet keeps for itself.
    dataLoader.applyParameters(parameters);
    applySettings(parameters);

    theChart.setAutoRepaint(true);
  }


  /**
   * load overlay settings
   */
  public void loadOverlays() {
    // Overlays are named "overlay", "overlay0", then "overlay1", "overlay2" and so on up to the
    // first missing index. For each, setParameter() creates or reuses a ChartApplet whose
    // parameter names carry the overlay name plus "_" and are answered by this applet. That
    // overlay collects its own parameters, the loader's matching overlay applies them, and the
    // overlay applet applies its own dispatched settings.
    if (getParameter("overlay") != null) {
      // let setParameter() reuse or create an overlay
      setParameter("overlay", getParameter("overlay"));

      // extract and apply settings from the overlay applet
      ChartApplet overlayApplet = (ChartApplet) overlayCharts.get("overlay");
      if (overlayApplet != null) {
        Hashtable overlayParams = new Hashtable();
        overlayApplet.collectParameters(overlayParams);

        // Relies on setParameter() above having made the loader create the overlay of the same
        // name.
        dataLoader.getOverlay("overlay").applyParameters(overlayParams);
        overlayApplet.applySettings(overlayParams);
      }
    }

    if (getParameter("overlay0") != null) {
      // let setParameter() reuse or create an overlay
      setParameter("overlay0", getParameter("overlay0"));

      // extract and apply settings from the overlay applet
      ChartApplet overlayApplet = (ChartApplet) overlayCharts.get("overlay0");
      if (overlayApplet != null) {
        Hashtable overlayParams = new Hashtable();
        overlayApplet.collectParameters(overlayParams);

        dataLoader.getOverlay("overlay0").applyParameters(overlayParams);
        overlayApplet.applySettings(overlayParams);
      }

    }

    int overlayIndex = 1;

    // Example: with overlay1 and overlay3 but no overlay2, only overlay1 is loaded here.
    while (getParameter("overlay" + overlayIndex) != null) {
      // let setParameter() reuse or create an overlay
      setParameter("overlay" + overlayIndex, getParameter("overlay" + overlayIndex));

      // extract and apply settings from the overlay applet
      ChartApplet overlayApplet = (ChartApplet) overlayCharts.get("overlay" + overlayIndex);
      if (overlayApplet != null) {
        Hashtable overlayParams = new Hashtable();
        overlayApplet.collectParameters(overlayParams);

        dataLoader.getOverlay("overlay" + overlayIndex).applyParameters(overlayParams);
        overlayApplet.applySettings(overlayParams);
      }

      overlayIndex++;
    }
  }

  /**
   * collect applet parameters into a Hashtable
   */
  public void collectParameters(Hashtable parameters) {
    // Fills the table, with lowercased names for most keys, reading each value through
    // getParameter(), so prefixes, the parent applet and data-URL settings all apply. Counts are
    // settled first, because the later per-series and per-sample loops use them as bounds. A null
    // table makes it do nothing.
    if (parameters == null) {
      return;
    }

    // optional sampleCount parameter
    sampleCountRead = 0;
    // A valid "sampleCount" fixes the count; an invalid one is reported and the count is derived
    // from the values instead.
    if (getParameter("sampleCount") != null) {
      String smplCount = getParameter("sampleCount");

      try {
        sampleCountRead = Integer.parseInt(smplCount);
        sampleCountSet = true;
        parameters.put("samplecount", smplCount);
      }
      catch (NumberFormatException e) {
        System.out.println("Invalid sampleCount: " + smplCount);
      }
    }

    for (int i = 0; i < chartParameterNames.length; i++) {
      String pName = chartParameterNames[i].toLowerCase();
      String pValue = getParameter(pName);

      // A value counts when it has non-blank text or is exactly one tab character, which trimming
      // would otherwise reject.
      if ((pValue != null && pValue.trim().length() > 0) || ((pValue != null && pValue.equals("\t")))) {
        parameters.put(pName, pValue);

        // derive the sample count from the sample values when not set explicitly
        try {
          // Example: without sampleCount, samplevalues with five numbers raises sampleCountRead to
          // 5 unless a larger count was already found.
          if (!sampleCountSet && pName.equalsIgnoreCase("sampleValues")) {
            Double[] dblVals = parseDoubles(pValue);
            sampleCountRead = Math.max(((dblVals != null) ? dblVals.length : 0), sampleCountRead);
          }
        }
        catch (NumberFormatException ex) {
        }
      }
    }

    // optional seriesCount parameter, default is 1 series
    seriesCountRead = 1;
    // The key is lowercase because names from chartParameterNames are lowercased above; an
    // unparsable value leaves one series.
    if (parameters.containsKey("seriescount")) {
      try {
        seriesCountRead = Integer.parseInt((String) parameters.get("seriescount"));
      }
      catch (NumberFormatException e) {
      }
    }

    // optional series parameters
    for (int seriesIndex = 0; seriesIndex < seriesParameterPrefixes.length; seriesIndex++) {
      // With seriesCount 2 this reads names such as samplevalues_0 and samplevalues_1 for each
      // prefix; series sample lists can raise sampleCountRead further.
      for (int i = 0; i < seriesCountRead; i++) {
        String pName = seriesParameterPrefixes[seriesIndex] + i;
        pName = pName.toLowerCase();
        String pValue = getParameter(pName);

        if (pValue != null && pValue.trim().length() > 0) {
          parameters.put(pName, pValue);

          // derive the sample count from the series values when not set explicitly
          if (!sampleCountSet && pName.startsWith("samplevalues")) {
            Double[] dblVals = parseDoubles(pValue);
            sampleCountRead = Math.max(((dblVals != null) ? dblVals.length : 0), sampleCountRead);
          }
        }
      }
    }

    // optional labeled range value lines
    int indx = 0;
    // Target value lines are read as a chain and stop at the first missing or empty index.
    String pValue = getParameter("targetvalueline_0");
    while (pValue != null && pValue.length() > 0) {
      parameters.put("targetvalueline_" + indx, pValue);

      indx++;
      pValue = getParameter("targetvalueline_" + indx);
    }

    // Legend images are probed for indexes 0 to 99, whatever the series or sample counts.
    for (int i = 0; i < 100; i++) {
      String pName = "legendimage_" + i;

      if (getParameter(pName) != null) {
        parameters.put(pName, getParameter(pName));
      }
    }

    // fetch all label urls
    indx = 0;
    // Labels form a chain ending at the first missing or empty label; a label URL is kept only
    // with its label, and a URL target only with its URL.
    String pLabel = getParameter("label_0");
    String pLabelURL = getParameter("labelURL_0");
    String pLabelURLTarget = getParameter("labelURLTarget_0");
    while (pLabel != null && pLabel.length() > 0) {
      parameters.put("label_" + indx, pLabel);

      if ((pLabelURL != null) && (pLabelURL.length() > 0)) {
        parameters.put("labelurl_" + indx, pLabelURL);

        if ((pLabelURLTarget != null) && (pLabelURLTarget.length() > 0)) {
          parameters.put("labelurltarget_" + indx, pLabelURLTarget);
        }
      }

      indx++;
      pLabel = getParameter("label_" + indx);
      pLabelURL = getParameter("labelURL_" + indx);
      pLabelURLTarget = getParameter("labelURLTarget_" + indx);
    }

    // font type: serieslabelfont_i
    for (int i = 0; i < seriesCountRead; i++) {
      String pName = "seriesLabelFont_" + i;
      if (getParameter(pName) != null) {
        parameters.put(pName, getParameter(pName));
      }
    }

    if (chartType.equals("bar") && parameters != null) {
      // additional parameters for the optional bar chart
      for (int i = 0; i < barParameterNames.length; i++) {
        String pName = barParameterNames[i].toLowerCase();
        String pValue2 = getParameter(pName);

        if (pValue2 != null && pValue2.trim().length() > 0) {
          parameters.put(pName, pValue2);
        }
      }
    }

    // got a line or spline chart?
    boolean isLineChart = chartType.equals("line") ||
        chartType.equals("time_line") ||
        chartType.equals("spline");
    // Line-type charts are line, time_line and spline.
    if (isLineChart && parameters != null) {
      // additional parameters for the optional line, time_line or spline chart
      for (int i = 0; i < lineParameterNames.length; i++) {
        String pName = lineParameterNames[i].toLowerCase();
        String pValue2 = getParameter(pName);

        if (pValue2 != null && pValue2.trim().length() > 0) {
          parameters.put(pName, pValue2);
        }
      }

      // global highlight image for a line chart
      if (getParameter("sampleHighlightImage") != null) {
        parameters.put("samplehighlightimage", getParameter("samplehighlightimage"));
      }

      // series specific highlight images for a line chart
      for (int i = 0; i < seriesCountRead; i++) {
        String pName = "sampleHighlightImage_" + i;
        if (getParameter(pName) != null) {
          parameters.put(pName.toLowerCase(), getParameter(pName));
        }
      }

      // sample specific highlight images for a line chart
      for (int i = 0; i < seriesCountRead; i++) {
        // Per-point highlight images, named sampleHighlightImage_series_sample, cost seriesCount
        // times sampleCount lookups.
        for (int j = 0; j < sampleCountRead; j++) {
          String pName = "sampleHighlightImage_" + i + "_" + j;
          if (getParameter(pName) != null) {
            parameters.put(pName.toLowerCase(), getParameter(pName));
          }
        }
      }

      if (chartType.equals("time_line") && parameters != null) {
        // additional parameters for the optional time line chart
        for (int i = 0; i < timeParameterNames.length; i++) {
          String pName = timeParameterNames[i].toLowerCase();
          String pValue2 = getParameter(pName);

          if (pValue2 != null && pValue2.trim().length() > 0) {
            parameters.put(pName, pValue2);
          }
        }

        // Each timeplots_i value is a comma-separated list of entries whose part before "|" is a
        // time key; for example "t1|5,t2|7" adds t1 and t2 to timePlots. Keys gathered here build
        // the time-based URL names below and stay in timePlots until reset().
        for (int i = 0; i < seriesCountRead; i++) {
          String pName = "timeplots_" + i;
          String pValue2 = getParameter(pName);
          if (pValue2 != null) {
            // construct a hashmap of all time plots for all series
            String[] values = splitString(pValue2, ",");
            for (int i2 = 0; i2 < values.length; i2++) {
              String[] value = splitString(values[i2], "|");

              if (!timePlots.containsKey(value[0])) {
                timePlots.put(value[0], value[0]);
              }
            }

            parameters.put(pName, pValue2);
          }
        }

        // all time plots urls
        Enumeration timePlotsEnum = timePlots.elements();
        // For each time key, reads url_<time> and urltarget_<time>.
        while (timePlotsEnum.hasMoreElements()) {
          String currTime = (String) timePlotsEnum.nextElement();

          String pName = "url_" + currTime;

          if (getParameter(pName) != null) {
            parameters.put(pName, getParameter(pName));
          }

          pName = "urltarget_" + currTime;

          if (getParameter(pName) != null) {
            parameters.put(pName, getParameter(pName));
          }
        }

        // Series-specific time URLs such as url_1_<time>, matching the keys buildKey() forms for
        // time_line charts.
        for (int i = 0; i < seriesCountRead; i++) {
          // all series=>sample=>time urls for a time line chart
          timePlotsEnum = timePlots.elements();
          while (timePlotsEnum.hasMoreElements()) {
            String currTime = (String) timePlotsEnum.nextElement();

            String pName = "url" + "_" + i + "_" + currTime;
            if (getParameter(pName) != null) {
              parameters.put(pName, getParameter(pName));
            }

            pName = "urltarget_" + i + "_" + currTime;
            if (getParameter(pName) != null) {
              parameters.put(pName, getParameter(pName));
            }
          }
        }
      }
    }


    if (chartType.equals("pie")) {
      if (parameters != null) {
        // additional parameters for the optional pie chart
        for (int i = 0; i < pieParameterNames.length; i++) {
          String pName = pieParameterNames[i].toLowerCase();
          String pValue2 = getParameter(pName);

          if (pValue2 != null && pValue2.trim().length() > 0) {
            parameters.put(pName, pValue2);
          }
        }
      }

      // global detached sample
      if (getParameter("detachedSlices") != null) {
        parameters.put("detachedslices", getParameter("detachedSlices"));
      }

      // Per-index detached slices cover index 0 only for a single series, otherwise sampleCountRead
      // indices; the label colors below are per slice (sample) whatever the series count.
      int j = (seriesCountRead == 1) ? 1 : sampleCountRead;
      // sample specific detached sample indexes
      for (int i = 0; i < j; i++) {
        String pName = "detachedslices_" + i;
        if (getParameter(pName) != null) {
          parameters.put(pName, getParameter(pName));
        }
      }

      // global inside label color
      if (getParameter("insideLabelColor") != null) {
        parameters.put("insidelabelcolor", getParameter("insidelabelcolor"));
      }

      // sample specific inside label color indexes
      for (int i = 0; i < sampleCountRead; i++) {
        String pName = "insidelabelcolor_" + i;
        if (getParameter(pName) != null) {
          parameters.put(pName, getParameter(pName));
        }
      }

      // global outside label color
      if (getParameter("outsideLabelColor") != null) {
        parameters.put("outsidelabelcolor", getParameter("outsidelabelcolor"));
      }

      // sample specific outside label color indexes
      for (int i = 0; i < sampleCountRead; i++) {
        String pName = "outsidelabelcolor_" + i;
        if (getParameter(pName) != null) {
          parameters.put(pName, getParameter(pName));
        }
      }

      // global pointing label color
      if (getParameter("pointingLabelColor") != null) {
        parameters.put("pointinglabelcolor", getParameter("pointinglabelcolor"));
      }

      // sample specific pointing label color indexes
      for (int i = 0; i < sampleCountRead; i++) {
        String pName = "pointinglabelcolor_" + i;
        if (getParameter(pName) != null) {
          parameters.put(pName, getParameter(pName));
        }
      }

    }

    // Plotter charts: plot lists raise sampleCountRead through splitLabels(), which splits on the
    // current labelDelimiter.
    if (chartType.equals("plotter")) {

      if (parameters != null) {

        // additional parameters for the optional plotter chart
        for (int i = 0; i < plotterParameterNames.length; i++) {
          String pName = plotterParameterNames[i].toLowerCase();
          String pValue2 = getParameter(pName);

          if (pValue2 != null && pValue2.trim().length() > 0) {
            parameters.put(pName, pValue2);

            if (pName.equalsIgnoreCase("plots")) {
              // update sample count (primary series)
              String[] values = splitLabels(pValue2);
              sampleCountRead = Math.max(((values != null) ? values.length : 0), sampleCountRead);
            }
          }
        }
      }

      for (int i = 0; i < seriesCountRead; i++) {

        String pName = "plots_" + i;
        String pValue2 = getParameter(pName);

        if (pValue2 != null) {
          parameters.put(pName, pValue2);

          if (pName.startsWith("plots_")) {
            // update sample count
            String[] values = splitLabels(pValue2);
            sampleCountRead = Math.max(((values != null) ? values.length : 0), sampleCountRead);
          }
        }

        pName = "plotSize_" + i;
        if (getParameter(pName) != null) {
          parameters.put(pName, getParameter(pName));
        }

        pName = "plotLabels_" + i;
        if (getParameter(pName) != null) {
          parameters.put(pName, getParameter(pName));
        }

      }

      // X/Y value lable prefix and postfix
      for (int i = 0; i < seriesCountRead; i++) {

        String pName = "XValueLabelPrefix_" + i;
        if (getParameter(pName) != null) {
          parameters.put(pName, getParameter(pName));
        }

        pName = "XValueLabelPostfix_" + i;
        if (getParameter(pName) != null) {
          parameters.put(pName, getParameter(pName));
        }

        pName = "YValueLabelPrefix_" + i;
        if (getParameter(pName) != null) {
          parameters.put(pName, getParameter(pName));
        }

        pName = "YValueLabelPostfix_" + i;
        if (getParameter(pName) != null) {
          parameters.put(pName, getParameter(pName));
        }

      }

      // X/Y value lables on/off
      for (int i = 0; i < seriesCountRead; i++) {

        String pName = "XValueLabelsOn_" + i;
        if (getParameter(pName) != null) {
          parameters.put(pName, getParameter(pName));
        }

        pName = "YValueLabelsOn_" + i;
        if (getParameter(pName) != null) {
          parameters.put(pName, getParameter(pName));
        }

      }

      // X/Y decimal count
      for (int i = 0; i < seriesCountRead; i++) {

        String pName = "XValueDecimalCount_" + i;
        if (getParameter(pName) != null) {
          parameters.put(pName, getParameter(pName));
        }

        pName = "YValueDecimalCount_" + i;
        if (getParameter(pName) != null) {
          parameters.put(pName, getParameter(pName));
        }

      }

      for (int i = 0; i < 100; i++) {

        String pName = "legendimage_" + i;
        String pValue2 = getParameter(pName);

        if (pValue2 != null) {
          parameters.put(pName, pValue2);
        }

      }

      // plot image
      for (int i = 0; i < seriesCountRead; i++) {

        String pName = "plotimage_" + i;
        String pValue2 = getParameter(pName);

        if (pValue2 != null) {
          parameters.put(pName, pValue2);
        }

      }

    }

    // The bare "url" and "urltarget" are the last fallbacks of findUrl() and of the target search
    // in itemStateChanged().
    if (getParameter("url") != null) {
      parameters.put("url", getParameter("url"));
    }

    if (getParameter("urltarget") != null) {
      parameters.put("urltarget", getParameter("urltarget"));
    }

    // An index in url_i stands for a series when there are several series and for a sample
    // otherwise, so both ranges are covered; findUrl() forms the same names.
    int urlIndexCount = Math.max(seriesCountRead, sampleCountRead);
    for (int i = 0; i < urlIndexCount; i++) {

      if (getParameter("url_" + i) != null) {
        parameters.put("url_" + i, getParameter("url_" + i));
      }

      if (getParameter("urltarget_" + i) != null) {
        parameters.put("urltarget_" + i, getParameter("urltarget_" + i));
      }

    }

    // Point URLs url_series_sample and their targets; time_line charts use the time-based names
    // read earlier instead.
    for (int i = 0; i < seriesCountRead; i++) {
      for (int j = 0; j < sampleCountRead; j++) {
        String pName = "url_" + i + "_" + j;
        String pValue2 = getParameter(pName);

        if (pValue2 != null) {
          parameters.put(pName, pValue2);
        }

        pName = "urltarget_" + i + "_" + j;
        pValue2 = getParameter(pName);

        if (pValue2 != null) {
          parameters.put(pName, pValue2);
        }

      }
    }

    // url_default and its target are used by mouseClicked() and mouseMoved() for the graph area as
    // a whole.
    if (getParameter("url_default") != null) {
      parameters.put("url_default", getParameter("url_default"));
    }

    if (getParameter("urltarget_default") != null) {
      parameters.put("urltarget_default", getParameter("urltarget_default"));
    }

    // range adjusted series
    for (int i = 0; i < rangeParameterNames.length; i++) {
      // j runs to Chart.RANGES inclusive: j = 0 reads the bare name such as "rangecolor", and j =
      // 1 upward reads "rangecolor_1" and so on.
      for (int j = 0; j <= Chart.RANGES; j++) {
        String pName = rangeParameterNames[i];
        if (j > 0) {
          pName = pName + "_" + j;
        }

        if (getParameter(pName) != null) {
          parameters.put(pName, getParameter(pName));
        }
      }
    }
  }

  /**
   * Reads name=value lines from a URL into the table, trimming both sides and lowercasing the
   * name; later lines with the same name overwrite earlier ones. Empty or null input does nothing,
   * and on a read error the lines read so far stay in the table.
   */
  public void loadSettingsFrom(String url, Hashtable parameters) {

    if (url == null || url.trim().length() == 0) {
      return;
    }

    if (parameters == null) {
      return;
    }

    // Relative addresses resolve against the document base through toUrl().
    URL dataURL = toUrl(url);

    if (dataURL != null) {
      InputStream is = null;
      try {
        URLConnection connection = dataURL.openConnection();

        // Extract encoding from header
        String enc = connection.getContentType();
        int index;
        if (enc != null) {
          // The charset is the rest of the Content-Type header after "charset="; for "text/plain;
          // charset=UTF-8" that gives "UTF-8", and without it the platform default is used.
          if ((index = enc.indexOf("charset=")) >= 0) {
            enc = enc.substring(index + 8);
          }
          else {
            enc = null;
          }
        }

        is = connection.getInputStream();

        BufferedReader bufReader = null;
        if (enc != null) {
          bufReader = new BufferedReader(new InputStreamReader(is, enc));
        }
        else {
          bufReader = new BufferedReader(new InputStreamReader(is));
        }

        String line = null;
        while ((line = bufReader.readLine()) != null) {
          int endPos = line.indexOf("=");
          // endPos > 0 skips lines with no "=" and lines starting with "=".
          if (endPos > 0) {
            String attrName = line.substring(0, endPos).trim().toLowerCase(); // toLowerCase for alignment with html applet parameters
            String attrValue = line.substring(endPos + 1).trim();

            parameters.put(attrName, attrValue);
          }
        }

        bufReader.close();
        is.close();
      }
      catch (FileNotFoundException ex) {
        System.out.println("Could not find resource: " + dataURL.toExternalForm());
      }
      catch (IOException ex) {
        System.out.println("Error reading from the URL resource: " + dataURL.toExternalForm());
      }
      catch (SecurityException ex) {
        System.out.println("Security exception reading from the URL resource: " + dataURL.toExternalForm());
        ex.printStackTrace();
      }
      finally {
        // closed on a read error or an unknown charset too
        try {
          // The stream is closed here too, so it is released even when reading fails part way.
          if (is != null) {
            is.close();
          }
        }
        catch (IOException ex) {
          // nothing more to release
        }
      }
    }
  }

  /**
   * apply all parameters read and fetched by the data loader
   */
  public void applySettings(Hashtable parameters) {
    // Only names starting with one of the dispatch prefixes reach setParameter(); each caller here
    // runs the loader's applyParameters() on the same table first. Hashtable key order is not
    // fixed, so these calls can come in any order.
    Enumeration pNameEnum = parameters.keys();
    while (pNameEnum.hasMoreElements()) {
      String pName = (String) pNameEnum.nextElement();
      String pValue = (String) parameters.get(pName);

      // dispatch some important parameter values
      for (int i = 0; i < dispatchPrefixes.length; i++) {
        // The prefix "data" also matches "datainterval", and "url" matches "urltarget";
        // setParameter() sorts them out by its own checks.
        if (pName.startsWith(dispatchPrefixes[i])) {
          setParameter(pName, pValue);
          break;
        }
      }
    }
  }

  /**
   * Parses and adds a single parameter.
   */
  public void setParameter(String pName, String pValue) {
    // Routes one setting by name: the chart type switch first, then size, refresh time, URL
    // targets and URLs, images, overlays, highlight images and data reloading, with every other
    // name passed to the data loader. Names are lowercased before matching, and the order of the
    // checks matters where one prefix contains another.
    if (pName == null) {
      return;
    }

    // The label angle cache size is read again on each call.
    if (getParameter("labelAngleCacheSize") != null) {
      String cacheSize = getParameter("labelAngleCacheSize");
      if (cacheSize != null && cacheSize.trim().length() > 0) {
        try {
          Chart.setLabelAngleCacheSize(Integer.parseInt(cacheSize));
        }
        catch (NumberFormatException ex) {
          System.out.println("Invalid labelAngleCacheSize: " + cacheSize);
        }
      }
    }

    // got a chart type?
    pName = pName.toLowerCase();
    if (pName.equals("chart")) {
      // A null, blank or unchanged chart type leaves everything as it is.
      if (pValue == null || pValue.equals(chartType) || pValue.trim().length() <= 0) {
        return;
      }

      String chartName = pValue.trim().toLowerCase();

      Chart selectedChart = null;

      if (chartName.equals("line") || chartName.equals("time_line") || chartName.equals("spline")) {
        // time_line and spline need the extension loader, which supplies the chart that replaces
        // lineChart.
        if ((chartName.equals("time_line") || chartName.equals("spline")) && (selectedChart != lineChart)) {
          ChartParameters extLoader = createDataLoaderExt();
          // without the extension data loader the chart shown stays
          if (extLoader == null) {
            // Returning here leaves chartType and the shown chart unchanged.
            return;
          }
          dataLoader = extLoader;
          dataLoader.setChartType(chartName);

          if (!doubleBufferingOff) {
            theChart.getParent().setVisible(false);
          }
          // replace line chart applying time_line extension chart
          theChart = chart = (Chart) dataLoader.attachChart(theChart);
          lineChart = (LineChart) theChart;

          // set listener for time and line charts
          lineChart.addItemListener(this);
          lineChart.addMouseListener(this);
          lineChart.addMouseMotionListener(this);

          if (doubleBufferingOff) {
            // the charts shown before are hidden, not removed, so a later switch can show them again
            for (int i = 0; i < getComponentCount(); i++) {
              getComponent(i).setVisible(false);
            }
            add(theChart);
            theChart.setVisible(true);
          }
          else {
            // show time or spline chart
            linePanel.removeAll();
            linePanel.add(theChart);
            linePanel.setVisible(true);
          }

        }

        chartType = chartName;
        // For time_line and spline, selectedChart now equals theChart, so the visibility switch
        // below is skipped.
        selectedChart = lineChart;
      }
      else if (chartName.equals("bar")) {
        chartType = "bar";
        selectedChart = barChart;
      }
      else if (chartName.equals("pie")) {
        chartType = "pie";
        selectedChart = pieChart;
      }
      // plotter chart class exception
      else if (chartName.equals("plotter")) {
        // Plotter charts replace every component of the applet with one plotter component sized to
        // the applet; selectedChart stays null, so the switch below is skipped and doLayout()
        // sizes the plotter from then on.
        Class theClass = null;
        ChartParameters extLoader = createDataLoaderExt();
        // without the extension data loader the chart shown stays
        if (extLoader == null) {
          return;
        }
        dataLoader = extLoader;

        try {
          theClass = Class.forName("com.bridalix.chart.ext.PlotterChart");

          if (theClass != null) {
            Object instance = theClass.newInstance();

            if (instance instanceof Component) {
              plotterChart = (Component) instance;
            }
            else {
              System.out.println("Could not create class com.bridalix.chart.ext.PlotterChart");
            }
          }
        }
        catch (ClassNotFoundException ex) {
          System.out.println("com.bridalix.chart.ext.PlotterChart class not found.");
        }
        catch (InstantiationException ex) {
          System.out.println("Could not instantiate com.bridalix.chart.ext.PlotterChart.");
          System.out.println(ex.getMessage());
        }
        catch (IllegalAccessException ex) {
          System.out.println("Could not instantiate com.bridalix.chart.ext.PlotterChart.");
          System.out.println(ex.getMessage());
        }
        catch (Throwable ex) {
          System.out.println("Could not create com.bridalix.chart.ext.PlotterChart, we keep running anyway");
          System.out.println(ex.getMessage());
        }

        chartType = "plotter";

        dataLoader.setChartType(chartType);
        dataLoader.attachChart(plotterChart);

        // Takes the bar, line and pie charts, or their panels, off the applet.
        removeAll();

        if (doubleBufferingOff) {
          add(plotterChart);
          plotterChart.setSize(getSize().width, getSize().height);
        }
        else {
          NonFlickerPanel plotterPanel = new NonFlickerPanel(null);
          plotterPanel.add(plotterChart);
          add(plotterPanel);
          plotterPanel.setSize(getSize().width, getSize().height);
          plotterChart.setSize(getSize().width, getSize().height);
        }

        dataLoader.setApplet(this);
      }
      else {
        System.out.println("invalid " + pName + " " + chartName);
        return;
      }

      if (selectedChart != null) {
        // only refresh if different from current selected
        if (selectedChart != theChart) {
          // The parent type tells which layout init() chose: panels toggle when double buffering
          // is on, charts toggle when it is off.
          if (selectedChart.getParent() instanceof NonFlickerPanel) {
            // switch the visible panel
            selectedChart.getParent().setVisible(true);
            theChart.getParent().setVisible(false);
          }
          else {
            // switch the visible chart
            selectedChart.setVisible(true);
            theChart.setVisible(false);
          }

          chartType = chartName;
          theChart = selectedChart;
          chart = theChart;

          dataLoader.setChartType(chartType);
          dataLoader.attachChart(theChart);

          // Sizes the new chart, and its panel, to the applet.
          doLayout();
        }
      }

      return;
    }

    if (theChart == null) {
      // All further names act on the shown chart or on lists tied to it.
      throw new IllegalStateException("theChart has not been set");
    }

    if (pName.equals("width")) {
      if (pValue != null && pValue.trim().length() > 0) {
        try {
          int iValue = Integer.parseInt(pValue.trim());
          // width resizes the applet and the chart while keeping the chart's height; height below
          // does the reverse.
          setSize(iValue, theChart.getSize().height);
          theChart.setSize(iValue, theChart.getSize().height);
        }
        catch (NumberFormatException e) {
          System.out.println("Invalid width: " + pValue);
        }
      }
      return;
    }

    if (pName.equals("height")) {
      if (pValue != null && pValue.trim().length() > 0) {
        try {
          int iValue = Integer.parseInt(pValue.trim());
          setSize(theChart.getSize().width, iValue);
          theChart.setSize(theChart.getSize().width, iValue);
        }
        catch (NumberFormatException e) {
          System.out.println("Invalid height: " + pValue);
        }
      }
      return;
    }

    if (pName.equals("automaticrefreshtime")) {
      try {
        if (pValue != null && pValue.trim().length() > 0) {
          // Example: "50" becomes 100 ms, and blank or invalid values give one hour. The refresh
          // thread reads this field before each sleep, so a change applies from its next cycle.
          automaticRefreshTime = Math.max(100, Integer.parseInt(pValue)); // limit to 1/10 of a sec
        }
        else {
          automaticRefreshTime = 3600000; // once an hour
        }
      }
      catch (NumberFormatException e) {
        System.out.println("Invalid automaticRefreshTime: " + pValue);
        automaticRefreshTime = 3600000; // once an hour
      }
      return;
    }

    // Must come before the "url" test, which would also match these names. An empty value removes
    // a specific target but resets the plain "urltarget" to "_self".
    if (pName.startsWith("urltarget")) {
      if (pValue != null && pValue.trim().length() > 0) {
        urlTargetList.put(pName, pValue);
      }
      else if (pName.equals("urltarget")) {
        // default url target always set to something
        urlTargetList.put(pName, "_self");
      }
      else {
        urlTargetList.remove(pName);
      }
      return;
    }

    // toUrl() makes no URL object from "javascript:" text, and mouseClicked() reads url_default as
    // a String, so both stay text. Other values become URL objects, and a value toUrl() cannot
    // resolve is not stored.
    if (pName.startsWith("url")) {
      // stored for later
      if (pValue != null && pValue.trim().length() > 0) {
        // javascript expressions and the default url are kept as text
        if (pValue.trim().toLowerCase().startsWith("javascript:") ||
            pName.trim().toLowerCase().equals("url_default")) {
          urlList.put(pName, pValue);
        }
        else {
          URL url = toUrl(pValue);
          if (url != null) {
            urlList.put(pName, url);
          }
        }
      }
      else {
        urlList.remove(pName);
      }
      return;
    }

    if (pName.equals("singleclickurlon")) {
      // Only "true", in any case, turns single-click mode on.
      singleClickURLOn = (pValue != null) && (pValue.trim().equalsIgnoreCase("true"));
      return;
    }

    // resolve chart image from the name
    if (pName.startsWith("legendimage_") || pName.startsWith("plotimage")) {
      try {
        if (pValue != null && pValue.trim().length() > 0) {
          Image image = null;
          try {
            // Image names resolve against getDocumentBase(), the parent's for overlays; without an
            // applet stub the image is null and the loader gets null.
            image = getImage(getDocumentBase(), pValue);
          }
          catch (NullPointerException e) {
            // not an applet
            image = null;
          }

          dataLoader.applyImage(pName, image);
        }
      }
      catch (SecurityException e) {
        System.out.println("Security exception, could not load image: " + pValue);
      }
      return;
    }

    if (pName.equals("gridimage")) {
      try {
        if (pValue != null && pValue.trim().length() > 0) {
          Image image = null;
          try {
            image = getImage(getDocumentBase(), pValue);
          }
          catch (NullPointerException e) {
            // not an applet
            image = null;
          }

          dataLoader.applyImage("gridimage", image);
        }
      }
      catch (SecurityException e) {
        System.out.println("Security exception, could not load image: " + pValue);
      }
      return;
    }

    // create a new sub chart with the same data (time, spline or bar)
    if (pName.startsWith("overlay")) {
      // Names with "_" are settings of an overlay and go to the loader; an overlay that already
      // exists is also just passed on, so it is not created twice.
      if (pName.indexOf("_") != -1) {
        // target the overlay chart with the right data
        dataLoader.applyParameter(pName, pValue);
        return;
      }
      else if (overlayCharts.containsKey(pName)) {
        // target the overlay chart with the right data
        dataLoader.applyParameter(pName, pValue);
        return;
      }

      // A type such as "line" for "overlay1" creates ChartApplet("line"), whose getParameter()
      // asks this applet for "overlay1_" names; plotter and unknown types are reported and create
      // nothing, and a null value removes the overlay.
      if (pValue != null) {
        ChartApplet overlay = null;

        pValue = pValue.trim().toLowerCase();

        if (pValue != null) {
          if (pValue.equals("bar") ||
              pValue.equals("line") ||
              pValue.equals("spline") ||
              pValue.equals("time_line") ||
              pValue.equals("pie")) {
            overlay = new ChartApplet(pValue);
          }
          else {
            System.out.println("Invalid overlay: " + pName + " " + pValue);
          }
        }

        if (overlay != null) {
          overlay.setParentApplet(this);
          overlay.setParameterPrefix(pName + "_");
          overlayCharts.put(pName, overlay);
        }
      }
      else {
        overlayCharts.remove(pName);
      }

      // target the overlay chart with the right data
      dataLoader.applyParameter(pName, pValue);
      // the overlay applet's chart is the one the loader made and draws, so its events find it
      if (overlayCharts.get(pName) != null && dataLoader.getOverlay(pName) != null) {
        ((ChartApplet) overlayCharts.get(pName)).theChart = dataLoader.getOverlay(pName).chart;
      }
      return;
    }

    if (pName.startsWith("samplehighlightimage")) {
      if (pValue != null && pValue.trim().length() > 0) {
        Image image = null;
        try {
          image = getImage(getDocumentBase(), pValue);
        }
        catch (NullPointerException e) {
          // not an applet
          image = null;
        }
        if (image != null) {
          theChart.setImage(pName, image);
          try {
            // Example names: "samplehighlightimage" applies to all points,
            // "samplehighlightimage_2" to series 2, and "samplehighlightimage_2_5" to sample 5 of
            // series 2; the image is stored on the chart under that same name.
            if (pName.equals("samplehighlightimage")) {
              lineChart.setSampleHighlightImage(-1, -1, pName);
            }
            else if (pName.indexOf('_', "samplehighlightimage_".length()) == -1) {
              int series = Integer.parseInt(pName.substring("samplehighlightimage_".length()));
              lineChart.setSampleHighlightImage(series, -1, pName);
            }
            else {
              int series = Integer.parseInt(pName.substring("samplehighlightimage_".length(), pName.indexOf('_', "samplehighlightimage_".length())));
              int sample = Integer.parseInt(pName.substring(pName.indexOf('_', "samplehighlightimage_".length()) + 1));
              lineChart.setSampleHighlightImage(series, sample, pName);
            }
          }
          catch (NumberFormatException ex) {
            System.out.println("Invalid index in insideLableColor_N parameter: " + pName);
          }
        }
      }
      return;
    }

    // url to external source
    else if (pName.equalsIgnoreCase("data")) {
      // Only recorded; init() loads the first data itself, and the reload thread reads dataURL.
      dataURL = pValue;

      return;
    }

    // reload interval in seconds
    else if (pName.equalsIgnoreCase("dataInterval")) {
      if ((pValue != null) && (pValue.trim().length() > 0)) {
        try {
          // Example: "30" sets a 30 second interval, and "30,reset" also sets the reset flag; with
          // one token the flag keeps its last value. start() reads the interval, so a new value
          // only starts a thread on the next start().
          StringTokenizer tokenizer = new StringTokenizer(pValue, ",");

          if (tokenizer.hasMoreTokens()) {
            dataInterval = Integer.parseInt(tokenizer.nextToken().trim());
          }

          if (tokenizer.hasMoreTokens()) {
            dataIntervalReset = tokenizer.nextToken().trim().equalsIgnoreCase("reset");
          }
        }
        catch (NumberFormatException ex) {
          System.out.println("Invalid " + pName + " " + pValue);
        }
      }
      return;
    }

    // all other parameters are handled by the data loader
    else {

      // The loader handles every name not matched above.
      dataLoader.applyParameter(pName, pValue);

    }
  }

  /**
   * set the parent applet
   */
  public void setParentApplet(Applet parentApplet) {
    // An applet as its own parent would make getParameter() call itself without end.
    if (parentApplet == this) {
      parentApplet = null;
    }

    this.parentApplet = parentApplet;
  }

  /**
   * use the parent applets context IF set
   */
  public AppletContext getAppletContext() {
    // Overlay applets get the page's applet context from their parent.
    if (parentApplet != null) {
      return parentApplet.getAppletContext();
    }

    return super.getAppletContext();
  }

  public URL getDocumentBase() {
    // Relative URLs and image names of overlays resolve against the parent's page.
    if (parentApplet != null) {
      return parentApplet.getDocumentBase();
    }

    return super.getDocumentBase();
  }

  /**
   * executes a JavaScript... (using reflection)
   */
  public void runJavascript(String functionCall) {
    // Calls a page function from text of the form "javascript:name(args)". For
    // "javascript:show('a','b');" the function is show and the arguments are the strings a and b:
    // the text after ":" is cut at "(", a trailing ");" or ")" is dropped, the arguments are split
    // at commas, and one leading and one trailing quote are removed. Arguments are not trimmed.
    if (functionCall == null || !functionCall.trim().toLowerCase().startsWith("javascript:")) {
      return;
    }

    try {

      // Loaded by reflection, so there is no compile-time dependency on the netscape.javascript
      // package; any failure is only reported.
      Class theClass = Class.forName("netscape.javascript.JSObject");
      Method getWindow = theClass.getMethod("getWindow", new Class[] { Applet.class });
      // getWindow is static, hence the null target.
      Object jsWindow = getWindow.invoke(null, new Object[] { this });

      // js object
      Method jsCall = theClass.getMethod("call", new Class[] { String.class, Object[].class });

      String js = null;

      // js function
      String jsFunction = functionCall.substring(functionCall.indexOf(":") + 1);
      int parenIndex = jsFunction.indexOf("(");

      if (parenIndex >= 0) {
        js = jsFunction.substring(0, parenIndex);
        jsFunction = jsFunction.substring(parenIndex + 1);
      }
      else {
        js = jsFunction;
        jsFunction = "";
      }

      if (jsFunction.length() > 0 && jsFunction.endsWith(");")) {
        jsFunction = jsFunction.substring(0, jsFunction.length() - 2); // remove ");" from the arguments
      }
      else if (jsFunction.length() > 0 && jsFunction.endsWith(")")) {
        jsFunction = jsFunction.substring(0, jsFunction.length() - 1); // remove ")" from the arguments
      }

      // js args as Object[]
      StringTokenizer tokenizer = new StringTokenizer(jsFunction, ",");

      Object[] jsArgs = new Object[tokenizer.countTokens()];
      int indx = 0;

      while (tokenizer.hasMoreTokens()) {
        String token = tokenizer.nextToken();

        if (token.startsWith("'")) {
          token = token.substring(1);
        }

        if (token.endsWith("'")) {
          token = token.substring(0, token.length() - 1);
        }

        jsArgs[indx++] = token;
      }

      // execute java script
      jsCall.invoke(jsWindow, new Object[] { js, jsArgs });

    }
    catch (ClassNotFoundException ex) {
      System.out.println("ERROR: javascript call failed, could not find required netscape.javascript.JSObject class");
    }
    catch (NoSuchMethodException ex) {
      System.out.println("ERROR: javascript call failed, could not find JSObject.getWindow() method");
    }
    catch (SecurityException ex) {
      System.out.println("ERROR. javascript call failed, security exception");
      ex.printStackTrace();
    }
    catch (InvocationTargetException ex) {
      System.out.println("ERROR: javascript call failed");

      ex.getTargetException().printStackTrace();
    }
    catch (Throwable ex) {
      System.out.println("ERROR: javascript url's not supported by browser");
      ex.printStackTrace();
    }
  }

  /**
   * extend getParameter() to handle overlay parameters
   */
  public String getParameter(String name) {
    // Names get the overlay prefix first; for example "samplevalues" becomes
    // "overlay1_samplevalues". With a parent, the parent answers, including from its own data-URL
    // settings; otherwise the applet's own parameter is tried, then urlParameters under the
    // lowercased name.
    if (name == null) {
      return null;
    }

    String value = null;

    if ((parameterPrefix != null) && (parameterPrefix.length() > 0)) {
      name = parameterPrefix + name;
    }

    if (parentApplet != null) {
      // ask parent
      value = parentApplet.getParameter(name);
    }
    else {
      // Without an applet stub the superclass throws NullPointerException, caught here so the
      // lookup falls back to urlParameters.
      try {
        // get normal applet parameter
        value = super.getParameter(name);
      }
      catch (NullPointerException ex) {
        // not an applet
      }

      if ((value == null) && (urlParameters != null)) {
        value = (String) urlParameters.get(name.toLowerCase());
      }
    }

    return value;
  }

  /**
   * set applet data prefix (length > 0)
   */
  public void setParameterPrefix(String parameterPrefix) {
    this.parameterPrefix = parameterPrefix;
  }

  public String toString() {
    // Uses the shown chart's text; start() builds thread names from it.
    return theChart.toString();
  }

  /**
   * parses and adds a series of doubles
   */
  protected static Double[] parseDoubles(String doubleValues) {
    return ChartParameters.parseDoubles(doubleValues);
  }

  /**
   * split method for labels, using the label delimiter
   */
  protected String[] splitLabels(String label) {
      // Uses the current labelDelimiter, which is "," after reset().
      return splitString(label, labelDelimiter);
  }

  /**
   * general split method
   */
  protected static String[] splitString(String str, String delim) {
    return Chart.split(str, delim);
  }

  private URL toUrl(String url) {
    if (url == null) {
      return null;
    }

    URL urlValue = null;
    try {
      urlValue = new URL(url);
    }
    catch (MalformedURLException ex) {
      if (!url.trim().toLowerCase().startsWith("javascript:")) {
        // no url directive and no javascript, assume relative url
        URL docBase = null;
        try {
          docBase = getDocumentBase();
        }
        catch (NullPointerException ex2) {
          System.out.println("Not an applet, could not create url: " + url);
        }

        String base = "";
        if (docBase != null) {
          base = docBase.toExternalForm();
        }

        // get rid of target?name=arg if any
        int targetIndex = base.lastIndexOf("?");
        // The query part is dropped before the directory is worked out.
        if (targetIndex > -1) {
          base = base.substring(0, targetIndex);
        }

        // A root-relative name keeps only the scheme and host from the base.
        if (url.startsWith("/")) {
          // make sure to get rid of everything but 'root' in the base
          int rootIndex = base.indexOf("//");
          if (rootIndex >= 0) {
            rootIndex = base.indexOf("/", rootIndex + 2);
            if (rootIndex >= 0) {
              base = base.substring(0, rootIndex);
            }
          }
        }
        else if (!base.endsWith("/")) {
          // get rid of filename if any
          base = base.substring(0, base.lastIndexOf("/") + 1);
        }

        // normalize a "file:/\" base to "file://"
        if (base.startsWith("file:/\\")) {
          base = "file://" + base.substring(8);
        }
        try {
          // new try with generated relative url
          urlValue = new URL(base + url);
        }
        catch (MalformedURLException ex2) {
          System.out.println("Invalid URL: " + base + url);
        }

      }
    }
    return urlValue;
  }

  public void print(Graphics g) {
    theChart.print(g);
  }

  /**
   * Sizes the shown chart, or the plotter, to the whole applet, setting the parent panel first
   * when there is one.
   */
  public void doLayout() {
    if (chartType.equals("plotter")) {
      if (plotterChart != null) {
        if (plotterChart.getParent() instanceof NonFlickerPanel) {
          // need to set parent size first since layout not called before paint.
          plotterChart.getParent().setSize(getSize().width, getSize().height);
        }

        plotterChart.setSize(getSize().width, getSize().height);
      }
    }
    else if (theChart != null) {
      if (theChart.getParent() instanceof NonFlickerPanel) {
        // need to set parent size first since layout not called before paint.
        theChart.getParent().setSize(getSize().width, getSize().height);
      }

      theChart.setSize(getSize().width, getSize().height);
    }
  }

  public void start() {
    // A thread started here runs until stop() clears its field; calling start() again creates new
    // threads.
    if (automaticRefreshTime > 0) {
      refreshThread = new UpdateThread(this, UpdateThread.THREAD_MODE_REFRESH, toString() + "." + "THREAD_REFRESH");
      refreshThread.start();
    }

    if (dataInterval > 0) {
      dataIntervalThread = new UpdateThread(this, UpdateThread.THREAD_MODE_DATA_INTERVAL, toString() + "." + "THREAD_DATA_INTERVAL");
      dataIntervalThread.start();
    }
  }

  public void stop() {
    if (refreshThread != null) {
      // Clearing the field before interrupting makes the thread's loop test fail even if the
      // interrupt arrives while it is not sleeping.
      Thread r = refreshThread;
      refreshThread = null;
      r.interrupt();
    }

    if (dataIntervalThread != null) {
      Thread r = dataIntervalThread;
      dataIntervalThread = null;
      r.interrupt();
    }
  }

  public void destroy() {
    // Panels exist only when double buffering is on; their offscreen images are released here.
    if (barPanel != null) {
      barPanel.disposeOffscreen();
    }

    if (linePanel != null) {
      linePanel.disposeOffscreen();
    }

    if (piePanel != null) {
      piePanel.disposeOffscreen();
    }
  }


  /**
   * Turns a chart selection into a URL action. Plotter events carry an int array of series and
   * sample, other charts a ChartSample. Only SELECTED events with a source and an index count, and
   * each one updates the last selection. A URL is used when single-click mode is on, or when the
   * same series and sample were selected less than 350 ms earlier.
   */
  public void itemStateChanged(ItemEvent e) {

    int selectedSampleIndex = -1, selectedSeriesIndex = -1;

    if (chartType.equals("plotter")) {

      // extract series and sample selected
      int[] xyIndex = (int[]) e.getItem();

      // Plotter items with fewer than two entries are ignored.
      if (xyIndex == null || xyIndex.length < 2) {
        return;
      }

      selectedSeriesIndex = xyIndex[0];
      selectedSampleIndex = xyIndex[1];

    }
    else {

      ChartSample selectedSample = (ChartSample) e.getItem();

      if (selectedSample == null) {
        return;
      }

      selectedSampleIndex = selectedSample.getIndex();
      selectedSeriesIndex = selectedSample.getSeries();

    }

    // check if item can be selected
    Component source = (Component) e.getSource();

    // These returns come before the last selection is updated, so ignored events do not affect
    // double-click timing.
    if (e.getStateChange() != ItemEvent.SELECTED) {
      return;
    }

    if (source == null) {
      return;
    }

    if (selectedSeriesIndex == -1 && selectedSampleIndex == -1) {
      return;
    }

    long selectedTime = System.currentTimeMillis();

    boolean repeatSelection = (selectedSampleIndex == lastSelectedSample &&
        selectedSeriesIndex == lastSelectedSeries);

    // single click, or a double click on the same item
    boolean noTimeOut = false;
    if (singleClickURLOn) {
      noTimeOut = true;
    }
    else {
      // Example: selecting sample 3 at 0 ms and again at 200 ms opens its URL; a second selection
      // at 400 ms does not, but becomes the new reference.
      noTimeOut = repeatSelection && (selectedTime - lastSelectedTime < 350);
    }

    if (noTimeOut) {
      // The URL comes from the overlay whose chart sent the event, or else from this applet; this
      // applet's series count picks the fallback key.
      ChartApplet bestOverlay = this;

      // find the overlay chart that sent the event
      if (!chartType.equals("plotter") && (overlayCharts != null)) {
        Enumeration chartEnum = overlayCharts.elements();
        while (chartEnum.hasMoreElements()) {
          ChartApplet overlay = (ChartApplet) chartEnum.nextElement();

          if (overlay != null) {
            if (overlay.theChart == source) {
              // found it
              bestOverlay = overlay;
              break;
            }
          }
        }

      }

      Object url = bestOverlay.findUrl(seriesCountRead, selectedSeriesIndex, selectedSampleIndex);

      // open the url in the configured target
      if (url != null && url instanceof URL) {
        // Target lookup goes urltarget_series_sample, then urltarget_series with several series or
        // urltarget_sample with one, then the plain "urltarget".
        String key = buildKey("urltarget", selectedSeriesIndex, selectedSampleIndex);

        String target = (String) bestOverlay.urlTargetList.get(key);

        if (target == null) {
          if (seriesCountRead > 1) {
            key = buildKey("urltarget", selectedSeriesIndex, -1);
          }
          else {
            key = buildKey("urltarget", -1, selectedSampleIndex);
          }

          target = (String) bestOverlay.urlTargetList.get(key);
        }

        // search default urltarget key
        if (target == null) {
          target = (String) bestOverlay.urlTargetList.get("urltarget");
        }

        try {
          // This applet's context opens the document even when the URL came from an overlay.
          AppletContext ctx = getAppletContext();
          if (ctx != null) {
            ctx.showDocument((URL) url, target);
            URLOpened = true;
          }
        }
        catch (NullPointerException ex) {
          // not an applet
          System.out.println("Not an applet, could not open url " + url);
        }
      }
      // optionally run some JavaScript with a series of parameters
      else if (url != null && url instanceof String) {
        // String values are the "javascript:" calls stored as text by setParameter().
        runJavascript((String) url);
      }
    }

    lastSelectedSample = selectedSampleIndex;
    lastSelectedSeries = selectedSeriesIndex;
    lastSelectedTime = selectedTime;

  }

  // update the cursor when the mouse is over an area with a url
  public void mouseMoved(MouseEvent event) {
    // only needed when urls are set
    if (urlList == null || urlList.size() == 0) {
      return;
    }

    // The chart under the mouse, not the field of the same name, so overlay charts are handled
    // too.
    Chart theChart = (Chart) event.getSource();

    Point point = new Point(event.getX(), event.getY());

    ChartSample selection = theChart.getSampleAt(point);
    int seriesCount = theChart.getSeriesCount();

    if (theChart.graphBounds == null) {
      return;
    }

    // A url_default makes the whole graph area clickable, and the whole component for pie charts.
    boolean urlExists = (urlList.get("url_default") != null) && (theChart.graphBounds.contains(point)
        || chartType.equals("pie"));

    // a default url applies to the whole graph area
    if (urlExists) {
      // The hand cursor is set only while the chart's newCursor is Chart.normalCursor.
      if (theChart.newCursor == Chart.normalCursor)
        theChart.setCursor(handCursor);
    }
    else if (theChart.graphBounds.contains(point) || chartType.equals("pie") || point.y == -1)
    {
      Cursor cursor = Chart.normalCursor;

      if (selection != null) {
        // Point URLs are looked up in this applet's lists only.
        Object url = findUrl(seriesCount, selection.getSeries(), selection.getIndex());
        if (url != null)
          cursor = Chart.urlCursor;
      }

      // Get url associated with a legend label
      String labelText = theChart.getLabelAt(point.x, point.y);
      if (labelText != null) {
        // Legend labels with a URL show the hand cursor.
        if (theChart.labelURLs.get(labelText) != null) {
          cursor = handCursor;
        }
      }
      theChart.setCursor(cursor);
    }
    else {
      // outside the graph area the cursor is not changed
      theChart.newCursor = null;
    }
  }

  public void mouseDragged(MouseEvent event) {
  }

  // let mouseClicked() launch url
  public void mouseClicked(MouseEvent event) {
    // Handles clicks on legend labels and on the graph area. A label with a URL opens it at once.
    // Otherwise url_default opens on a click inside the graph area, or anywhere on a pie chart,
    // when the press did not start a zoom and, unless single-click mode is on, the previous click
    // came less than 350 ms before. lastClickTime is updated after every click.
    int x = event.getX();
    int y = event.getY();

    Chart theChart = (Chart) event.getSource();

    Point point = new Point(x, y);

    // Called for its effect on the chart; the result is not used.
    theChart.getSampleAt(point);

    String labelText = theChart.getLabelAt(x, y);
    String url = null;

    if (labelText != null) {
      url = (String) dataLoader.labelUrls.get(labelText);
    }
    // single click url
    else {
      // A press that started a zoom does not count as a click on the graph.
      boolean noTimeOut = !theChart.zoomedOnMousePress;

      if (!singleClickURLOn) {
        noTimeOut &= (System.currentTimeMillis() - lastClickTime) < 350;
      }

      // the default url applies within the graph area
      boolean urlExists = noTimeOut && (theChart.graphBounds
          .contains(point) || chartType.equals("pie"));

      if (urlExists) {
        url = (String) urlList.get("url_default");
      }
    }

    if (url != null) {
      if (url.trim().toLowerCase().startsWith("javascript:")) {
        runJavascript(url);
      }
      else {
        URL newURL = toUrl(url);

        String target = null;

        // Targets come from the label's target or from urltarget_default, then from the loader's
        // "urltarget" label entry.
        if (labelText != null)
          target = (String) dataLoader.labelUrlTargets.get(labelText);
        else
          target = (String) urlTargetList.get("urltarget_default");

        if (target == null) {
          target = (String) dataLoader.labelUrlTargets.get("urltarget");
        }

        try {
          AppletContext ctx = getAppletContext();
          if (ctx != null) {
            ctx.showDocument(newURL, target);
          }
        }
        catch (NullPointerException ex) {
          // not an applet
          System.out.println("Not an applet, could not open url " + newURL);
        }
      }
    }

    lastClickTime = System.currentTimeMillis();
  }

  public void mousePressed(MouseEvent event) {
  }

  public void mouseReleased(MouseEvent event) {
  }

  public void mouseEntered(MouseEvent event) {
  }

  public void mouseExited(MouseEvent event) {
  }

  /**
   * check urlList for urls in this order:
   * url_m_n, url_m_ALL (several series) or url_ALL_n (one series), url_ALL_ALL
   * returns null if no url found.
   */
  private Object findUrl(int seriesCount, int seriesIndex, int sampleIndex) {
    // Example with one series: series 0, sample 4 tries "url_0_4", then "url_4", then "url"; with
    // three series, series 2 and sample 4 tries "url_2_4", then "url_2", then "url".
    if (urlList == null) {
      return null;
    }

    Object url = null;
    String key = buildKey("url", seriesIndex, sampleIndex);

    // search url_seriesIndex_sampleIndex key
    url = urlList.get(key);

    if (url == null) {
      if (seriesCount > 1) {
        // search url_seriesIndex_ALL key
        key = buildKey("url", seriesIndex, -1);
      }
      else {
        // search url_ALL_sampleIndex key
        key = buildKey("url", -1, sampleIndex);
      }

      url = urlList.get(key);
    }

    if (url == null) {
      // search url_ALL_ALL key
      key = buildKey("url", -1, -1);

      url = urlList.get(key);
    }

    return url;
  }

  /**
   * Builds names like "url_1_4" from a prefix, a series index and a sample index, leaving out any
   * index below 0. time_line charts use the sample's time label instead of its number, taken
   * through reflection from TimeLineChart.createTimeLabelBySample on lineChart; if that fails, the
   * label is null and the key ends in "_null".
   */
  private String buildKey(String prefix, int seriesIndex, int sampleIndex) {
    String key = prefix;

    if (seriesIndex >= 0) {
      key = key + "_" + seriesIndex;
    }

    // time_line charts use the time label of the sample
    if (sampleIndex >= 0) {
      if (chartType.equals("time_line")) {
        String timeLabel = null;

        // read time label from time line
        try {
          Class theClass = Class.forName("com.bridalix.chart.ext.TimeLineChart");
          Method timeLabelMethod = theClass.getMethod("createTimeLabelBySample", new Class[] { Integer.TYPE });
          timeLabel = (String) timeLabelMethod.invoke(lineChart, new Object[] { new Integer(sampleIndex) });
        }
        catch (ClassNotFoundException e) {
          System.out.println(e);
        }
        catch (NoSuchMethodException e) {
          System.out.println(e);
        }
        catch (IllegalAccessException e) {
          System.out.println(e);
        }
        catch (InvocationTargetException e) {
          System.out.println(e);
        }

        key = key + "_" + timeLabel;
      }
      else {
        key = key + "_" + sampleIndex;
      }
    }

    return key;
  }

  //
  // Inner classes
  //

  private static class UpdateThread extends Thread
  {
    /**
     * The two modes: periodic repaint, or periodic reload from dataURL.
     */
    private final static int THREAD_MODE_REFRESH = 0;
    private final static int THREAD_MODE_DATA_INTERVAL = 1;

    private final ChartApplet applet;
    int mode = -1;

    public UpdateThread(ChartApplet applet, int mode, String name) {
      super(name);

      this.applet = applet;
      this.mode = mode;
    }

    public void run() {
      // Each mode loops only while the applet still holds this thread in the matching field, and
      // an interrupt from stop() ends the loop.
      switch (mode) {
        case THREAD_MODE_REFRESH:
              try {
                // A start delay of 0 to 999 ms comes before the first cycle.
                Thread me = Thread.currentThread();
                // random start delay
                Thread.sleep((int) (Math.random() * 1000));

                while (applet.refreshThread == me) {
                  // The refresh time is read anew on each cycle; plotter charts repaint their own
                  // component.
                  Thread.sleep(applet.automaticRefreshTime);
                  if (applet.refreshThread == me) {
                    if (!applet.chartType.equals("plotter")) {
                      applet.theChart.repaint();
                    }
                    else {
                      if (applet.plotterChart != null) {
                        applet.plotterChart.repaint();
                      }
                    }
                  }
                }
              }
              catch (InterruptedException e) {
              }

              break;

        case THREAD_MODE_DATA_INTERVAL:

              try {
                Thread me = Thread.currentThread();

                // Example: a dataInterval of 30 sleeps 30000 ms between reloads. Plotter charts
                // are skipped.
                while (applet.dataInterval > 0 && applet.dataIntervalThread == me) {
                  Thread.sleep(applet.dataInterval * 1000);

                  if (applet.dataIntervalThread == me && !applet.chartType.equals("plotter")) {
                    applet.theChart.setAutoRepaint(false);

                    Dimension currentSize = applet.theChart.getSize();
                    Hashtable parameters = new Hashtable();

                    // With the reset flag, state is cleared and the original parameters, overlays
                    // included, are collected again, so lines from dataURL are applied on top of
                    // them; without it, only the lines from dataURL are applied.
                    if (applet.dataIntervalReset) {
                      applet.reset();

                      // reestablish the overlay parameters from the original document
                      applet.loadOverlays();
                      // extract main chart parameters
                      applet.collectParameters(parameters);
                    }

                    // update with chart applet settings
                    applet.loadSettingsFrom(applet.dataURL, parameters);

                    // Same order as init(): the loader first, then the applet's own settings.
                    applet.dataLoader.applyParameters(parameters);
                    applet.applySettings(parameters);

                    // The size read before the reload is put back, then auto repaint is restored
                    // and the chart redrawn.
                    applet.theChart.setSize(currentSize);
                    applet.theChart.setAutoRepaint(true);
                    applet.theChart.repaint();
                  }
                }
              }
              catch (InterruptedException e) {
              }

              break;
      }
    }
  }

}
