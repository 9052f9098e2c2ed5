/*
 * Runs a background job that calls a named function through the ASE service, but only when the
 * service can look that function up. The composite, function name, method and module binding are
 * injected into the fields by name, with the public constants as the keys. The composite and
 * module binding are passed to the call as variables and the method as a parameter. The job
 * reports OK whether or not the function was found.
 */
package brilato.birt.composite.job;

import brilato.ase.service.IASEService;
import brilato.birt.l10n.Messages;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.swt.widgets.Composite;

public class UpdateBIRTChartJob extends Job {
	
	public static final String COMPOSITE = "composite";
	
	public static final String METHOD = "method";
	
	public static final String FUNCTION = "function";
	
	public static final String MODULE_BINDING_STRUCTURE = "moduleBinding";

	@Inject
	private IASEService aseService;
	
	@Inject 
	@Named(COMPOSITE)
	private Composite composite;
	
	@Inject  
	@Named(FUNCTION)
	private String functionName;
	
	@Inject  
	@Named(METHOD)
	private String method;	
	
	@Inject	
	@Named(MODULE_BINDING_STRUCTURE)
	private String moduleBinding;	
	
    /**
     * The job's display name is the translated update_birt_chart message.
     */
    @Inject
    public UpdateBIRTChartJob(@Translation Messages messages) {
	   super(messages.update_birt_chart);	   
   }

	@Override
	protected IStatus run(IProgressMonitor monitor) {	
		// Any result of the call is dropped, so the status never shows whether the function ran.
		performASEExecution();
		return Status.OK_STATUS;
	}
	
	private void performASEExecution() {
		if (validFunction()) {
			aseService
			.createExecutionBuilder()
			.setFunction(functionName)
			.putVariable(COMPOSITE, composite)
			.putParameter(METHOD, method)
			.putVariable(MODULE_BINDING_STRUCTURE, moduleBinding)
			.execute();
		}
	}
	
	private boolean validFunction() {
		// A null lookup result means the function is unknown, and the call is skipped.
		if (aseService.getFunctionByName(functionName) != null) {
			return true;
		} else {
			return false;
		}
	}

	

	@Override
	protected void canceling() {
		super.canceling();
	}
}
