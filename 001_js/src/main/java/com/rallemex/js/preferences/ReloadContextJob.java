/*
 * UI job that reloads the given Context objects on the UI thread, in the order the list held them.
 */
package com.rallemex.js.preferences;

import com.rallemex.js.model.Context;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.progress.UIJob;

public class ReloadContextJob extends UIJob {
	private Context[] fContexts;
	
	public ReloadContextJob(List contexts) {
		super("Reload Profile");
		
		// A null or empty list leaves fContexts null, and the job then ends with OK without
		// reloading anything.
		if(contexts != null && contexts.size() > 0) {
			fContexts = new Context[contexts.size()];
			contexts.toArray(fContexts);
		}
	}

    public IStatus runInUIThread(IProgressMonitor monitor) {
    	if(fContexts != null) {
    		for(int i = 0; i < fContexts.length; i++) {
        		// Cancellation is checked before each reload; contexts already reloaded stay
        		// reloaded.
        		if(monitor.isCanceled()) return Status.CANCEL_STATUS;
        		
        		fContexts[i].reload();
        	}
    	}
    	
    	return Status.OK_STATUS;
    }
}
