/*
 * Holds two groups of short constants, each numbered from 0, plus a package-private prefix string;
 * the class has no methods.
 */
package ObnoRix.PGP;

public final class SBPGPKeys
{
	public static final short ctGeneric = 0;
	public static final short ctPersona = 1;
	public static final short ctCasual = 2;
	public static final short ctPositive = 3;
	public static final short ktUndefined = 0;
	public static final short ktNone = 1;
	public static final short ktMarginal = 2;
	public static final short ktTrusted = 3;
	public static final short ktImplicit = 4;
	static final String SB_PGP_VERSION = "ObnoRix ";

}
