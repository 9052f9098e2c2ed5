package brilato.birt.provider;

import brilato.birt.builder.AbstractChartBuilder;
import brilato.birt.builder.AreaChartBuilder;
import brilato.birt.builder.BIRTCompositeBuilder;
import brilato.birt.builder.BarChartBuilder;
import brilato.birt.builder.ChartCanvas;
import brilato.birt.builder.LineChartBuilder;
import brilato.birt.builder.PieChartBuilder;
import brilato.birt.service.IBIRTService;

import com.ibm.icu.util.ULocale;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.inject.Inject;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DataSourceHandle;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.IDesignEngine;
import org.eclipse.birt.report.model.api.IDesignEngineFactory;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ScriptDataSetHandle;
import org.eclipse.birt.report.model.api.SessionHandle;
import org.eclipse.birt.report.model.api.StructureFactory;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.command.ContentException;
import org.eclipse.birt.report.model.api.command.NameException;
import org.eclipse.birt.report.model.api.core.UserPropertyDefn;
import org.eclipse.birt.report.model.api.elements.structures.ColumnHint;
import org.eclipse.birt.report.model.api.elements.structures.ResultSetColumn;
import org.eclipse.birt.report.model.metadata.MetaDataDictionary;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.swt.widgets.Composite;

/**
 * Builds a BIRT report design step by step and keeps one canvas per composite for embedded charts.
 * Most calls depend on state left by earlier ones, so the order matters: createReport, data
 * source, data set, columns, chart, then save or render.
 */
public class BIRTServiceProvider implements IBIRTService {

	private ReportDesignHandle reportDesign;
	private DataSourceHandle dataSourceHandle;
	private DataSetHandle dataSetHandle;

	private IReportEngine engine;
	private IReportRunnable design;
	private AbstractChartBuilder chartBuilder;
	private ExtendedItemHandle eih;

	private String categoryQuery;
	private String chartSeriesQuery;
	
	/**
	 * One canvas per composite, filled by createCanvas and read by the update methods.
	 */
	private Map<Composite, ChartCanvas> canvas = new HashMap<>();
	
	
	@Inject
	private IEclipseContext context;
	
	public BIRTServiceProvider() {
	}
	
	/**
	 * Each call makes a new builder injected from this service's context.
	 */
	public BIRTCompositeBuilder createBIRTCompositeBuilder() {
		return ContextInjectionFactory.make(BIRTCompositeBuilder.class, context);
	}
	
	/**
	 * Creation of empty report.
	 */
	public void createReport(String file) {
		DesignConfig dconfig = new DesignConfig();
		try {
			// The BIRT platform must be started before any factory object can be created.
			Platform.startup(dconfig);
			IDesignEngineFactory factory = (IDesignEngineFactory) Platform
					.createFactoryObject(IDesignEngineFactory.EXTENSION_DESIGN_ENGINE_FACTORY);
			IDesignEngine dengine = factory.createDesignEngine(dconfig);
			SessionHandle session = dengine.newSessionHandle(ULocale.getDefault());
			reportDesign = session.createDesign();
			reportDesign.setFileName(file);
			// This is the report's only chart item. Every *InReport call configures this same item
			// and adds it to the body.
			eih = reportDesign.getElementFactory().newExtendedItem(null, "Chart");

		} catch (BirtException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set of initial properties of report
	 */
	public void setInitialPropertiesReport(String reportName, String description, String iconFilePath, String units) {
		try {
			reportDesign.setDisplayName(reportName);
			reportDesign.setDescription(description);
			reportDesign.setIconFile(iconFilePath);
			reportDesign.setDefaultUnits(units);
			reportDesign.setTitle(reportName);
		} catch (SemanticException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set of property of report
	 *
	 * @param name
	 *            name of property
	 * @param value
	 *            value of property
	 */
	public void setPropertyReport(String name, String value) {
		try {
			reportDesign.setProperty(name, value);
		} catch (SemanticException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creation of Master page.
	 *
	 * @param name
	 *            name of master page
	 */
	public void createMasterPage(String name) {
		DesignElementHandle simpleMasterPage = reportDesign.getElementFactory().newSimpleMasterPage(name);
		try {
			reportDesign.getMasterPages().add(simpleMasterPage);
		} catch (ContentException | NameException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set of property of master page.
	 *
	 * @param property
	 *            property of master page
	 * @param value
	 *            value of property
	 */
	public void setPropertyMasterPage(Integer masterPage, String property, String value) {
		try {
			// masterPage is a position in the report's master pages, in the order createMasterPage
			// added them.
			reportDesign.getModuleHandle().getMasterPages().get(masterPage).setProperty(property, value);
		} catch (SemanticException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creation of Script DataSource.
	 */
	public void createScriptDataSource(String name) {
		dataSourceHandle = reportDesign.getElementFactory().newScriptDataSource(name);
		try {
			reportDesign.getDataSources().add(dataSourceHandle);
			// setPropertyDataSource writes to dataSourceHandle, so the handle has to be assigned
			// above first.
			setPropertyDataSource(0, "valid", "true");
		} catch (ContentException | NameException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set of property of data source.
	 *
	 * @param type
	 *            type of data source
	 * @param name
	 *            name of property
	 * @param value
	 *            value of property
	 */
	public void setPropertyDataSource(Integer type, String name, String value) {
		// Requires createScriptDataSource first. Each call adds a new user property definition and
		// then sets its value. type selects the property type from the metadata dictionary.
		MetaDataDictionary dict = MetaDataDictionary.getInstance();
		UserPropertyDefn userPropDefn = new UserPropertyDefn();
		userPropDefn.setName(name);
		userPropDefn.setType(dict.getPropertyType(type));
		try {
			dataSourceHandle.addUserPropertyDefn(userPropDefn);
			dataSourceHandle.setProperty(name, value);
		} catch (SemanticException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creation of Script DataSet.
	 *
	 * @param name
	 *            name of dataset
	 */
	public void createScriptDataset(String name) {
		// Requires createScriptDataSource first, because the data set is bound by that source's
		// name.
		dataSetHandle = reportDesign.getElementFactory().newScriptDataSet(name);
		try {
			dataSetHandle.setDataSource(dataSourceHandle.getName());
			reportDesign.getDataSets().add(dataSetHandle);
		} catch (ContentException | NameException e) {
			e.printStackTrace();
		} catch (SemanticException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set of property open in script dataset.
	 *
	 * @param code
	 *            open script
	 */
	public void setOpenCodeScriptDataset(String code) {
		// The cast holds only for a data set made by createScriptDataset.
		try {
			((ScriptDataSetHandle) dataSetHandle).setOpen(code);
		} catch (SemanticException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set of property fetch in script dataset.
	 *
	 * @param code
	 *            fetch script
	 */
	public void setFetchCodeScriptDataset(String code) {
		try {
			((ScriptDataSetHandle) dataSetHandle).setFetch(code);
		} catch (SemanticException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set of column hint in dataset for category series
	 *
	 * @param name
	 *            name of column
	 */
	public void setOutputColumnCategorySeries(String name) {
		ColumnHint ch = StructureFactory.createColumnHint();
		ch.setProperty(ColumnHint.COLUMN_NAME_MEMBER, name);
		PropertyHandle columnHint = dataSetHandle.getPropertyHandle("columnHints");
		try {
			columnHint.addItem(ch);
			// Stored for the *InReport methods: a column named month gives row["month"]. A later
			// call replaces the query but still adds another hint.
			categoryQuery = "row[\"" + name + "\"]";
		} catch (SemanticException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set of column hint in dataset for chart series
	 *
	 * @param name
	 *            name of column
	 */
	public void setOutputColumnSeries(String name) {
		ColumnHint ch = StructureFactory.createColumnHint();
		ch.setProperty(ColumnHint.COLUMN_NAME_MEMBER, name);
		PropertyHandle columnHint = dataSetHandle.getPropertyHandle("columnHints");
		try {
			columnHint.addItem(ch);
			chartSeriesQuery = "row[\"" + name + "\"]";
		} catch (SemanticException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set of result column in dataset
	 *
	 * @param name
	 *            name of column
	 * @param dataType
	 *            data type of column
	 * @param pos
	 *            position of column
	 */
	public void setResultColumn(String name, String dataType, Integer pos) {
		ResultSetColumn rs = StructureFactory.createResultSetColumn();
		rs.setColumnName(name);
		rs.setDataType(dataType);
		rs.setPosition(pos);
		PropertyHandle resultSet = dataSetHandle.getPropertyHandle("resultSet");
		try {
			resultSet.addItem(rs);
		} catch (SemanticException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creation of area chart with BIRT properties
	 *
	 * @param title
	 *            title of chart
	 * @param xTitle
	 *            title of x axis
	 * @param yTitle
	 *            title of y axis
	 */
	public void createAreaChartInReport(String title, String xTitle, String yTitle, String height, String width) {
		try {
			eih.setHeight(height);
			eih.setWidth(width);
			eih.setDataSet(dataSetHandle);
			chartBuilder = new AreaChartBuilder(title, xTitle, yTitle);
			chartBuilder.build();
			// The queries are whatever the setOutputColumn methods last stored, and null if they
			// were never called.
			chartBuilder.setQueries(categoryQuery, chartSeriesQuery);
			eih.getReportItem().setProperty("chart.instance", chartBuilder.getChart());
			reportDesign.getBody().add(eih);
		} catch (SemanticException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creation of area chart 
	 *
	 * @param title
	 *            title of chart
	 * @param xTitle
	 *            title of x axis
	 * @param yTitle
	 *            title of y axis
	 */
	@Override
	public void createAreaChart(String title, String xTitle, String yTitle, String[] categoryDataset, double[] serieDataset) {
		// Builds the chart in memory only, for embedded use, and adds nothing to the report. A
		// canvas created later picks up this builder.
		chartBuilder = new AreaChartBuilder(title, xTitle, yTitle);
		chartBuilder.build();
		chartBuilder.setDatasetSeries(categoryDataset, serieDataset);
		
	}

	/**
	 * Creation of bar chart with BIRT properties
	 *
	 * @param title
	 *            title of chart
	 * @param xTitle
	 *            title of x axis
	 * @param yTitle
	 *            title of y axis
	 */
	public void createBarChartInReport(String title, String xTitle, String yTitle, String height, String width) {
		try {
			eih.setHeight(height);
			eih.setWidth(width);
			eih.setDataSet(dataSetHandle);
			chartBuilder = new BarChartBuilder(title, xTitle, yTitle);
			chartBuilder.build();
			chartBuilder.setQueries(categoryQuery, chartSeriesQuery);
			eih.getReportItem().setProperty("chart.instance", chartBuilder.getChart());
			reportDesign.getBody().add(eih);
		} catch (SemanticException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creation of bar chart.
	 *
	 * @param title
	 *            title of chart
	 * @param xTitle
	 *            title of x axis
	 * @param yTitle
	 *            title of y axis
	 */
	public void createBarChart(String title, String xTitle, String yTitle, String[] categoryDataset, double[] serieDataset) {
		chartBuilder = new BarChartBuilder(title, xTitle, yTitle);
		chartBuilder.build();
		chartBuilder.setDatasetSeries(categoryDataset, serieDataset);
	}
	
	

	/**
	 * Creation of line chart with BIRT properties
	 *
	 * @param title
	 *            title of chart
	 * @param xTitle
	 *            title of x axis
	 * @param yTitle
	 *            title of y axis
	 */
	@Override
	public void createLineChartInReport(String title, String xTitle, String yTitle, String height, String width) {
		try {
			eih.setHeight(height);
			eih.setWidth(width);
			eih.setDataSet(dataSetHandle);
			chartBuilder = new LineChartBuilder(title, xTitle, yTitle);
			chartBuilder.build();
			chartBuilder.setQueries(categoryQuery, chartSeriesQuery);
			eih.getReportItem().setProperty("chart.instance", chartBuilder.getChart());
			reportDesign.getBody().add(eih);
		} catch (SemanticException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creation of line chart.
	 *
	 * @param title
	 *            title of chart
	 * @param xTitle
	 *            title of x axis
	 * @param yTitle
	 *            title of y axis
	 */
	@Override
	public void createLineChart(String title, String xTitle, String yTitle, String[] categoryDataset, double[] serieDataset) {
		chartBuilder = new LineChartBuilder(title, xTitle, yTitle);
		chartBuilder.build();
		chartBuilder.setDatasetSeries(categoryDataset, serieDataset);
	}
	
	/**
	 * Creation of pie chart with BIRT properties
	 *
	 * @param title
	 *            title of chart
	 */
	@Override
	public void createPieChartInReport(String title, String height, String width) {
		try {
			eih.setHeight(height);
			eih.setWidth(width);
			eih.setDataSet(dataSetHandle);
			chartBuilder = new PieChartBuilder(title);
			chartBuilder.build();
			chartBuilder.setQueries(categoryQuery, chartSeriesQuery);
			eih.getReportItem().setProperty("chart.instance", chartBuilder.getChart());
			reportDesign.getBody().add(eih);
		} catch (SemanticException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creation of pie chart.
	 *
	 * @param title
	 *            title of chart
	 */
	@Override
	public void createPieChart(String title, String[] categoryDataset, double[] serieDataset) {
		chartBuilder = new PieChartBuilder(title);
		chartBuilder.build();
		chartBuilder.setDatasetSeries(categoryDataset, serieDataset);
	}
	
	
	
	/**
	 * 
	 * Update dataset to embedded chart.
	 *
	 * @param categoryDataset
	 *            array of categories.
	 * @param serieDataset
	 *            array of values.
	 * @param composite {@link Composite}
	 */
	public void updateDataset(String[] categoryDataset, double[] serieDataset, Composite composite) {
		try {
		// The composite must already have a canvas from createCanvas. The chart can still be null
		// when no chart was built before that canvas was made.
		AbstractChartBuilder chart = canvas.get(composite).getChart();
		
			if (chart != null) {
				chart.setDatasetSeries(categoryDataset, serieDataset);
				canvas.get(composite).refresh();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown after printing so the caller sees the failure.
			throw e;
		}
	}
	
	
	/**
	 * 
	 * Update chart title to embedded chart.
	 *
	 * @param title
	 *            title of chart
	 * @param composite {@link Composite}
	 */
	public void updateChartTitle(String title, Composite composite) {
			AbstractChartBuilder chart = canvas.get(composite).getChart();	
			if (chart != null) {
				chart.setTitle(title);
				// The chart is rebuilt after the title change, then the canvas is redrawn.
				chart.build();
				canvas.get(composite).refresh();
			}			
	}

	/**
	 * Creation of output HTML chart
	 *
	 * @param classLoader
	 *         classloader
	 * @return {@link ByteArrayOutputStream}
	 */
	public ByteArrayOutputStream createOutputHTMLChart(ClassLoader classLoader) {
		// Renders the design file on disk, not the in-memory design, so saveAsReport must run
		// first. Each call creates and then destroys its own engine.
		HTMLRenderOption options = new HTMLRenderOption();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		options.setOutputStream(outputStream);
		options.setOutputFormat("html");
		// engine and design are fields that createTask reads, so both must be set before it runs.
		engine = createReportEngine();
		design = createReportRunnable();
		createTask(options, classLoader);
		return outputStream;
	}

	/**
	 * Creation of BIRT engine.
	 *
	 * @return {@link IReportEngine}
	 */
	private IReportEngine createReportEngine() {
		IReportEngineFactory factory = (IReportEngineFactory) Platform
				.createFactoryObject(IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY);
		IReportEngine engine = factory.createReportEngine(new EngineConfig());
		// Limits engine logging to warnings and above.
		engine.changeLogLevel(Level.WARNING);
		return engine;
	}

	/**
	 * Creation of BIRT runnable.
	 * 
	 * @return {@link IReportRunnable}
	 */
	private IReportRunnable createReportRunnable() {
		try {
			// Returns null when the file cannot be opened, and createTask then receives a null
			// design.
			return engine.openReportDesign(reportDesign.getFileName());
		} catch (EngineException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Creation of task to execute.
	 *
	 * @param options
	 *            {@link IRenderOption}
	 * @param classLoader
	 *            class loader
	 */
	private void createTask(IRenderOption options, ClassLoader classLoader) {

		IRunAndRenderTask task = engine.createRunAndRenderTask(design);
		// Lets report scripts resolve classes through the caller's class loader.
		task.getAppContext().put("PARENT_CLASSLOADER", classLoader);
		task.setRenderOption(options);
		try {
			task.run();
			task.close();
		} catch (EngineException e) {
			e.printStackTrace();
		}
		// Runs even when rendering failed, so each engine serves one render only.
		engine.destroy();
	}

	/**
	 * Save as report.
	 */
	public void saveAsReport() {
		try {
			// Writes to the file name given to createReport.
			reportDesign.saveAs(reportDesign.getFileName());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shutdown of BIRT platform.
	 */
	public void shutdown() {
		// Ends the platform started in createReport.
		Platform.shutdown();
	}
	
	/*
	 *  Embedded chart section START
	 */

	
	
	/**
	 * Create {@link ChartCanvas} for the given composite.
	 */
	@Override
	public void createCanvas(Composite composite, int style) {
		try {
			ChartCanvas chartCanvas = new ChartCanvas(composite, style);
			// The canvas is registered before setChart, so the map keeps it even if setting the
			// chart fails. The chart is the builder from the last create*Chart call, or null if
			// none ran.
			canvas.put(composite, chartCanvas);
			chartCanvas.setChart(chartBuilder);	
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Dispose {@link ChartCanvas}.
	 */
	@Override
	public void disposeCanvas(Composite composite) {
		ChartCanvas chartCanvas = canvas.get(composite);
		// Composites without a canvas are ignored.
		if (chartCanvas != null) {
			chartCanvas.dispose();
		}
		
	}
	
	/*
	 *  Embedded chart section END
	 */
}
