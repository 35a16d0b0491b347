package ObnoRix.Base;

/**
 * The line ending Base64 encoding puts after each line.
 */
public enum TSBEOLMarker
{
  emCRLF,
  emNone
}
