package oxyc.transpiler;

/**
 * Immutable holder for three values, like Pair. It does not override equals or hashCode.
 */
public class Triple<Type1, Type2, Type3> {
	/**
	 * The fields are final, but the objects they refer to are stored as given and can still
	 * change.
	 */
	public final Type1 value1;
	public final Type2 value2;
	public final Type3 value3;
	
	public Triple(Type1 value1, Type2 value2, Type3 value3) {
		this.value1 = value1;
		this.value2 = value2;
		this.value3 = value3;
	}
}
