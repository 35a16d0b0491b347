/*
 * An unchecked exception whose every constructor chains down to RuntimeException's message-only,
 * message-and-cause, cause-only or empty form. The integer codes shape only the message text: they
 * are dropped, except in the two boolean forms, which append the code when the flag is set. The
 * format overloads build the message with String.format through SBStrUtils.format before chaining,
 * so a pattern that does not fit its arguments fails before this exception exists.
 */
package ObnoRix.Base;

/**
 * Root of the library's errors; unchecked. No caller reads the error codes back, so only the
 * message is kept; the format forms build it with SBStrUtils.format.
 */
public class EElException extends RuntimeException
{
  public EElException(String AMessage)
  {
    super(AMessage);
  }

  /**
   * AErrorCode is not stored; the code-taking forms chain here, so their codes end here too.
   */
  public EElException(int AErrorCode, String AMessage)
  {
    super(AMessage);
  }

  /**
   * ASupplErrorCode is dropped before chaining, so it never shows in the message, even in the
   * formatted forms below.
   */
  public EElException(int AErrorCode, int ASupplErrorCode, String AMessage)
  {
    this(AErrorCode, AMessage);
  }

  public EElException(int AErrorCode, String AMessage, Exception InnerException)
  {
    // Keeps InnerException as the cause, so the wrapped failure and its stack trace stay reachable
    // through getCause().
    super(AMessage, InnerException);
  }

  /** With AInsertErrorCodeToMessage the code is appended to the message. */
  public EElException(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
  {
    // Example: code 5 with "Bad key" and the flag set gives "Bad key (error code 5)"; with the
    // flag clear the message stays "Bad key".
    this(AErrorCode, AInsertErrorCodeToMessage ? withCode(AMessage, AErrorCode) : AMessage);
  }

  public EElException(int AErrorCode, String AMessageFormat, String Param1)
  {
    // A pattern must match its argument types: %d with a String argument makes String.format throw
    // IllegalFormatException, which then replaces this exception.
    this(AErrorCode, SBStrUtils.format(AMessageFormat, Param1));
  }

  public EElException(int AErrorCode, String AMessageFormat, int Param1)
  {
    this(AErrorCode, SBStrUtils.format(AMessageFormat, Param1));
  }

  public EElException(int AErrorCode, String AMessageFormat, String Param1, int Param2)
  {
    this(AErrorCode, SBStrUtils.format(AMessageFormat, Param1, Param2));
  }

  public EElException(int AErrorCode, String AMessageFormat, int Param1, String Param2)
  {
    this(AErrorCode, SBStrUtils.format(AMessageFormat, Param1, Param2));
  }

  public EElException(int AErrorCode, String AMessageFormat, int Param1, int Param2)
  {
    this(AErrorCode, SBStrUtils.format(AMessageFormat, Param1, Param2));
  }

  public EElException(int AErrorCode, String AMessageFormat, String Param1, String Param2)
  {
    this(AErrorCode, SBStrUtils.format(AMessageFormat, Param1, Param2));
  }

  public EElException(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3)
  {
    this(AErrorCode, SBStrUtils.format(AMessageFormat, Param1, Param2, Param3));
  }

  public EElException(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3,
      int Param4)
  {
    this(AErrorCode, SBStrUtils.format(AMessageFormat, Param1, Param2, Param3, Param4));
  }

  public EElException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1)
  {
    // The formatted text goes through the supplementary-code form, which discards ASupplErrorCode.
    this(AErrorCode, ASupplErrorCode, SBStrUtils.format(AMessageFormat, Param1));
  }

  public EElException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
  {
    this(AErrorCode, ASupplErrorCode, SBStrUtils.format(AMessageFormat, Param1));
  }

  public EElException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1,
      int Param2)
  {
    this(AErrorCode, ASupplErrorCode, SBStrUtils.format(AMessageFormat, Param1, Param2));
  }

  public EElException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1,
      String Param2)
  {
    this(AErrorCode, ASupplErrorCode, SBStrUtils.format(AMessageFormat, Param1, Param2));
  }

  public EElException(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1,
      String Param2)
  {
    this(AErrorCode, ASupplErrorCode, SBStrUtils.format(AMessageFormat, Param1, Param2));
  }

  /** The code follows the message in these forms. */
  public EElException(String Message, int Code)
  {
    // Message-first order only: EElException("Bad key", 5) gives the same message as
    // EElException(5, "Bad key").
    this(Code, Message);
  }

  public EElException(String Message, int Code, boolean InsertCodeToErrorMessage)
  {
    this(Code, Message, InsertCodeToErrorMessage);
  }

  /** Message formatted with Params; a null array leaves the message as it is. */
  public EElException(String Message, Object[] Params)
  {
    // With Params set, Message is the pattern: ("%s of %d", {"a", 2}) gives "a of 2". With null,
    // any % in Message stays literal.
    this(Params == null ? Message : SBStrUtils.format(Message, Params));
  }

  public EElException()
  {
    super();
  }

  public EElException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public EElException(Throwable cause)
  {
    super(cause);
  }

  /** Message with " (error code N)" appended. */
  private static String withCode(String Message, int Code)
  {
    return Message + " (error code " + Code + ")";
  }
}
