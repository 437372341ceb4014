/*
 * Holds a single mutable static debug flag, false until some code sets it.
 */
package net.cyrora;

public class RuntimeFlags {

	public static boolean debug;
}
