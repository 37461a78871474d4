/*
 * Static helpers for the JavaScript debug model: running work on the SWT display thread, building
 * a PathMapper from launch settings, finding and creating line breakpoints, choosing an editor for
 * a debugged URL or document, and mapping a debugged URL to local files. getLocal strips the query
 * and tries the local disk through resolve, which prefers matching workspace files over raw file
 * stores; a scheme-bearing URL that does not resolve is handed to the path mapper. Found files
 * collect in a LocalInfo, which is returned only when it holds any.
 */
package com.rallemex.js.debug.model;

import com.rallemex.js.debug.JSDPlugin;
import com.rallemex.js.debug.ie.DebugApplicationNode;
import com.rallemex.js.debug.ie.DebugDocument;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.ILineBreakpoint;
import org.eclipse.swt.widgets.Display;

public class JSDebugModel
{
    public static final String EDITOR_JS = "com.rallemex.js.jseditor";
    public static final String EDITOR_HTML = "com.rallemex.xml.editor.xmlEditor";
    public static final String PATH_ID = "com.rallemex.ui.pathId";

    public static String getPluginIdentifier()
    {
        return "com.rallemex.js.debug";
    }

    public static void run(Runnable r)
    {
        // Runs r inline when called on the default display's thread; from any other thread,
        // syncExec blocks the caller until the UI thread has run it.
        Display display = Display.getDefault();
        if (Thread.currentThread() == display.getThread())
        {
            r.run();
        }
        else
        {
            display.syncExec(r);
        }
    }

    public static PathMapper createPathMapper(ILaunchConfiguration configuration)
    {
        PathMapper mapper = new PathMapper();
        // Absent attributes are read as null; a CoreException from a read is logged, and the
        // mapper is returned with only the steps before it applied.
        try
        {
            mapper.parse(configuration.getAttribute(JSDConstants.PATH_MAPING_ATTR, (String) null));
            mapper.setBaseURL(configuration.getAttribute(JSDConstants.BASE_URL_ATTR, (String) null));
            mapper.setDefaultPages(configuration.getAttribute(JSDConstants.DEFALUT_PAGE_ATTR, (String) null));
        }
        catch (CoreException e)
        {
            JSDPlugin.log(e.getStatus());
        }
        return mapper;
    }

    /**
     * Returns a line breakpoint of this debug model at the given line
     * number for the specified resource if one exists, otherwise <code>null</code>.
     * 
     * @param resource file on which to search for a line breakpoint
     * @param pathId expected path id of the marker, or null to accept any
     * @param lineNumber line number of the desired line breakpoint
     * @return line breakpoint or <code>null</code>
     * @throws CoreException
     */
    public static ILineBreakpoint lineBreakpointExists(IResource resource, String pathId, int lineNumber) throws CoreException
    {
        IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
        String modelId = getPluginIdentifier();
        // Only breakpoints registered under this plugin's model id are scanned, and the first one
        // matching line, resource and, when pathId is given, the marker's PATH_ID attribute wins.
        IBreakpoint[] breakpoints = manager.getBreakpoints(modelId);
        for (int i = 0; i < breakpoints.length; i++)
        {
            IBreakpoint breakpoint = breakpoints[i];
            if (breakpoint instanceof ILineBreakpoint)
            {
                ILineBreakpoint lineBreakpoint = (ILineBreakpoint) breakpoint;
                if (lineBreakpoint.getLineNumber() == lineNumber)
                {
                    IMarker marker = lineBreakpoint.getMarker();
                    if (marker != null && resource.equals(marker.getResource()))
                    {
                        if (pathId == null)
                        {
                            return lineBreakpoint;
                        }
                        else
                        {
                            // A missing or non-string attribute never equals pathId, so such a
                            // breakpoint matches only when pathId is null.
                            Object id = marker.getAttribute(PATH_ID);
                            if (pathId.equals(id))
                            {
                                return lineBreakpoint;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public static ILineBreakpoint createLineBreakpoint(IResource resource, Map attributes, int lineNumber) throws DebugException
    {
        return new JSLineBreakpoint(resource, attributes, lineNumber);
    }
    
    
    /**
     * Returns either an IResource or an IFileStore. It gives the marker's resource when that is a
     * workspace file; otherwise it gives the local store named by the marker's PATH_ID attribute
     * read as a portable path, provided it exists and is not a directory. Otherwise it returns
     * null.
     */
    public static Object getLocalFile(IBreakpoint breakpoint) throws CoreException
    {
        IMarker marker = breakpoint.getMarker();
        if (marker != null)
        {
            IResource resource = marker.getResource();
            if (resource != null && IResource.FILE == resource.getType())
            {
                return resource;
            }
            Object id = marker.getAttribute(PATH_ID);
            if (id instanceof String)
            {
                IPath path = Path.fromPortableString((String) id);
                IFileStore file = EFS.getLocalFileSystem().getStore(path);
                IFileInfo info = file.fetchInfo();
                if ((info != null) && info.exists() && ! info.isDirectory())
                {
                    return file;
                }
            }
        }
        return null;
    }

    public static String getEditorId(DebugApplicationNode node)
    {
        String editorId = null;
        String url = node.getURL();
        if (url != null)
        {
            int begin = 0;
            int end = url.lastIndexOf('?');
            if (end == -1)
            {
                end = url.length();
            }
            begin = url.lastIndexOf('.', end);
            // begin + 1 < end rejects a URL ending in a dot, such as "a.", which has nothing after
            // the dot and goes to content sniffing.
            if (begin != -1 && begin + 1 < end)
            {
                String ext = url.substring(begin + 1, end);
                if (ext.length() > 0)
                {
                    if ("js".equalsIgnoreCase(ext))
                    {
                        editorId = EDITOR_JS;
                    }
                    else if (ext.indexOf("htm") != -1)
                    {
                        editorId = EDITOR_HTML;
                    }
                    else
                    {
                        editorId = getEditorId(node.getDocument(), JSDebugModel.EDITOR_JS);
                    }
                }
            }
            else
            {
                editorId = getEditorId(node.getDocument(), JSDebugModel.EDITOR_JS);
            }
        }
        return editorId != null ? editorId : JSDebugModel.EDITOR_JS;
    }

    /**
     * Sniffs at most the first 80 characters, and the first non-whitespace character decides: '<'
     * means HTML and anything else JavaScript, so "  <html>" gives HTML and "  var x" gives
     * JavaScript. A null document, null text, or text of only whitespace yields defaultEditorId.
     */
    public static String getEditorId(DebugDocument document, String defaultEditorId)
    {
        String editorId = null;
        if (document != null)
        {
            int length = document.getLength();
            if (length > 80)
            {
                length = 80;
            }
            String text = document.getText(0, length);
            if (text != null)
            {
                for (int i = 0; i < text.length(); i++)
                {
                    char ch = text.charAt(i);
                    if (ch == '<')
                    {
                        editorId = EDITOR_HTML;
                        break;
                    }
                    if (! Character.isWhitespace(ch))
                    {
                        editorId = EDITOR_JS;
                        break;
                    }
                }
            }
        }
        return editorId != null ? editorId : defaultEditorId;
    }

    
    /**
     * Drops everything from the last '?' on, so "a.js?v=1?x" becomes "a.js?v=1"; a URL without '?'
     * is returned unchanged, and a null URL throws NullPointerException.
     */
    static public String normalize(String url)
    {
        int pos = url.lastIndexOf('?');
        if (pos != -1)
        {
            url = url.substring(0, pos);
        }
        return url;
    }

    /**
     * The index of the first ':' picks the branch. -1 means a plain path, and 1 a drive-letter
     * path such as "C:/web/a.js". 4 with a "file" prefix means a file URL such as
     * "file:/C:/web/a.js", converted through java.io.File. Other schemes, such as http, go
     * straight to the path mapper.
     */
    static public LocalInfo getLocal(String url, PathMapper pathMapper)
    {
        url = normalize(url);
        boolean resolved = false;
        int scheme = url.indexOf(':');
        LocalInfo localInfo = new LocalInfo();
        if (scheme == -1)
        {
            resolve(url, localInfo);
        }
        else if (scheme == 1)
        {
            resolved = resolve(url, localInfo);  // windows - probably
        }
        else if (scheme == 4 && url.startsWith(JSDConstants.PTCL_FILE))
        {
            // A URI that is malformed, or that java.io.File rejects (such as one with an
            // authority), leaves resolved false, so the path mapper gets the URL.
            try
            {
                final URI uri = new URI(url);
                File file = new File(uri);
                String path = file.getAbsolutePath();
                resolved = resolve(path, localInfo);
            }
            catch (URISyntaxException e)
            {
            }
            catch (IllegalArgumentException e)
            {
            }
        }
        // plain paths without a scheme are never passed to the path mapper
        if (scheme != -1 && ! resolved)
        {
            if (pathMapper != null)
            {
                Object file = pathMapper.toLocal(url);
                if (file != null)
                {
                    localInfo.addFile(file);
                }
            }
        }
        // Callers get null instead of an empty LocalInfo when no file was found.
        return localInfo.hasFiles() ? localInfo : null;
    }

    /**
     * Returns true once the path names an existing non-directory on the local disk, whether or not
     * the workspace knows it. Every existing workspace IFile at that location is added, several if
     * linked resources share it, and the bare IFileStore is added only when none is found; false
     * lets getLocal fall back to the mapper.
     */
    private static boolean resolve(String path, LocalInfo localInfo)
    {
        IPath location = new Path(path);
        IFileStore file = EFS.getLocalFileSystem().getStore(location);
        if (file != null)
        {
            IFileInfo info = file.fetchInfo();
            if (! info.isDirectory() && info.exists())
            {
                boolean mapped = false;
                IWorkspace workspace = ResourcesPlugin.getWorkspace();
                IWorkspaceRoot root = workspace.getRoot();
                IFile[]	files = root.findFilesForLocationURI(file.toURI());
                if (files != null)
                {
                    for (int i = 0; i < files.length; i++)
                    {
                        IFile f = files[i];
                        if (f.getType() == IResource.FILE && f.exists())
                        {
                            mapped = true;
                            localInfo.addFile(f);
                        }
                    }
                }
                if (!mapped)
                {
                    localInfo.addFile(file);
                }
                return true;
            }
        }
        return false;
    }
}
