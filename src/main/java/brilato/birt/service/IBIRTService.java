package brilato.birt.service;

import brilato.birt.builder.BIRTCompositeBuilder;

import java.io.ByteArrayOutputStream;

import org.eclipse.swt.widgets.Composite;

public interface IBIRTService {
	public static final String CONTEXT= "birt.service.context";
	
	BIRTCompositeBuilder createBIRTCompositeBuilder();
	
	void createReport(String reportName);

	void setInitialPropertiesReport(String author, String createdBy, String title, String comments);
	
	void setPropertyReport(String name, String value);

	void createMasterPage(String name);

	void setPropertyMasterPage(Integer levelOfMasterPage, String propertyName, String propertyValue);

	void createScriptDataSource(String name);

	void setPropertyDataSource(Integer levelOfDataSource, String propertyName, String propertyValue);

	void createScriptDataset(String name);

	void setOpenCodeScriptDataset(String code);

	void setFetchCodeScriptDataset(String code);

	void setOutputColumnCategorySeries(String expression);

	void setOutputColumnSeries(String expression);

	void setResultColumn(String name, String dataType, Integer position);
	
	void createAreaChartInReport(String title, String xTitle, String yTitle, String titleCategoryLegend, String titleValueLegend);
	void createAreaChart(String title, String xTitle, String yTitle, String[] categorieLabel, double[] dataLabel);
	
	void createBarChartInReport(String title, String xTitle, String yTitle, String titleCategoryLegend, String titleValueLegend);
	void createBarChart(String title, String xTitle, String yTitle, String[] categorieLabel, double[] dataLabel);
	
	void createLineChartInReport(String title, String xTitle, String yTitle, String titleCategoryLegend, String titleValueLegend);
	void createLineChart(String title, String xTitle, String yTitle, String[] categorieLabel, double[] dataLabel);
	
	void createPieChartInReport(String title, String xTitle, String yTitle);
	void createPieChart(String title, String[] categorieLabel, double[] dataLabel);
	
	void updateDataset(String[] pArray, double[] pArray2, Composite pCompositeReport);
	void updateChartTitle(String newTitle, Composite pCompositeToDispose);
	
	ByteArrayOutputStream createOutputHTMLChart(ClassLoader Loader);
	
	void saveAsReport();
	void shutdown();
	void createCanvas(Composite pCompositeForCanvas, int pFlag);
	void disposeCanvas(Composite pCompositeToDispose);
}
