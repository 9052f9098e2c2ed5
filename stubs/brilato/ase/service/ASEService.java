/*
 * Stand-in for the ASE scripting plug-in (brilato.ase), which no registry
 * serves: functions are the JavaScript files of one folder, run with Rhino,
 * seeing the e4 context of the service as "context".
 */
package brilato.ase.service;

import brilato.ase.Function;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.e4.core.contexts.IEclipseContext;

public class ASEService implements IASEService {

	public static final String SCRIPT_EXTENSION = ".js";

	private final File folder;
	private final IEclipseContext context;

	public ASEService(File folder, IEclipseContext context) {
		this.folder = folder;
		this.context = context;
	}

	@Override
	public Map<String, Function> getFunctions() {
		Map<String, Function> functions = new TreeMap<>();
		for (String file : folder.list((dir, name) -> name.endsWith(SCRIPT_EXTENSION))) {
			functions.put(file, new Function(file.substring(0, file.length() - SCRIPT_EXTENSION.length())));
		}
		return functions;
	}

	@Override
	public Function getFunctionByName(String name) {
		return getFunctions().get(name + SCRIPT_EXTENSION);
	}

	@Override
	public ExecutionBuilder createExecutionBuilder() {
		return new ExecutionBuilder(folder, context);
	}
}
