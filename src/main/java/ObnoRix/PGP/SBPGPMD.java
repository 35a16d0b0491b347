/*
 * Wraps TElHashFunction for hash algorithm ids in PGP numbering, which
 * SBPGPUtils.translateMDAlgorithmFromPGP converts. mdInitialize and mdFinalize pass the hash
 * object through a one-element array. mdHash runs initialize, one update and finalize in that
 * order; finalize frees the object, so it must come last.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;

public final class SBPGPMD
{
	public static final int mdGetDigestSize(int Algorithm)
	{
		int result = 0;
		// The bit size is shifted right by 3 to give bytes, e.g. 256 bits gives 32.
		result = TElHashFunction.getDigestSizeBits(TElHashFunction.class, SBPGPUtils.translateMDAlgorithmFromPGP(Algorithm), null) >>> 3;
		return result;
	}

	public static final void mdInitialize(TElHashFunction[] HashFunction, int Algorithm)
	{
		HashFunction[0] = null;
		HashFunction[0] = new TElHashFunction(SBPGPUtils.translateMDAlgorithmFromPGP(Algorithm), null);
	}

	public static final byte[] mdHash(int Algorithm, byte[] Data, int Size)
	{
		byte[] result = new byte[0];
		TElHashFunction HashFunction = null;
		HashFunction = null;
		TElHashFunction[] functions = new TElHashFunction[1];
		mdInitialize(functions, Algorithm);
		HashFunction = functions[0];
		// Only the first Size bytes of Data are hashed, starting at offset 0.
		HashFunction.update(Data, 0, Size);
		TElHashFunction[] functions1 = new TElHashFunction[1];
		functions1[0] = HashFunction;
		result = mdFinalize(functions1);
		HashFunction = functions1[0];
		return result;
	}

	public static final byte[] mdFinalize(TElHashFunction[] HashFunction)
	{
		byte[] result = new byte[0];

		result = HashFunction[0].finish();

		Object[] os = new Object[1];
		os[0] = HashFunction[0];
		// The hash object is freed after finish, and the slot is written back from os[0].
		SBUtils.freeAndNil(os);
		HashFunction[0] = (TElHashFunction) os[0];
		return result;
	}

}
