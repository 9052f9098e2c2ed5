/*
 * Shows one child composite per chart, where each chart is a script function named in a
 * semicolon-separated preference value. Creating the chart, checking its visibility, reading its
 * bindings and updating it are all delegated to that function through the script service, with a
 * method parameter that picks the action. The preference value is kept in line with the known
 * function names. A preference listener then adds and removes charts when the list changes.
 * Script, binding and workspace events regenerate the affected charts. Regeneration is postponed
 * through needRefresh while another perspective is shown or a group update is running. Updates run
 * as UpdateBIRTChartJob instances, and their completion asks for a layout on the UI thread.
 */
package brilato.birt.composite;

import brilato.ase.Function;
import brilato.ase.RunnableScript;
import brilato.ase.service.IASEService;
import brilato.birt.composite.job.UpdateBIRTChartJob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.preferences.BundleDefaultsScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.osgi.service.prefs.BackingStoreException;

public class BIRTComposite extends Composite {
	
	/**
	 * Optional injection key for the FillLayout direction; when it is absent the layout falls back
	 * to DEFAULT_POSITION.
	 */
	public static final String POSITION = "POSITION";
	public static final String MODULE_NAME = "MODULE_NAME";
	public static final String PREFERENCE_STRUCTURE_MODULE_BINDING_KEY = "STRUCTURE_MODULE_BINDING_KEY";
	public static final String PREFERENCE_NODE = "PREFERENCE_NODE";
	public static final String PREFERENCE_KEY = "PREFERENCE_KEY";
	public static final Integer DEFAULT_POSITION = SWT.HORIZONTAL;
	public static final String CHARTS_SEPARATOR = ";";
    public static final String PARENT = "PARENT";
    public static final String STYLE = "STYLE";
    public static final String COMPOSITE = "composite";
    public static final String METHOD = "method";
    public static final String MODULE_BINDING_STRUCTURE = "moduleBinding";
    /**
     * These method values include their own single quotes and are passed as parameters, whereas
     * the composite and the binding structure go in as variables.
     */
    public static final String CREATE = "'create'";
    public static final String UPDATE = "'update'";
    public static final String VALID_BINDINGS = "'validBindings'";
    public static final String GET_BINDINGS = "'getBindings'";
    public static final String VALUES_BINDINGS = "'valuesBindings'";
    
	/**
	 * One child composite per chart name; charts, chartsBindings, updateJobs, counters and
	 * needRefresh share the same keys and are cleared together in removeChart.
	 */
	private Map<String, Composite> composites;
	/**
	 * Element id of the perspective that was active at construction; later perspective switches
	 * are compared with it to set active.
	 */
	private String perspective;
	@Inject
	private UISynchronize sync;
	@Inject
	private EModelService modelService;
	@Inject
	private IASEService aseService;
	@Inject
	private IEclipseContext context;
	@Inject @Optional @Named(POSITION)
	private Integer position;
	@Inject @Named(MODULE_NAME)
	private String moduleName;
	@Inject @Named(PREFERENCE_NODE)
	private String node;
	@Inject @Named(PREFERENCE_KEY)
	private String key;
	@Inject @Named(PREFERENCE_STRUCTURE_MODULE_BINDING_KEY)
	private String structure;
	private IEclipsePreferences preferences;
	private List<String> charts;
	private Map<String, String[]> chartsBindings;
	private Map<String, UpdateBIRTChartJob> updateJobs;
	/**
	 * Counts interrupted joins per chart so that cancelUpdateBIRTChartJob stops retrying after 10
	 * of them.
	 */
	private Map<String, AtomicInteger> counters;
	/**
	 * True means a regeneration was skipped and refresh has to run it later; false means the chart
	 * is up to date or hidden.
	 */
	private Map<String, Boolean> needRefresh;
	/**
	 * While true, preference changes and deletion events do not change the chart list.
	 */
	private boolean loadingWorkspace;
	/**
	 * While true, regenerations are only recorded in needRefresh and refresh does nothing.
	 */
	private boolean aseGroupUpdate;
	private boolean active;
		
    @Inject
	public BIRTComposite(@Named(PARENT) Composite parent, @Named(STYLE) int style) {
		super(parent, SWT.NONE);
		charts = new ArrayList<String>();
		composites = new HashMap<String, Composite>();
		chartsBindings = new HashMap<String, String[]>();
		updateJobs = new HashMap<String, UpdateBIRTChartJob>();
		counters = new HashMap<String, AtomicInteger>();
		needRefresh = new HashMap<String, Boolean>();
    	loadingWorkspace = false;
    	aseGroupUpdate = false;
    	active = true;
	}
    
    /**
     * Runs after field injection, so the context, services, preference node and key are available
     * here.
     */
    @PostConstruct
    public void createControls() {   
    	discoverPerspective();
    	createLayout();
    	readFunctionsName();
    }
    
    private void discoverPerspective() {   
    	MWindow window = context.get(MApplication.class).getChildren().get(0);
        MPerspective activePerspective = modelService.getActivePerspective(window);
        perspective = activePerspective.getElementId();
    }
    
    private void createLayout() {
	    // The position is optional, so a missing value becomes horizontal.
	    if (position == null)
	        position = DEFAULT_POSITION;
	    setLayout(new FillLayout(position));
    }
    
    private void readFunctionsName() {
    	getPreferencesNode();
	    addPreferenceChangeListener();
	    setPreferenceValidFunctions();
    }
    
    private void getPreferencesNode() {
    	this.preferences = InstanceScope.INSTANCE.getNode(node);
    }
    
    private void addPreferenceChangeListener() {
    	// The listener reruns the validation on every change to the node, including the changes
    	// that setPreferenceValidFunctions writes itself; disposed composites are skipped so no
    	// children are added to them.
    	preferences.addPreferenceChangeListener(event -> {
    		if(!isDisposed()) {
    			setPreferenceValidFunctions();
    		}	
    	});
    }
    
    /**
     * Example: if the value is "b;x;a" and only a and b are known functions, newValue becomes
     * "a;b", which differs, so it is written back. The listener then fires again, finds "a;b"
     * equal, and calls setCharts([a, b]). An empty value is replaced by the bundle default in the
     * same way, and if there is no default the chart list is emptied.
     */
    private void setPreferenceValidFunctions() {
    	if(!loadingWorkspace) {
    		String value = getPreferencesValue(key);
        	if(value == null || value.isEmpty()) {
        		String defaultValue = getPreferencesDefaultValue(key);
    	    	if(defaultValue == null || defaultValue.isEmpty()) {
    	    		this.setCharts(new ArrayList<String>());
    	    	} else {
    	    		putPreference(key, defaultValue);
    	    	}
        	} else {
        		List<String> newCharts = Arrays.asList(value != null ? value.split(CHARTS_SEPARATOR) : new String[] {});
        		// Keeps known function names that appear in the preference and sorts them
        		// alphabetically, so unknown names are dropped and the order is normalised.
        		String newValue = aseService.getFunctions().values().stream()
        				.map(f -> f.getName()).filter(newCharts::contains).sorted((f1, f2) -> f1.compareTo(f2))
            			.collect(Collectors.joining(CHARTS_SEPARATOR));
        		// Charts are applied only once the stored string is already normalised; otherwise
        		// the rewrite triggers the listener, which applies them.
        		if(newValue.equals(value))
        			this.setCharts(newCharts);
        		else
        			putPreference(key, newValue);
        	}
    	}
    }
    
    private String getPreferencesValue(String key) {
    	return preferences.get(key, null);
    }
    
    private String getPreferencesDefaultValue(String key) {
    	return BundleDefaultsScope.INSTANCE.getNode(node).get(key, null);
    }
    
    private void putPreference(String key, String value) {
    	preferences.put(key, value);
    	// Flushing persists the node; a BackingStoreException is swallowed and the value stays set
    	// in memory.
    	try {
    		preferences.flush();
		} catch (BackingStoreException e) {
		}
    }
    
    /**
     * Removes charts that are gone before it creates the ones that are new; the new children are
     * created in the order of the new list.
     */
    private void setCharts(List<String> newCharts) {
    	if(isNewChartSet(newCharts)) {
    		findUniqueInSource(charts, newCharts).forEach(this::removeChart);
    		findUniqueInSource(newCharts, charts).forEach(this::createChart);
    		this.charts = newCharts;
    		this.requestLayout();
    	}	
    }
    
    /**
     * Compares the lists by size and membership only. For example, [a, b] against [b, a] returns
     * false, so no rebuild happens and charts keeps its old order.
     */
    private boolean isNewChartSet(List<String> newCharts) {
    	if (charts == null && newCharts == null) {
    		return false;
    	} else if (charts == null || newCharts == null) {
    		return true;
    	} else if(charts.size() != newCharts.size()) {
    		return true;
    	} else {
    		for(String chart : charts)
    			if(!newCharts.contains(chart))
    				return true;
    	}
    	return false;
    }
    
    /**
     * Returns the members of source that are not in other, in source order.
     */
    private static List<String> findUniqueInSource(List<String> source, List<String> other) {
    	return source.stream().filter(chart -> !other.contains(chart)).collect(Collectors.toList());  
    }
    
    /**
     * The job entry is removed before the composite is disposed, so a job that finishes later is
     * skipped by the updateJobs check in updateChart.
     */
    private void removeChart(String chart){
    	cancelUpdateBIRTChartJob(chart);
    	chartsBindings.remove(chart);
    	updateJobs.remove(chart);
    	counters.remove(chart);
    	Composite composite = composites.get(chart);
    	composite.dispose();
    	composites.remove(chart);
    	needRefresh.remove(chart);
    }
    
    /**
     * Cancels the job, then waits for it to end. Each interruption adds one to the counter and
     * tries again; after 10 interruptions it stops waiting and resets the counter.
     */
    private void cancelUpdateBIRTChartJob(String chart) {
    	UpdateBIRTChartJob updateBIRTChartJob = updateJobs.get(chart);
    	if(updateBIRTChartJob != null) {
    		AtomicInteger counter = counters.get(chart);
    		if(counter == null) {
    			counter = new AtomicInteger(0);
    			counters.put(chart, counter);
    		}
    		updateBIRTChartJob.cancel();
    		if(counter.get() < 10) {
    			try {
					updateBIRTChartJob.join();
					counter.set(0);
					updateBIRTChartJob = null;
				} catch (InterruptedException e) {
					counter.incrementAndGet();
					cancelUpdateBIRTChartJob(chart);
				}
    		} else {
    			updateBIRTChartJob = null;
    			counter.set(0);
    		}		
    	}
    }
    
    /**
     * The composite has to exist before any script receives it; bindings are read here and again
     * inside regenerateChart.
     */
    private void createChart(String chart) {
    	createChartComposite(chart);
    	setChartVisibility(chart);
    	createBIRTChart(chart);
    	readChartBindings(chart);
    	regenerateChart(chart);
    }
    
    private void createChartComposite(String chart) {
    	Composite composite = new Composite(this, SWT.NONE);
    	GridLayoutFactory.fillDefaults().margins(0,0).applyTo(composite);
    	composites.put(chart, composite);
    }
    
    private void setChartVisibility(String chart) {
    	Composite composite = composites.get(chart);
    	// The script is asked with 'validBindings' whether the chart can be shown; a null result
    	// hides the composite.
    	RunnableScript visible = (RunnableScript) aseService.createExecutionBuilder()
    			.setFunction(chart)
    			.putVariable(COMPOSITE, composite)
    			.putParameter(METHOD, VALID_BINDINGS)
    			.putVariable(MODULE_BINDING_STRUCTURE, structure)
    			.execute();
    	composite.setVisible(visible.getResult() != null ? (boolean) visible.getResult() : false);
    }
    
    private void createBIRTChart(String chart) {
    	aseService.createExecutionBuilder()
    		.setFunction(chart)
    		.putVariable(COMPOSITE, composites.get(chart))
    		.putParameter(METHOD, CREATE)
    		.putVariable(MODULE_BINDING_STRUCTURE, structure)
    		.execute();
    }
    
    /**
     * The script's 'getBindings' answer must be a String array; these names decide which binding
     * events regenerate this chart.
     */
    private void readChartBindings(String chart) {
    	RunnableScript runnableBindings = (RunnableScript) aseService.createExecutionBuilder()
    			.setFunction(chart)
    			.putVariable(COMPOSITE, composites.get(chart))
    			.putParameter(METHOD, GET_BINDINGS)
    			.putVariable(MODULE_BINDING_STRUCTURE, structure)
    			.execute();
    	String[] bindings = (String[]) runnableBindings.getResult();
    	chartsBindings.put(chart, bindings);
    }
    
    /**
     * Any running update is cancelled first. When the perspective is inactive or a group update is
     * running, the chart is only flagged for refresh. A hidden chart is marked up to date and gets
     * no update job.
     */
    private void regenerateChart(String chart){
    	cancelUpdateBIRTChartJob(chart);
    	if(active && !aseGroupUpdate) {
    		readChartBindings(chart);
        	setChartVisibility(chart);
        	if(composites.get(chart).getVisible()) {
            	updateChartAsync(chart);
        	} else {
        		needRefresh.put(chart, false);
        	}
    	} else {
    		needRefresh.put(chart, true);
    	}
    }

    
    /**
     * The job is stored before it is scheduled, so cancelUpdateBIRTChartJob and updateChart can
     * find it.
     */
    private void updateChartAsync(String chart) {
    	UpdateBIRTChartJob updateJob = createUpdateBIRTChartJob(chart);
    	updateJobs.put(chart, updateJob);
    	updateJob.addJobChangeListener(new JobChangeAdapter() {
    		@Override
            public void done(IJobChangeEvent event) {
    			// updateChart passes the layout request to the UI thread through UISynchronize.
    			updateChart(chart);
    			needRefresh.put(chart, false);
            }
    	});
    	updateJob.schedule();
    }
    
    private UpdateBIRTChartJob createUpdateBIRTChartJob(String chart) {
    	// A throwaway child context carries the function name, composite, 'update' method and
    	// structure into the job's injection and is disposed once the job exists.
    	IEclipseContext staticContext = context.createChild();
		
    	staticContext.set(COMPOSITE, composites.get(chart));
    	staticContext.set(METHOD, UPDATE);
    	staticContext.set(UpdateBIRTChartJob.FUNCTION, chart); 
    	staticContext.set(MODULE_BINDING_STRUCTURE, structure);
 
    	UpdateBIRTChartJob job = ContextInjectionFactory.make(UpdateBIRTChartJob.class, context, staticContext);
 
    	staticContext.dispose();
    	return job;
    }
    
    private void updateChart(String chart) {
		sync.asyncExec(() -> {
			// A missing job entry means the chart was removed in the meantime, and the disposed
			// check covers a composite that was already torn down.
			if(updateJobs.get(chart) != null) {
				Composite composite = composites.get(chart);
				if(composite != null && !composite.isDisposed()) {
					composite.requestLayout();
				}
			}
		});
    }
    
    @Inject @Optional
    private void subscribeTopicRepositoryCodeUpdated(@UIEventTopic("ASE/REPOSITORY/CODE") Map<String, String> event) {
    	// Any repository code change regenerates every chart, as do snippet changes below.
    	regenerateCharts();
    }
    
    private void regenerateCharts() {
    	charts.forEach(this::regenerateChart);
    }
	
    @Inject @Optional
	private void subscribeTopicSnippetCodeUpdated(@UIEventTopic("ASE/SNIPPET/CODE") Map<String, String> event) {
		regenerateCharts();
	}
	
	@Inject @Optional
	private void subscribeTopicModuleCodeUpdated(@UIEventTopic("ASE/MODULE/CODE") Map<String, String> event) {
		// Module code changes only matter when the event names this composite's own module.
		if(moduleName.equals(event.get("name"))) {
			regenerateCharts();
		}
	}
	
	@Inject @Optional
	private void subscribeTopicFunctionCodeUpdated(@UIEventTopic("ASE/FUNCTION/CODE") Map<String, String> event) {
		// The event carries a function file key; an unknown key gives null, which matches no
		// chart.
		String function = getFunctionName(event.get("name"));
		if(charts.contains(function)) {
			regenerateChart(function);
		}
	}
	
	private String getFunctionName(String functionFile) {
		Function function = aseService.getFunctions().get(functionFile); 
		return function != null ? function.getName() : null;
	}
	
	@Inject @Optional
	private void subscribeTopicModuleBindingUpdated(@UIEventTopic("ASE/BINDING/*") Map<String, String> event) {
		// Regenerates every chart whose last read bindings contain the changed binding name.
		String binding = event.get("name");
		for(String chart : charts) {
			String[] bindings = chartsBindings.get(chart);
			if(bindings != null && Arrays.asList(bindings).contains(binding)) {
				regenerateChart(chart);
			}
		}
	}
	
	@Inject @Optional
	private void subscribeTopicASEGroupUpdates(@UIEventTopic("ASE/GROUP_UPDATES") Map<String, String> event) {
		// A missing or non-true flag parses as false, which ends the group and replays postponed
		// regenerations.
		aseGroupUpdate = Boolean.parseBoolean(event.get("grouped"));
		refresh();
	}
		
	@Inject @Optional
	private void subscribeTopicModuleBindingStructureUpdates(@UIEventTopic("ASE/BINDING_STRUCTURE") String event) {
		// Only charts already flagged in needRefresh are regenerated by refresh, so the new
		// structure reaches the others on their next regeneration.
		structure = event;
		refresh();
	}
	
	@Inject @Optional
	public void subscribeTopicSelectedElement(@UIEventTopic("org/eclipse/e4/ui/model/ui/ElementContainer/selectedElement/*") Map<String, String> event) {
		Object value = event.get("NewValue");
		// Only perspective switches matter; charts are active only while the perspective recorded
		// at construction is shown.
		if (value instanceof MPerspective) {
			String activePerspective = ((MPerspective) value).getElementId();
			active = activePerspective.equals(perspective);
			refresh();
        }
	}
	
	public void refresh() {
		for(String chart : charts) {
			// Does nothing during a group update; otherwise it regenerates only the charts that
			// were flagged.
			if(!aseGroupUpdate && chartNeedRefresh(chart)) {
				regenerateChart(chart);
			}
		}
	}
	
	private boolean chartNeedRefresh(String chart) {
		Boolean result = needRefresh.get(chart); 
		// A chart with no entry counts as up to date, and that false value is stored.
		if(result == null) {
			result = false;
			needRefresh.put(chart, result);
		}
		return result;
	}
	
	@Inject @Optional
	private void subscribeTopicWorkspaceFunctionDeleted(@UIEventTopic("WORKSPACE/FUNCTION/DELETED") Map<String, String> event) {
		setPreferenceValidFunctions();
	}
	
	@Inject @Optional
	private void subscribeTopicWorkspaceChanged(@UIEventTopic("WORKSPACE/CHANGED") Map<String, String> event) {
		// STATUS "PRE" stops chart list changes until a later event with another status arrives,
		// and that event re-checks the preference.
		loadingWorkspace = "PRE".equals(event.get("STATUS"));
		setPreferenceValidFunctions();
	}
	
	@Override
	public void dispose() {
		// Each chart's job is cancelled and its child composite disposed before the composite
		// itself is disposed.
		charts.forEach(this::removeChart);
		super.dispose();
	}
    
    
}
