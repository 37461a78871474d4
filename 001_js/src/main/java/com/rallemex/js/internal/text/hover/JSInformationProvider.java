/*
 * Supplies information-popup content for a JS editor by delegating to a JSTextHover built from the
 * editor's ILexerContext adapter. The update method rebuilds that hover when the active page's
 * perspective id differs from the cached one. It runs at construction and on each activation or
 * bring-to-top event from a listener registered with the window's part service. The listener
 * removes itself when the watched editor closes. Subject and information requests return null
 * while no hover exists, and empty hover text is also reported as null.
 */
package com.rallemex.js.internal.text.hover;

import com.rallemex.js.model.ILexerContext;
import com.rallemex.ui.text.DefaultInformationControlCreator;
import com.rallemex.util.StringUtils;

import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.information.IInformationProvider;
import org.eclipse.jface.text.information.IInformationProviderExtension2;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.texteditor.ITextEditor;

public class JSInformationProvider implements IInformationProvider, IInformationProviderExtension2 {

	protected ITextEditor fEditor;
	/**
	 * Registered in the constructor and set to null once it is removed on editor close.
	 */
	protected IPartListener fPartListener;
	/**
	 * Perspective id the current hover was built for; null until the first update finds a
	 * perspective.
	 */
	protected String fCurrentPerspective;
    /**
     * Delegate for region and text lookups; null when the editor offers no lexer context.
     */
    protected ITextHover fImplementation;
 	private String fPartitioning;
   
   /**
     * The presenter control creator, created lazily
     */
    private IInformationControlCreator fPresenterControlCreator;
	
  /**
   * Creates a new JS information provider.
   *
   * @param editor the editor to provide information for
   */
    public JSInformationProvider(ITextEditor editor, String partitioning) {
        // With a null editor no listener is registered and no hover is built, so every request
        // answers null.
        fEditor = editor;
        fPartitioning = partitioning;

        if (fEditor != null) {
            fPartListener = new EditorWatcher();
            fEditor.getSite().getWorkbenchWindow().getPartService().
                addPartListener(fPartListener);
            update();
        }
    }


	/**
	 * Only close, activate and bring-to-top events matter here; open and deactivate do nothing.
	 */
	class EditorWatcher implements IPartListener {
		public void partOpened(IWorkbenchPart part) {
		}
		public void partDeactivated(IWorkbenchPart part) {
		}
		public void partClosed(IWorkbenchPart part) {
			// Only the watched editor's close unregisters; closing other parts keeps the listener
			// in place.
			if (part == fEditor) {
                fEditor.getSite().getWorkbenchWindow().getPartService().removePartListener(fPartListener);
                fPartListener= null;
			}
		}
		public void partActivated(IWorkbenchPart part) {
			// Fires for any part, but update only rebuilds when the perspective id has changed.
			update();
		}
		public void partBroughtToTop(IWorkbenchPart part) {
			update();
		}
	}

    protected void update() {
        // Requires a non-null editor. Nothing changes when the window has no active page or the
        // page has no perspective.
        IWorkbenchPage page= fEditor.getSite().getWorkbenchWindow().getActivePage();
        if (page != null) {
            IPerspectiveDescriptor perspective = page.getPerspective();
            if (perspective != null) {
                String newId = perspective.getId();
                if (fCurrentPerspective == null || fCurrentPerspective != newId) {
                	
                	// just update it all at once
                	fImplementation = null;
                	fCurrentPerspective = newId;
			
                	// The ILexerContext class object is resolved once through loadClass and cached
                	// statically.
                	ILexerContext translatable= (ILexerContext) fEditor.getAdapter(lexerContextClass == null ?
                			(lexerContextClass = loadClass("com.rallemex.js.model.ILexerContext")) : lexerContextClass);
            	    if (translatable != null)
            	        fImplementation = new JSTextHover(translatable, fPartitioning);
                }
            }
        }
    }

    public IRegion getSubject(ITextViewer textViewer, int invocationOffset) {
        if (fImplementation != null)
            return fImplementation.getHoverRegion(textViewer, invocationOffset);
        return null;
    }

    public String getInformation(ITextViewer textViewer, IRegion subject) {
    	if (fImplementation != null) {
    	    String text = fImplementation.getHoverInfo(textViewer, subject);
    	    // Null or empty hover text is turned into null, so the caller gets no information
    	    // rather than an empty string.
    	    if (!StringUtils.isEmpty(text)) return text;
    	}
    	return null;
	}

    /*
     * @see org.eclipse.jface.text.information.IInformationProviderExtension2#getInformationPresenterControlCreator()
     */
    public IInformationControlCreator getInformationPresenterControlCreator() {
        // Created on first request and reused for every later call.
        if (fPresenterControlCreator == null) {
            fPresenterControlCreator= new DefaultInformationControlCreator();
        }
        return fPresenterControlCreator;
	}
    
    /*package*/ static Class lexerContextClass;
	/*package*/ static Class loadClass(String name) {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			// A missing class is rethrown as an error with the original exception as its cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
