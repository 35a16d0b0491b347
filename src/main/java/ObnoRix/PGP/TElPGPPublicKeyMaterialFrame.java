/*
 * Record holding a TElPGPCustomPublicKey owner alongside the TElPublicKeyMaterial in KeyMaterial;
 * both fields start null.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TElPublicKeyMaterial;

import org.freepascal.rtl.FpcBaseRecordType;

final class TElPGPPublicKeyMaterialFrame extends FpcBaseRecordType {
    public TElPGPCustomPublicKey owner;

    public TElPublicKeyMaterial KeyMaterial;

    public TElPGPPublicKeyMaterialFrame() {}
}
