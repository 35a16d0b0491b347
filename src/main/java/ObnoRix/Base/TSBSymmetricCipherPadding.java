package ObnoRix.Base;

/**
 * Symmetric cipher paddings; OpenPGP uses none.
 */
public enum TSBSymmetricCipherPadding
{
  cpNone
}
