/**
 * Abstract class providing a small scheduler for one-shot timed events.
 *
 * <p>Subclasses must provide {@link #onEvent(int)} which will be invoked
 * when the corresponding id is due.</p>
 *
 * <p>This class stores scheduled due times in fixed-size arrays and is
 * intentionally minimal (no repeating events, no thread-safety).</p>
 */
public abstract class EventScheduler
{
  // Array of scheduled due times.
  // A stored due time of 0 denotes an empty/unused slot.
  public static long[] dueTimes = new long [128];

  // Array of ids corresponding to scheduled due times.
  public static int[] eventIds = new int [128];

  // Number of slots in use (upper bound for scanning).
  public static int count;


  public EventScheduler()
  {
    /* Class constructor method */

    /* Initialize arrays */
    for(int i=128;i!=0;)
    {
      i--;
      dueTimes[i]=0;
      eventIds[i]=0;
    }
    count=0;
  }

  abstract public void onEvent(int eventId);

  public final void fireDue(long nowMs)
  {
    // Iterate over active events and dispatch those due.
    int i=count;
    while(i!=0)
    {
      i--;
      if(dueTimes[i]!=0)
      {
        if(dueTimes[i]<=nowMs)
        {
          onEvent(eventIds[i]);
          if(i==count-1)
            count--;
          // Remove the slot (one-shot semantics)
          dueTimes[i]=0;
        }
      }
    }
  }
}
