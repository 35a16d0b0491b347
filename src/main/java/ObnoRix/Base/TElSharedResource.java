package ObnoRix.Base;

import java.util.concurrent.locks.ReentrantLock;
import org.freepascal.rtl.TObject;

/**
 * The lock of a key or keyring. Reads and writes both take one re-entrant exclusive lock, so the
 * nested calls (a write inside a write, a write inside a read) cannot deadlock.
 */
public class TElSharedResource extends TObject
{
  private final ReentrantLock FLock = new ReentrantLock();

  public TElSharedResource()
  {
  }

  /** Takes the lock for reading. */
  public void waitToRead()
  {
    FLock.lock();
  }

  /** Takes the lock for writing. */
  public void waitToWrite()
  {
    FLock.lock();
  }

  /** Releases one hold taken by this thread by waitToRead or waitToWrite. */
  public void done()
  {
    if (FLock.isHeldByCurrentThread())
      FLock.unlock();
  }
}
