/*
 * Bundles two final values so one method can return both.
 */
package oxyc.transpiler;

public class Pair<Type1, Type2> {
	public final Type1 value1;
	public final Type2 value2;
	
	public Pair(Type1 value1, Type2 value2) {
		this.value1 = value1;
		this.value2 = value2;
	}
}
