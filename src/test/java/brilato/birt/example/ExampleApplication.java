/*
 * Starts, once per JVM, an OSGi framework through Atomos and builds an e4 application context on
 * its service context, with a one-perspective model, a display-backed UISynchronize and an ASE
 * service over the class-path folder 'functions'. start caches that context in a static field, so
 * main and every test class share one framework and one context. createComposite binds the chart
 * composite to the NODE/KEY preference and the bindings sales and costs, dispatchUntil is the loop
 * the tests wait with, and writeReport drives the IBIRTService report calls from data source to
 * chart before saving and rendering HTML.
 */
package brilato.birt.example;

import brilato.ase.service.ASEService;
import brilato.ase.service.IASEService;
import brilato.birt.service.IBIRTService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import org.apache.felix.atomos.Atomos;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.eclipse.EclipsePlatform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.internal.workbench.ModelServiceImpl;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.impl.ApplicationFactoryImpl;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspectiveStack;
import org.eclipse.e4.ui.model.application.ui.advanced.impl.AdvancedFactoryImpl;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.model.application.ui.basic.impl.BasicFactoryImpl;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.launch.Framework;

/**
 * Example e4 application: starts the e4 platform from the class path, builds
 * the application's context as the workbench would and shows the charts of
 * the example ASE functions in a {@link brilato.birt.composite.BIRTComposite}.
 * Given a folder, it also writes a report design and its HTML there.
 */
public class ExampleApplication {

	/**
	 * NODE names both the preference node and the framework's storage folder; KEY holds a
	 * semicolon-separated list of function names, and CHARTS is the list used in main and the
	 * tests.
	 */
	public static final String NODE = "brilato.birt.example";
	public static final String KEY = "charts";
	public static final String CHARTS = "barChart;pieChart";
	public static final String PERSPECTIVE = "brilato.birt.example.perspective";

	/**
	 * Set only when start gets to its end; later calls return it without starting another
	 * framework.
	 */
	private static IEclipseContext applicationContext;

	public static void main(String[] args) throws Exception {
		IEclipseContext context = start();
		IBIRTService birtService = context.get(IBIRTService.class);
		// With a folder argument, the report is written before the window opens.
		if (args.length > 0) {
			writeReport(birtService, new File(args[0]));
		}
		// Put before the composite is built, so it starts with both charts.
		InstanceScope.INSTANCE.getNode(NODE).put(KEY, CHARTS);
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setText("BIRT charts");
		shell.setLayout(new FillLayout());
		shell.setSize(900, 450);
		createComposite(birtService, shell);
		shell.open();
		// Runs the SWT loop until the shell is closed, sleeping while no event is queued; shutdown
		// and exit follow only after that.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		birtService.shutdown();
		System.exit(0);
	}

	public static void createComposite(IBIRTService birtService, Shell shell) {
		// BIRTCompositeTest takes the built composite as the shell's first child.
		birtService.createBIRTCompositeBuilder()
			.setModule("example")
			.setNode(NODE)
			.setKey(KEY)
			.setModuleBindingStructure("sales;costs")
			.setParent(shell)
			.setStyle(SWT.NONE)
			.build();
	}

	/**
	 * Start of the e4 platform with Atomos, then of the application's context.
	 *
	 * @return the application's context
	 */
	public static synchronized IEclipseContext start() throws Exception {
		// Together with synchronized, this makes concurrent and repeated callers get the one
		// context.
		if (applicationContext != null) {
			return applicationContext;
		}
		Map<String, String> config = new HashMap<>();
		// Storage under the temp directory is wiped when the framework is first initialized, so
		// bundle state from an earlier run is not reused.
		config.put("org.osgi.framework.storage", new File(System.getProperty("java.io.tmpdir"), NODE).getPath());
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		// preferences live in memory only
		config.put("osgi.instance.area", "@none");
		// Atomos hands each bundle's headers found on the class path to fixHeaders before
		// installing it.
		Framework framework = Atomos.newAtomos(ExampleApplication::fixHeaders).newFramework(config);
		framework.start();
		// BIRT runs on this OSGi platform, as its bundles would set it there
		Platform.setPlatform(new EclipsePlatform(framework.getBundleContext(), ExampleApplication.class.getClassLoader()));
		// A child of the OSGi service context, so OSGi services can also be looked up through it.
		IEclipseContext context = EclipseContextFactory.getServiceContext(framework.getBundleContext())
				.createChild("application");

		// A minimal model: one trimmed window holding a stack with the example perspective
		// selected, which BIRTCompositeTest reads back as the active perspective.
		MApplication application = ApplicationFactoryImpl.eINSTANCE.createApplication();
		MWindow window = BasicFactoryImpl.eINSTANCE.createTrimmedWindow();
		MPerspectiveStack perspectiveStack = AdvancedFactoryImpl.eINSTANCE.createPerspectiveStack();
		MPerspective perspective = AdvancedFactoryImpl.eINSTANCE.createPerspective();
		perspective.setElementId(PERSPECTIVE);
		perspectiveStack.getChildren().add(perspective);
		perspectiveStack.setSelectedElement(perspective);
		window.getChildren().add(perspectiveStack);
		application.getChildren().add(window);
		// BIRTServiceProviderTest expects the BIRT service to be set locally in this context,
		// reached through application.getContext().
		application.setContext(context);
		context.set(MApplication.class, application);
		context.set(EModelService.class, new ModelServiceImpl(context));
		// Display.getDefault() creates the display on the calling thread if none exists, making
		// that thread the UI thread for this UISynchronize.
		context.set(UISynchronize.class, new DisplaySynchronize(Display.getDefault()));
		// new File(URI) needs a file URI, so the functions folder must be a plain directory on the
		// class path, not inside a jar.
		File functions = new File(ExampleApplication.class.getResource("functions").toURI());
		context.set(IASEService.class, new ASEService(functions, context));
		// Made the default context for injection only after all services above are set.
		ContextInjectionFactory.setDefault(context);
		applicationContext = context;
		return context;
	}

	/**
	 * Runs the event loop until the condition holds or the time is over.
	 *
	 * @return whether the condition holds
	 */
	public static boolean dispatchUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		Display display = Display.getDefault();
		// The condition is tested before any wait, so one that already holds returns true at once,
		// even with millis 0.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The deadline is only checked while the condition is false, so a timeout gives false.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			if (!display.readAndDispatch()) {
				// A 10 ms sleep instead of display.sleep() keeps the loop waking to re-check the
				// condition and the deadline when no events come.
				Thread.sleep(10);
			}
		}
		return true;
	}

	/**
	 * Header fixes: e4.core.di requires the bundle javax.annotation, and
	 * commons-jxpath imports packages that nothing here exports.
	 */
	private static Optional<Map<String, String>> fixHeaders(String location, Map<String, String> headers) {
		String name = headers.get("Bundle-SymbolicName");
		Map<String, String> fixed = new HashMap<>(headers);
		// Renaming the jakarta API bundle lets a requirement on the bundle javax.annotation
		// resolve to it.
		if ("jakarta.annotation-api".equals(name)) {
			fixed.put("Bundle-SymbolicName", "javax.annotation");
		} else if ("org.apache.commons.jxpath".equals(name)) {
			// Each import entry that starts with one of the three prefixes, up to the next comma,
			// gets ';resolution:=optional' appended; e.g. 'org.jdom;version=1.0' becomes
			// 'org.jdom;version=1.0;resolution:=optional'.
			fixed.put("Import-Package", headers.get("Import-Package")
					.replaceAll("((javax\\.servlet|org\\.apache\\.commons\\.beanutils|org\\.jdom)[^,]*)", "$1;resolution:=optional"));
		} else {
			// Empty keeps every other bundle's headers as they are.
			return Optional.empty();
		}
		return Optional.of(fixed);
	}

	/**
	 * Writes a report design with a script data set and a bar chart, then its
	 * HTML, in the folder.
	 */
	public static File writeReport(IBIRTService birtService, File folder) throws IOException {
		File design = new File(folder, "sales.rptdesign");
		birtService.createReport(design.getAbsolutePath());
		// The calls go from report to master page, script data source and data set, then result
		// columns, the columns the chart uses and the chart itself, before saving.
		birtService.setInitialPropertiesReport("Sales", "Sales by region", "", "in");
		birtService.createMasterPage("Simple MasterPage");
		birtService.setPropertyMasterPage(0, "type", "a4");
		birtService.createScriptDataSource("Data Source");
		birtService.createScriptDataset("Data Set");
		// In a BIRT script data set the open code runs once and fetch runs per row until it
		// returns false, so this set has four rows.
		birtService.setOpenCodeScriptDataset("i = 0; regions = ['North', 'South', 'East', 'West']; sales = [40, 25, 20, 15];");
		birtService.setFetchCodeScriptDataset("if (i >= regions.length) return false;"
				+ " row['region'] = regions[i]; row['sales'] = sales[i]; i++; return true;");
		// Column positions 1 and 2, typed string and float.
		birtService.setResultColumn("region", "string", 1);
		birtService.setResultColumn("sales", "float", 2);
		// region feeds the category series and sales the value series of the chart.
		birtService.setOutputColumnCategorySeries("region");
		birtService.setOutputColumnSeries("sales");
		birtService.createBarChartInReport("Sales by region", "Region", "Sales", "3in", "5in");
		birtService.saveAsReport();
		File html = new File(folder, "sales.html");
		// try-with-resources closes the file even if rendering fails.
		try (FileOutputStream output = new FileOutputStream(html)) {
			birtService.createOutputHTMLChart(ExampleApplication.class.getClassLoader()).writeTo(output);
		}
		return html;
	}

	/**
	 * {@link UISynchronize} on the SWT display, as the workbench gives it.
	 */
	private static class DisplaySynchronize extends UISynchronize {

		private final Display display;

		DisplaySynchronize(Display display) {
			this.display = display;
		}

		@Override
		public void syncExec(Runnable runnable) {
			display.syncExec(runnable);
		}

		@Override
		public void asyncExec(Runnable runnable) {
			display.asyncExec(runnable);
		}

		@Override
		protected boolean isUIThread(Thread thread) {
			// Compares with the display's own thread, so every other thread counts as not the UI
			// thread.
			return display.getThread() == thread;
		}

		@Override
		protected void showBusyWhile(Runnable runnable) {
			runnable.run();
		}

		@Override
		protected boolean dispatchEvents() {
			// Returns whether an event was dispatched, as readAndDispatch does.
			return display.readAndDispatch();
		}
	}
}
