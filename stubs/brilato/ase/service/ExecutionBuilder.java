/*
 * Stand-in for the ASE scripting plug-in (brilato.ase), which no registry
 * serves: names the function to run, its variables and its parameters.
 */
package brilato.ase.service;

import brilato.ase.RunnableScript;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.e4.core.contexts.IEclipseContext;

public class ExecutionBuilder {

	public static final String CONTEXT = "context";

	private final File folder;
	private final Map<String, Object> variables = new HashMap<>();
	private final Map<String, String> parameters = new LinkedHashMap<>();
	private String function;

	ExecutionBuilder(File folder, IEclipseContext context) {
		this.folder = folder;
		variables.put(CONTEXT, context);
	}

	public ExecutionBuilder setFunction(String function) {
		this.function = function;
		return this;
	}

	public ExecutionBuilder putVariable(String name, Object value) {
		variables.put(name, value);
		return this;
	}

	/**
	 * @param value JavaScript source assigned to the name
	 */
	public ExecutionBuilder putParameter(String name, String value) {
		parameters.put(name, value);
		return this;
	}

	/**
	 * Runs the function's script in the calling thread.
	 *
	 * @return the {@link RunnableScript} holding the result
	 */
	public Object execute() {
		try {
			String source = Files.readString(new File(folder, function + ASEService.SCRIPT_EXTENSION).toPath());
			RunnableScript script = new RunnableScript(function, source, variables, parameters);
			script.run();
			return script;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
