package ObnoRix.Base;

/**
 * How a file opened through a file-system adapter may be shared with other openers.
 */
public enum TSBFileShareMode
{
  ssmExclusive,
  ssmDenyWrite
}
