/*
 * Stand-in for the ASE scripting plug-in (brilato.ase), which no registry
 * serves: a function scripted in JavaScript, named by its file's base name.
 */
package brilato.ase;

public class Function {

	private final String name;

	public Function(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
