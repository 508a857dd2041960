/*
 * Java enum that the Color EEnum mirrors literal by literal.
 */
package cyledor.sample;

public enum Color {
	RED, GREEN, BLUE
}
