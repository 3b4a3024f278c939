/*
 * A value captured from a fetched page: the first match of a regular expression is stored as a
 * context variable under the variable's name, for later steps to use as ${name}.
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.urltiming;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Variable
{
	private String name;
	private String expr;
	
	public Variable(String name, String expr) {
		this.name = name;
		this.expr = expr;
	}
	
	public String getName() {
		return name;
	}
	
	public String getExpr() {
		return expr;
	}
	
	/**
	 * The expression is held as Java text, so it compiles the same for every charset; null when
	 * it does not compile.
	 */
	public Pattern getCompiledExpr(String charset) {
		try {
			return Pattern.compile(expr);
		} catch (PatternSyntaxException e) {
			return null;
		}
	}
}
