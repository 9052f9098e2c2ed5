/*
 * Stand-in for the ASE scripting plug-in (brilato.ase), which no registry
 * serves: runs a function's JavaScript with Rhino and holds its result.
 */
package brilato.ase;

import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public class RunnableScript implements Runnable {

	private final String name;
	private final String source;
	private final Map<String, Object> variables;
	private final Map<String, String> parameters;
	private Object result;

	public RunnableScript(String name, String source, Map<String, Object> variables, Map<String, String> parameters) {
		this.name = name;
		this.source = source;
		this.variables = variables;
		this.parameters = parameters;
	}

	@Override
	public void run() {
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			variables.forEach((key, value) -> ScriptableObject.putProperty(scope, key, Context.javaToJS(value, scope)));
			parameters.forEach((key, value) -> cx.evaluateString(scope, key + " = " + value + ";", key, 1, null));
			result = toJava(cx.evaluateString(scope, source, name, 1, null));
		} finally {
			Context.exit();
		}
	}

	private static Object toJava(Object value) {
		if (value instanceof NativeArray) {
			return Context.jsToJava(value, String[].class);
		} else if (value instanceof Wrapper) {
			return ((Wrapper) value).unwrap();
		} else if (value instanceof Undefined) {
			return null;
		}
		return Context.jsToJava(value, Object.class);
	}

	public Object getResult() {
		return result;
	}
}
