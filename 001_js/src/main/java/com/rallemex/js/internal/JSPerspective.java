/*
 * Builds the initial page layout of a perspective. A left folder holds the project explorer and a
 * profile view, and a bottom folder holds a document view and the task list. A palette view sits
 * on the right and the outline sits under the explorer. New-wizard, show-in, show-view and
 * perspective shortcuts are then registered.
 */
package com.rallemex.js.internal;

import com.rallemex.ui.util.Compatibility;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class JSPerspective implements IPerspectiveFactory {

	private static final String ID_PROFILE_VIEW = "com.rallemex.xpc.cview";
	private static final String ID_DOCUMENT_VIEW = "com.rallemex.ui.docview";
	private static final String ID_PALETTE_VIEW = "com.rallemex.ui.paletteViewer";
	/**
	 * Resolved from Compatibility on the first layout call and kept for later calls. It must be
	 * set before any view is added, because the outline is placed relative to this id.
	 */
	private static String ID_PROJECT_EXPLORER;
	
	public void createInitialLayout(IPageLayout layout) {
		
		if ( ID_PROJECT_EXPLORER == null)
			ID_PROJECT_EXPLORER = Compatibility.getProjectExplorerId();
		
		String editorArea = layout.getEditorArea();
		
		// A ratio splits the space of the reference part, giving the left or top part that share.
		// LEFT 0.20 gives this folder 20% and the editor 80%. BOTTOM 0.80 keeps 80% for the editor
		// and gives the folder 20%.
		IFolderLayout topLeft = layout.createFolder("left", IPageLayout.LEFT, (float) 0.20, editorArea);
		topLeft.addView(ID_PROJECT_EXPLORER);
		topLeft.addView(ID_PROFILE_VIEW);

		IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, (float) 0.80, editorArea);
		bottom.addView(ID_DOCUMENT_VIEW);
		bottom.addView(IPageLayout.ID_TASK_LIST);

		layout.addView(ID_PALETTE_VIEW, IPageLayout.RIGHT, (float) 0.80, editorArea);
		// Anchored to the explorer id, so the outline takes the lower half (0.5) of the explorer's
		// space.
		layout.addView(IPageLayout.ID_OUTLINE, IPageLayout.BOTTOM, 0.5f, ID_PROJECT_EXPLORER);

		// new wizard shortcuts
		layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.file");
		layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.folder");

		// show views
		layout.addShowInPart(ID_PROJECT_EXPLORER);
		layout.addShowViewShortcut(ID_PROJECT_EXPLORER);
		layout.addShowViewShortcut(IPageLayout.ID_OUTLINE);
		layout.addShowViewShortcut(IPageLayout.ID_PROP_SHEET);
		layout.addShowViewShortcut(IPageLayout.ID_TASK_LIST);
		layout.addShowViewShortcut(ID_PROFILE_VIEW);
		layout.addShowViewShortcut(ID_DOCUMENT_VIEW);
		layout.addShowViewShortcut(ID_PALETTE_VIEW);
		
		// perspective shortcuts
		layout.addPerspectiveShortcut("com.rallemex.xpc.perspective");
		layout.addPerspectiveShortcut("org.eclipse.ui.resourcePerspective");
		

	}

}
