/*
 * Turns chart descriptions made of named series of x/y points into PNG images, either put into a
 * report storage or written to a file. Each chart takes the same path: buildDataset picks a
 * JFreeChart dataset by chart type, createChart builds the chart under a theme installed on
 * ChartFactory just before, getStyle adjusts legend, axes and renderers, and saveAsByteArr renders
 * a fixed-size PNG. Bar and line values are multiplied by 100, pie values only when every value is
 * below 1, and scatter values are left as they are. The covertChartToPng entry points print or log
 * failures and skip the chart instead of throwing.
 */
package net.obsavex.cloud.word.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.report.XbrlStorage;
import org.xbrl.word.tagging.chart.ChartData;
import org.xbrl.word.tagging.chart.ChartTypeEnum;
import org.xbrl.word.tagging.chart.DataPoint;
import org.xbrl.word.tagging.chart.SeriesData;

/**
 * Has only static members; the theme it installs is set on ChartFactory itself, so it also applies
 * to charts created afterwards elsewhere in the process.
 */
public class JFreeChartUtil {

    private static final Logger LOG = LoggerFactory.getLogger(JFreeChartUtil.class);

    /**
     * Formats java.util.Date x values into category keys in toCategoryDataset; one instance serves
     * every call.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * One bold 15-point font reused by the theme, legend items, category axis and pie labels, so
     * changing it restyles all of them.
     */
    private static final Font FONT = new Font("宋体", Font.BOLD, 15);

    /**
     * Saves each chart as fileName_N.png, N starting at 1, under the directory when one is given.
     * N advances only when saveAsPngFile returns normally, so if the second of three charts
     * throws, the third is stored as _2. Catching per chart lets the remaining charts still be
     * saved.
     */
    public static void covertChartToPng(XbrlStorage storage, String fileOutPutPath, String fileName,
        List<ChartData> chartDataList) {
        if (fileOutPutPath != null) {
            fileName = fileOutPutPath + File.separator + fileName;
        }

        if (CollectionUtils.isNotEmpty(chartDataList)) {
            int index = 1;
            for (ChartData chartData : chartDataList) {
                try {
                    saveAsPngFile(storage, fileName + "_" + index + ".png", chartData);
                    index++;
                } catch (Exception e) {
                    e.printStackTrace();
                    LOG.warn("导出图片异常");
                }
            }
        }
    }

    /**
     * Uses fileName as given, with no directory prefix; a null chart is ignored.
     */
    public static void covertChartToPng(XbrlStorage storage, String fileName, ChartData chartData) {
        if (chartData != null) {
            try {
                saveAsPngFile(storage, fileName, chartData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null chart ends at the null-dataset check with a warning; an IOException from the storage
     * is logged, while runtime errors reach the caller.
     */
    public static void saveAsPngFile(XbrlStorage storage, String fileName, ChartData chartData) {
        Object dataSet = buildDataset(chartData);

        if (dataSet == null) {
            LOG.warn("数据集解析为空");
            return;
        }

        // The theme must be set before createChart, because ChartFactory applies it while building
        // the chart.
        ChartFactory.setChartTheme(getTheme());
        JFreeChart chart = createChart(dataSet, chartData.getChartType());
        // Styling runs after creation so its settings replace the theme defaults; chartData.size()
        // is the number of input series.
        getStyle(chart, chartData.size(), chartData.getChartType());

        try {
            // With no storage the PNG is never rendered.
            if (storage != null) {
                storage.putEntry(fileName, saveAsByteArr(chart));
            }
		} catch (IOException e) {
			LOG.warn("图表数据转图片异常");
		}
    }

    /**
     * Bar and line charts share the category dataset, pie gets one merged pie dataset, scatter
     * gets an XY or time-series collection. Returns null for a null chart or an empty category
     * chart; any other chart type throws.
     */
    private static Object buildDataset(ChartData chartData) {
        if (chartData == null) {
            LOG.warn("数据为空");
            return null;
        }
        Object dataSet;
        switch (chartData.getChartType()) {
            case BAR_CHART:
                dataSet = buildBarLineDataset(chartData);
                break;
            case LINE_CHART:
                dataSet = toCategoryDataset(chartData);
                break;
            case PIE_CHART:
                dataSet = buildPieDataset(chartData);
                break;
            case SCATTER_CHART:
                dataSet = buildTimeSeriesDataset(chartData);
                break;
            default:
                throw new RuntimeException("error chart type:" + chartData.getChartType());

        }

        return dataSet;
    }

    private static Object buildBarLineDataset(ChartData chartData) {
        return toCategoryDataset(chartData);
    }

    /**
     * Merges every point of every series into one pie keyed by the string form of x, so a key
     * repeated across series keeps only the last value set. The first pass decides whether all y
     * values are below 1; negative values count as below 1 too.
     */
    private static Object buildPieDataset(ChartData chartData) {
        DefaultPieDataset dataSet = new DefaultPieDataset();
        boolean fractions = true;
        for (SeriesData seriesData : chartData) {
            for (DataPoint dataPoint : seriesData.getValues()) {
                fractions &= dataPoint.getY().compareTo(BigDecimal.ONE) < 0;
            }
        }
        for (SeriesData seriesData : chartData) {
            for (DataPoint dataPoint : seriesData.getValues()) {
                double value;
                BigDecimal yBigDecimal = dataPoint.getY();
                // When all values are below 1 they are taken as fractions and scaled to percent, so
                // 0.4 becomes 40.0. Otherwise all values are kept, so 1.5 stays 1.5 and 0.5 stays
                // 0.5, and the slices keep their proportions.
                if (fractions) {
                    value = yBigDecimal.doubleValue() * 100;
                } else {
                    value = yBigDecimal.doubleValue();
                }
                dataSet.setValue(dataPoint.getX().toString(), value);
            }
        }
        return dataSet;
    }

    /**
     * A BigDecimal x, or a string without '-' or '/', becomes a numeric XY point; a string with
     * '-' or '/' is parsed as a day into a time series. Points whose x has another type are
     * ignored. If any series has a numeric point, the XY collection is returned and all time
     * series are dropped.
     */
    private static Object buildTimeSeriesDataset(ChartData chartData) {
        XYSeriesCollection xyDataSet = new XYSeriesCollection();
        TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();
        for (SeriesData seriesData : chartData) {
            XYSeries xySeries = null;
            TimeSeries timeSeries = null;
            // The date pattern is fixed by the first dated point of a series, so "2023-05-01"
            // followed by "2023/05/02" makes the second parse fail and that point is skipped.
            SimpleDateFormat sdf = null;
            for (DataPoint dataPoint : seriesData.getValues()) {
                Object x = dataPoint.getX();
                try {
                    if (x instanceof BigDecimal) {
                        if (xySeries == null) {
                            xySeries = new XYSeries(seriesData.getName());
                        }
                        xySeries.add((BigDecimal) dataPoint.getX(), dataPoint.getY().doubleValue());
                    }
                    else if (x instanceof String) {

                        String dateStr = x.toString();
                        if (dateStr.contains("-")) {
                            if (sdf == null) {
                                timeSeries = new TimeSeries(seriesData.getName());
                                sdf = new SimpleDateFormat("yyyy-MM-dd");
                            }
                            timeSeries.add(new Day(sdf.parse(dateStr)), dataPoint.getY().doubleValue());
                        }
                        else if (dateStr.contains("/")) {
                            if (sdf == null) {
                                timeSeries = new TimeSeries(seriesData.getName());
                                sdf = new SimpleDateFormat("yyyy/MM/dd");
                            }
                            timeSeries.add(new Day(sdf.parse(dateStr)), dataPoint.getY().doubleValue());
                        }
                        else {
                            if (xySeries == null) {
                                xySeries = new XYSeries(seriesData.getName());
                            }
                            xySeries.add(new BigDecimal(dateStr), dataPoint.getY().doubleValue());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A series holding both numeric and dated points contributes only its numeric ones.
            if (xySeries != null) {
                xyDataSet.addSeries(xySeries);
            } else if (timeSeries != null) {
                timeSeriesCollection.addSeries(timeSeries);
            }
        }
        // An empty time-series collection comes back when nothing was added, so this method never
        // returns null.
        return xyDataSet.getSeries().size() > 0 ? xyDataSet : timeSeriesCollection;
    }

    /**
     * Every chart gets a legend but no tooltips or URLs; getStyle styles the legend without a null
     * check, so the legend flag must stay true. The category charts label the value axis as a
     * percentage, matching the ×100 scaling, and the scatter type is drawn as a time-series chart.
     * Each cast relies on buildDataset having produced the matching dataset class for the same
     * type.
     */
    private static JFreeChart createChart(Object dataset, ChartTypeEnum type) {
        JFreeChart chart;
        switch (type) {
            case BAR_CHART:
                chart = ChartFactory.createBarChart(null, "时间", "百分比（%）", (DefaultCategoryDataset)dataset,
                    PlotOrientation.VERTICAL, true, false, false);
                break;
            case LINE_CHART:
                chart = ChartFactory.createLineChart(null, "时间", "百分比（%）", (DefaultCategoryDataset)dataset,
                    PlotOrientation.VERTICAL, true, false, false);
                break;
            case PIE_CHART:
                chart = ChartFactory.createPieChart(null, (DefaultPieDataset)dataset, true, false, false);
                break;
            case SCATTER_CHART:
                chart = ChartFactory.createTimeSeriesChart("", "时间", "数值", (XYDataset)dataset, true, false, false);
                break;
            default:
                throw new RuntimeException("error chart type");
        }

        return chart;
    }

    /**
     * Builds a fresh theme on each call, with the shared font as its regular, large and
     * extra-large font.
     */
    public static StandardChartTheme getTheme() {
        StandardChartTheme theme = new StandardChartTheme("CN");
        theme.setExtraLargeFont(FONT);
        theme.setRegularFont(FONT);
        theme.setLargeFont(FONT);
        return theme;
    }

    /**
     * Puts the legend on top with 10-unit margins above and below, then styles by type. Category
     * charts get white range gridlines, end margins of 1% and 6% of the axis length, and labels
     * turned 45 degrees down with up to 10 lines each. For scatter charts, dataSize sets how many
     * series get a 3-pixel stroke.
     */
    public static void getStyle(JFreeChart chart, int dataSize, ChartTypeEnum chartType) {
        LegendTitle legendTitle = chart.getLegend();
        legendTitle.setPosition(RectangleEdge.TOP);
        legendTitle.setItemFont(FONT);
        legendTitle.setMargin(10, 0, 10, 0);
        switch (chartType) {
            case BAR_CHART:
            case LINE_CHART:
                CategoryPlot plot = chart.getCategoryPlot();
                plot.setRangeGridlinePaint(Color.WHITE);
                plot.setRangeGridlinesVisible(true);
                CategoryAxis domainAxis = plot.getDomainAxis();
                domainAxis.setLabelFont(FONT);
                domainAxis.setTickLabelFont(FONT);
                domainAxis.setLowerMargin(0.01);
                domainAxis.setUpperMargin(0.06);
                domainAxis.setMaximumCategoryLabelLines(10);
                domainAxis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_45);
                styleCategoryPlot(chartType, plot, dataSize);
                break;
            case PIE_CHART:
                PiePlot piePlot = (PiePlot)chart.getPlot();
                piePlot.setNoDataMessage("无数据");
                piePlot.setIgnoreNullValues(true);
                // Slices of 40 and 60 keyed A and B are labelled "A=40(40.00%)" and
                // "B=60(60.00%)"; the value uses the default locale's number format.
                piePlot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0}={1}({2})",
                    NumberFormat.getNumberInstance(), new DecimalFormat("0.00%")));
                piePlot.setLabelFont(FONT);
                break;
            case SCATTER_CHART:
                XYPlot xyPlot = (XYPlot)chart.getPlot();
                ValueAxis timeAxis = xyPlot.getDomainAxis();
                if (timeAxis instanceof DateAxis) {
                    DateAxis dtAxis = (DateAxis)timeAxis;
                    dtAxis.setAutoRange(true);
                    dtAxis.setDateFormatOverride(new SimpleDateFormat("yyyy-MM-dd"));
                }
                XYItemRenderer render = xyPlot.getRenderer();
                for (int i = 0; i < dataSize; i++) {
                    render.setSeriesStroke(i, new BasicStroke(3.0f));
                }
                break;
            default:
                break;

        }
    }

    /**
     * Bar renderers show each value as a 20-point bold label and keep the zero base in the value
     * range. Line renderers show filled shapes, labels formatted "##.##" so 55.5 reads "55.5" and
     * 40.0 reads "40", and a 3-pixel stroke on the first seriesCount series. The casts rely on
     * ChartFactory creating a bar renderer for bar charts and a line-and-shape renderer for line
     * charts.
     */
    private static void styleCategoryPlot(ChartTypeEnum chartType, CategoryPlot plot, int seriesCount) {
        switch (chartType) {
            case BAR_CHART:
                BarRenderer barRenderer = (BarRenderer)plot.getRenderer();
                barRenderer.setIncludeBaseInRange(true);
                barRenderer.setBaseItemLabelsVisible(true);
                barRenderer.setBaseItemLabelFont(new Font("黑体", Font.BOLD, 20));
                barRenderer.setBaseItemLabelPaint(Color.BLACK);
                barRenderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
                break;
            case LINE_CHART:
                LineAndShapeRenderer lineAndShapeRenderer = (LineAndShapeRenderer)plot.getRenderer();
                DecimalFormat decimalFormat = new DecimalFormat("##.##");
                lineAndShapeRenderer
                    .setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator("{2}", decimalFormat));
                lineAndShapeRenderer.setBaseItemLabelsVisible(true);
                lineAndShapeRenderer.setBaseShapesFilled(Boolean.TRUE);
                lineAndShapeRenderer.setBaseShapesVisible(true);
                lineAndShapeRenderer.setBaseItemLabelFont(new Font("黑体", Font.BOLD, 20));
                lineAndShapeRenderer.setBaseItemLabelPaint(Color.BLACK);
                for (int i = 0; i < seriesCount; i++) {
                    lineAndShapeRenderer.setSeriesStroke(i, new BasicStroke(3.0f));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uses the series name as row key and the formatted x as column key, storing y times 100. A
     * repeated name and x pair overwrites the earlier value. A null or empty list gives null,
     * which saveAsPngFile treats as no data.
     */
    private static DefaultCategoryDataset toCategoryDataset(List<SeriesData> seriesData) {
        if (CollectionUtils.isNotEmpty(seriesData)) {
            DefaultCategoryDataset defaultCategoryDataset = new DefaultCategoryDataset();
            for (SeriesData series : seriesData) {
                for (DataPoint dataPoint : series.getValues()) {
                    String dateStr = null;
                    Object x = dataPoint.getX();
                    // Date values and strings containing "/" are reformatted as category keys. The
                    // first two slashes become dashes, so "2023/05/01" becomes "2023-05-01". Any
                    // other x is used as its string form.
                    if (x instanceof Date) {
                        dateStr = DATE_FORMAT.format((java.util.Date)x);
                    } else if (x instanceof String && x.toString().contains("/")) {
                        dateStr = x.toString().replaceFirst("/", "-").replaceFirst("/", "-");
                    } else {
                        dateStr = String.valueOf(x);
                    }
                    defaultCategoryDataset.setValue(dataPoint.getY().doubleValue() * 100, series.getName(), dateStr);
                }
            }
            return defaultCategoryDataset;
        }
        return null;
    }

    /**
     * If rendering failed and the byte array is null, write throws; that error, like any file
     * error, is printed and swallowed.
     */
    public static void saveAsImageFile(JFreeChart chart, String fileAbsolutePath) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(fileAbsolutePath)) {
            fileOutputStream.write(saveAsByteArr(chart));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders at 790 by 465 pixels without collecting rendering info, and returns null instead of
     * throwing when writing fails.
     */
    public static byte[] saveAsByteArr(JFreeChart chart) {
        byte[] bytes = null;
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            ChartUtilities.writeChartAsPNG(baos, chart, 790, 465, null);
            bytes = baos.toByteArray();
        }catch (IOException e){
            LOG.warn("export image error:"+e.getMessage());
        }

        return bytes;
    }

    /**
     * Builds a scatter chart of three series with seven slash dates each, so every point goes into
     * a time series and the values stay unscaled between 0.3 and 0.65. It runs the single-chart
     * path without storage, so the chart is built and styled but no PNG is produced.
     */
    public static void main(String[] args) {
        ChartData chartData = new ChartData();
        chartData.setChartType(ChartTypeEnum.SCATTER_CHART);

        SeriesData data1 = new SeriesData();
        data1.setName("数据一");
        SeriesData data2 = new SeriesData();
        data2.setName("数据二");
        SeriesData data3 = new SeriesData();
        data3.setName("数据三");
        data1.addValue("2023/05/01", new BigDecimal("0.4"));
        data1.addValue("2023/05/02", new BigDecimal("0.5"));
        data1.addValue("2023/05/03", new BigDecimal("0.55"));
        data1.addValue("2023/05/04",new BigDecimal("0.58"));
        data1.addValue("2023/05/05", new BigDecimal("0.65"));
        data1.addValue("2023/05/06", new BigDecimal("0.52"));
        data1.addValue("2023/05/07", new BigDecimal("0.3"));

        data2.addValue("2023/05/01", new BigDecimal("0.34"));
        data2.addValue("2023/05/02", new BigDecimal("0.45"));
        data2.addValue("2023/05/03", new BigDecimal("0.50"));
        data2.addValue("2023/05/04", new BigDecimal("0.55"));
        data2.addValue("2023/05/05", new BigDecimal("0.60"));
        data2.addValue("2023/05/06", new BigDecimal("0.55"));
        data2.addValue("2023/05/07", new BigDecimal("0.39"));

        data3.addValue("2023/05/01", new BigDecimal("0.45"));
        data3.addValue("2023/05/02", new BigDecimal("0.52"));
        data3.addValue("2023/05/03", new BigDecimal("0.45"));
        data3.addValue("2023/05/04", new BigDecimal("0.48"));
        data3.addValue("2023/05/05", new BigDecimal("0.55"));
        data3.addValue("2023/05/06", new BigDecimal("0.42"));
        data3.addValue("2023/05/07", new BigDecimal("0.33"));

        chartData.add(data1);
        chartData.add(data2);
        chartData.add(data3);

        covertChartToPng(null, "xbrl3.png", chartData);
    }
}
