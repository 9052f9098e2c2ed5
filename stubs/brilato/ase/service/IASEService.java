/*
 * Stand-in for the ASE scripting plug-in (brilato.ase), which no registry
 * serves: the scripting service as the BIRT composite calls it.
 */
package brilato.ase.service;

import brilato.ase.Function;

import java.util.Map;

public interface IASEService {

	/**
	 * @return the functions by the name of their file
	 */
	Map<String, Function> getFunctions();

	/**
	 * @return the function, or null when unknown
	 */
	Function getFunctionByName(String name);

	ExecutionBuilder createExecutionBuilder();
}
