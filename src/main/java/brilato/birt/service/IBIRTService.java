/*
 * Declares the operations a service offers for assembling a BIRT report design through separate
 * calls: report properties, master pages, a scripted data source and dataset, result columns, and
 * area, bar, line and pie charts. It also covers rendering a chart as HTML into an in-memory byte
 * stream, saving the report, and shutting down. Several methods take an SWT Composite, tying chart
 * canvases and their updates to a widget supplied by the caller.
 */
package brilato.birt.service;

import brilato.birt.builder.BIRTCompositeBuilder;

import java.io.ByteArrayOutputStream;

import org.eclipse.swt.widgets.Composite;

public interface IBIRTService {
	/**
	 * Public constant string shared by every implementation and caller of the interface.
	 */
	public static final String CONTEXT= "birt.service.context";
	
	BIRTCompositeBuilder createBIRTCompositeBuilder();
	
	void createReport(String file);

	void setInitialPropertiesReport(String reportName, String description, String iconFilePath, String units);
	
	void setPropertyReport(String name, String value);

	void createMasterPage(String name);

	void setPropertyMasterPage(Integer masterPage, String property, String value);

	void createScriptDataSource(String name);

	void setPropertyDataSource(Integer type, String name, String value);

	void createScriptDataset(String name);

	void setOpenCodeScriptDataset(String code);

	void setFetchCodeScriptDataset(String code);

	void setOutputColumnCategorySeries(String name);

	void setOutputColumnSeries(String name);

	void setResultColumn(String name, String dataType, Integer pos);
	
	void createAreaChartInReport(String title, String xTitle, String yTitle, String height, String width);
	/**
	 * The signature does not bind the two array lengths together; any pairing rule lies with the
	 * implementation.
	 */
	void createAreaChart(String title, String xTitle, String yTitle, String[] categoryDataset, double[] serieDataset);
	
	void createBarChartInReport(String title, String xTitle, String yTitle, String height, String width);
	void createBarChart(String title, String xTitle, String yTitle, String[] categoryDataset, double[] serieDataset);
	
	void createLineChartInReport(String title, String xTitle, String yTitle, String height, String width);
	void createLineChart(String title, String xTitle, String yTitle, String[] categoryDataset, double[] serieDataset);
	
	void createPieChartInReport(String title, String height, String width);
	void createPieChart(String title, String[] categoryDataset, double[] serieDataset);
	
	/**
	 * Takes the same kind of Composite that createCanvas and disposeCanvas receive.
	 */
	void updateDataset(String[] categoryDataset, double[] serieDataset, Composite composite);
	void updateChartTitle(String title, Composite composite);
	
	/**
	 * The caller supplies the class loader, and the result is returned in memory rather than
	 * written to a file.
	 */
	ByteArrayOutputStream createOutputHTMLChart(ClassLoader classLoader);
	
	void saveAsReport();
	void shutdown();
	/**
	 * The style is a plain int bit set, in the form SWT widget constructors take.
	 */
	void createCanvas(Composite composite, int style);
	void disposeCanvas(Composite composite);
}
