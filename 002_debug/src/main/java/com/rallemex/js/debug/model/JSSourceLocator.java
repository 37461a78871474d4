/*
 * Resolves a debugger stack frame to the element an editor should open. If the frame's document
 * URL maps to local files through the target's path mapper, the first of those files is used;
 * otherwise a DebugFile wraps the remote document node. The lookup runs inside JSDebugModel.run
 * and passes its answer out through a one-slot array.
 */
package com.rallemex.js.debug.model;

import com.rallemex.js.debug.ie.DebugApplicationNode;
import com.rallemex.js.debug.ie.DebugFile;

import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.model.IStackFrame;

/**
 * A frame's source is the local file its document maps to (IFile or IFileStore), or else the
 * remote document itself.
 */
public class JSSourceLocator implements ISourceLocator
{
    public Object getSourceElement(IStackFrame stackFrame)
    {
        if (!(stackFrame instanceof JSStackFrame))
        {
            return null;
        }
        final JSStackFrame frame = (JSStackFrame) stackFrame;
        // The one-element array lets the anonymous Runnable hand back its result; it stays null
        // when the frame is disposed or has no document node.
        final Object[] element = new Object[1];
        JSDebugModel.run(new Runnable() {
            public void run()
            {
                if (frame.getUnderlyingStackFrame().isDisposed())
                {
                    return;
                }
                DebugApplicationNode node = frame.getUnderlyingStackFrame().getDebugApplicationNode();
                if (node == null)
                {
                    return;
                }
                String url = node.getURL();
                LocalInfo info = url == null ? null : JSDebugModel.getLocal(url, ((JSDebugTarget) frame.getDebugTarget()).getPathMapper());
                element[0] = info != null ? info.getFiles()[0] : new DebugFile(node);
            }
        });
        return element[0];
    }
}
