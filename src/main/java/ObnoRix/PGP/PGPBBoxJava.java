/*
 * Holds a final class with no fields or methods to extend.
 */
package ObnoRix.PGP;

public final class PGPBBoxJava {

	
}
