/*
 * Builds a BIRTServiceProvider with injection from the context that asked for the service. It then
 * stores the result in the application context before returning it.
 */
package brilato.birt.provider;

import brilato.birt.service.IBIRTService;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;

/**
 * Creates the BIRT service on demand and registers it in the application
 * context.
 */
public class BIRTServiceContextFunction extends ContextFunction {
	@Override	
	public Object compute(IEclipseContext context, String contextKey) {
		IBIRTService birtService = ContextInjectionFactory
				.make(BIRTServiceProvider.class, context);
	    // The asking context must be able to supply an MApplication, because its context is read
	    // on the next line.
	    MApplication application= context.get(MApplication.class);
	    IEclipseContext applicationContext = application.getContext();
	    // Lookups made through the application context now get this instance back.
	    applicationContext.set(IBIRTService.class, birtService);
		return birtService;
	}
}
