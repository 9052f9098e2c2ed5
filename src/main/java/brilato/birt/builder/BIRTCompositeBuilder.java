/*
 * Collects the settings for a BIRTComposite fluently, then creates it through Eclipse dependency
 * injection. build puts each setting under one of BIRTComposite's named keys in a child context
 * and passes that to ContextInjectionFactory, which fills the composite's constructor and fields.
 */
package brilato.birt.builder;

import brilato.birt.composite.BIRTComposite;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class BIRTCompositeBuilder {
		

	/**
	 * Unset values stay null and are still placed in the context, so the named injection in
	 * BIRTComposite receives null for them.
	 */
	private String module = null;
	private String node = null;
	private String key = null;
	private String moduleBindingStructure = null;
	private Composite parent = null;
	private int style = SWT.NONE;
	
	/**
	 * Filled only when the builder itself is created by injection; build dereferences it.
	 */
	@Inject
	private IEclipseContext context;
	
	@Inject
	public BIRTCompositeBuilder() {
		
	}
	
	public BIRTCompositeBuilder setModule(String module) {
		this.module = module;
		return this;
	}
	
	public BIRTCompositeBuilder setNode(String node) {
		this.node = node;
		return this;
	}
	public BIRTCompositeBuilder setKey(String key) {
		this.key = key;
		return this;
	}
	
	public BIRTCompositeBuilder setModuleBindingStructure(String structure) {
		this.moduleBindingStructure = structure;
		return this;
	}

	public BIRTCompositeBuilder setParent(Composite parent) {
		this.parent = parent;
		return this;
	}
	
	public BIRTCompositeBuilder setStyle(int style) {
		this.style = style;
		return this;
	}
	
	public BIRTComposite build() {		
		// A child context holds the values only for this one construction, without adding them to
		// the shared context.
		IEclipseContext compositeContext = context.createChild();
		
		compositeContext.set(BIRTComposite.MODULE_NAME, module);
		compositeContext.set(BIRTComposite.PREFERENCE_NODE, node);
    	compositeContext.set(BIRTComposite.PREFERENCE_KEY, key);
    	compositeContext.set(BIRTComposite.PREFERENCE_STRUCTURE_MODULE_BINDING_KEY, moduleBindingStructure);
    	compositeContext.set(BIRTComposite.PARENT, parent);
    	compositeContext.set(BIRTComposite.STYLE, style);
    	// Marks the structure key as changeable in this context.
    	compositeContext.declareModifiable(BIRTComposite.PREFERENCE_STRUCTURE_MODULE_BINDING_KEY);
    	
    	// The child is given as the static context, so its named values are resolved ahead of
    	// those in the injected context.
    	BIRTComposite result = ContextInjectionFactory.make(BIRTComposite.class, context, compositeContext);
 
    	// Disposed once make returns; by then the values have already been injected into the new
    	// composite.
    	compositeContext.dispose();
		
		return result;
	}
	
}
