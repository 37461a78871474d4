/*
 * Holds back RemoteDebugApplication objects for a while before releasing them. add schedules an
 * application DELAY units ahead, and adding it again while it waits restarts its delay without
 * adding a duplicate. getApplications(elapsed) counts every delay down and returns the
 * applications whose delay has run out. delays and applications are parallel arrays whose first
 * count slots are live.
 */
package com.rallemex.js.debug.ie;

public class ApplicationQueue
{
    private static final int DELAY = 500;

    private int count;
    private int[] delays = new int[0];
    private RemoteDebugApplication[] applications;
    
    public void add(RemoteDebugApplication application)
    {
        // The scan is guarded because applications is still null before the first add.
        if (count > 0) {
            for (int i = 0; i < applications.length; i++) {
                if (applications[i] == application) {
                    delays[i] = DELAY;
                    return;
                }
            }
        }
        if (count == delays.length) {
            // Capacity starts at 2 and doubles each time the arrays fill.
            int length = count == 0 ? 2 : count * 2;
            int[] newDelays = new int[length];
            RemoteDebugApplication[] newApplications = new RemoteDebugApplication[length];
            if (count > 0) {
                System.arraycopy(delays, 0, newDelays, 0, count);
                System.arraycopy(applications, 0, newApplications, 0, count);
            }
            delays = newDelays;
            applications = newApplications;
        }
        delays[count] = DELAY;
        applications[count++] = application;
    }
    
    public boolean isEmpty()
    {
        return count == 0;
    }
    
    /**
     * Example: add(A) then getApplications(200) leaves A at 300 and returns null; a following
     * getApplications(300) returns A. The result array starts with one slot and doubles, so 3 due
     * applications come back in an array of 4 with a trailing null.
     */
    public RemoteDebugApplication[] getApplications(int delay)
    {
        if (count > 0) {
            RemoteDebugApplication[] ready = new RemoteDebugApplication[1];
            int index = 0;
            for (int i = 0; i < count; i++) {
                delays[i] -= delay;
                if (delays[i] <= 0) {
                    if (index == ready.length) {
                        RemoteDebugApplication[] newReady = new RemoteDebugApplication[index*2];
                        System.arraycopy(ready, 0, newReady, 0, index);
                        ready = newReady;
                    }
                    ready[index++] = applications[i];
                    applications[i] = null;
                }
            }
            if (index > 0) {
                // compact the remaining entries by moving tail entries into the gaps
                int i = count-1;
                for (int j = 0; j < i; j++) {
                    if (applications[j] == null) {
                        while (i > j) {
                            if (applications[i] == null)
                                i--;
                            else {
                                delays[j] = delays[i];
                                applications[j] = applications[i];
                                applications[i] = null;
                                i--;
                                break;
                            }
                        }
                    }
                }
                count -= index;
                return ready;
            }
        }
        return null;
    }
}
