/*
 * Shows the registered profiles as a two-level tree and edits that tree in memory until OK.
 * Profiles sit at the top level, and each custom profile holds its library, file and folder
 * entries. load() builds the tree from Context's profiles and parses each custom profile's text
 * with ENTRY. The buttons change the tree through buttonPressed, and updateButtons enables them
 * according to the selection. performOk writes the custom profiles back in the same
 * "use"/"include" text, stores the default id and resets the registry, while fProfileIds runs
 * parallel to the root's children, so any top-level add or remove must change both at the same
 * index.
 */
package com.rallemex.js.preferences;

import com.rallemex.js.internal.JSPlugin;
import com.rallemex.js.model.Context;
import com.rallemex.js.model.Profile;
import com.rallemex.js.profile.ProfileContext;
import com.rallemex.js.profile.ProfileLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preferences › Profiles: the built-in and custom library profiles. A custom profile is a list of
 * libraries ("use X;") and files or folders ("include "path";"); the default profile is kept in
 * "js.profile". OK saves the custom profiles and reloads the registry.
 */
public class JSProfilePreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Each find matches one entry. Group 1 is the library name of "use name ...;", and anything
	 * after the name up to the semicolon is skipped. Group 2 is the raw quoted path of include
	 * "...";, where a backslash escapes the next character. Example: 'use util.core; include
	 * "lib/x.js";' gives the library util.core, then the path lib/x.js.
	 */
	private static final Pattern ENTRY = Pattern.compile("use\\s+([\\w$.]+)[^;]*;|include\\s+\"((?:[^\"\\\\]|\\\\.)*)\"\\s*;");

	/**
	 * Tree input that is never shown; its children are the profile items in registry order, and
	 * each entry item is a child of its profile.
	 */
	private ProfileItem fRoot = new ProfileItem();
	/**
	 * Ids by position: fProfileIds.get(i) is the id of fRoot's i-th child, whether the profile is
	 * a system or a custom one.
	 */
	private List fProfileIds = new ArrayList();
	/**
	 * Id that gets the "(default)" label and is written to the preference on OK.
	 */
	private String fDefaultId;
	private TreeViewer fViewer;
	/**
	 * Indexed in the order of the labels array in createContents, from 0 (add) to 9 (reload);
	 * updateButtons and buttonPressed depend on these positions.
	 */
	private Button[] fButtons;

	public void init(IWorkbench workbench) {
		setPreferenceStore(JSPlugin.getDefault().getPreferenceStore());
	}

	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		fViewer = new TreeViewer(composite, SWT.BORDER | SWT.SINGLE);
		fViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		// The input and every element are ProfileItems; a null children array is shown as no
		// children, so entries are leaves.
		fViewer.setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object input) {
				return getChildren(input);
			}

			public Object[] getChildren(Object element) {
				Object[] children = ((ProfileItem) element).getChildren();
				return children == null ? new Object[0] : children;
			}

			public Object getParent(Object element) {
				return ((ProfileItem) element).getParent();
			}

			public boolean hasChildren(Object element) {
				return getChildren(element).length > 0;
			}

			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
		});
		fViewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				ProfileItem item = (ProfileItem) element;
				String name = item.getName();
				if (item.getParent() == fRoot && getId(item).equals(fDefaultId))
					name += " (default)";
				return name;
			}
		});
		fViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateButtons();
			}
		});

		Composite buttons = new Composite(composite, SWT.NONE);
		buttons.setLayout(new GridLayout());
		buttons.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		String[] labels = { JSPMessages.Page_Profile_add_button, JSPMessages.Page_Profile_edit_button,
				JSPMessages.Page_Profile_remove_button, JSPMessages.Page_Profile_setdefault_button,
				JSPMessages.Page_Profile_library_button, JSPMessages.Page_Profile_file_button,
				JSPMessages.Page_Profile_folder_button, JSPMessages.Page_Profile_up_button,
				JSPMessages.Page_Profile_down_button, JSPMessages.Page_Profile_reload_button };
		fButtons = new Button[labels.length];
		for (int i = 0; i < labels.length; i++) {
			final int index = i;
			fButtons[i] = new Button(buttons, SWT.PUSH);
			fButtons[i].setText(labels[i]);
			fButtons[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			fButtons[i].addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					buttonPressed(index);
				}
			});
		}

		// The tree is filled before setInput. Nothing is selected yet, so updateButtons leaves
		// only Add (index 0, which it never touches) enabled.
		load();
		fViewer.setInput(fRoot);
		updateButtons();
		return composite;
	}

	/** Reads the registered profiles into the tree. */
	private void load() {
		fRoot.setChildren(null);
		fProfileIds.clear();
		fDefaultId = getPreferenceStore().getString(JSPreferenceNames.PROFILE);
		// An empty preference falls back to Context.DEFAULT_PROFILE.
		if (fDefaultId == null || fDefaultId.length() == 0)
			fDefaultId = Context.DEFAULT_PROFILE;
		for (Iterator it = Context.getProfiles().values().iterator(); it.hasNext();) {
			Profile profile = (Profile) it.next();
			ProfileItem item = new ProfileItem();
			item.setCategory(profile.isCustom() ? ProfileItem.CUSTOM : ProfileItem.SYSTEM);
			fRoot.addChild(item);
			setName(item, profile.getName());
			fProfileIds.add(profile.getId());
			// Only custom profiles backed by a ProfileContext have text to parse; other profiles
			// appear with no entries.
			if (profile.isCustom() && profile.getContext() instanceof ProfileContext)
				parse(item, ((ProfileContext) profile.getContext()).getContent());
		}
	}

	private static void parse(ProfileItem profile, String content) {
		if (content == null)
			return;
		Matcher entry = ENTRY.matcher(content);
		while (entry.find()) {
			// Group 2 is null for a "use" match; an include path is passed through
			// ProfileLoader.decode.
			String path = entry.group(2) == null ? null : ProfileLoader.decode(entry.group(2).toCharArray());
			if (path == null)
				profile.addChild(newItem(ProfileItem.LIBRARY, entry.group(1)));
			else
				profile.addChild(newItem(new java.io.File(path).isDirectory() ? ProfileItem.FOLDER
						: ProfileItem.FILE, path));
		}
	}

	private static ProfileItem newItem(int category, String name) {
		ProfileItem item = new ProfileItem();
		item.setCategory(category);
		setName(item, name);
		return item;
	}

	private static void setName(ProfileItem item, String name) {
		item.setName(name);
	}

	/**
	 * Returns the id at the item's position among the top-level items; an entry, or any item not
	 * at the top level, gives "".
	 */
	private String getId(ProfileItem profile) {
		Object[] profiles = fRoot.getChildren();
		for (int i = 0; i < profiles.length; i++) {
			if (profiles[i] == profile)
				return (String) fProfileIds.get(i);
		}
		return "";
	}

	private ProfileItem getSelection() {
		return (ProfileItem) ((IStructuredSelection) fViewer.getSelection()).getFirstElement();
	}

	/** The selected profile, or the profile of the selected entry. */
	private ProfileItem getSelectedProfile() {
		ProfileItem item = getSelection();
		// Any category other than SYSTEM or CUSTOM is an entry and maps to its parent profile; a
		// profile row or an empty selection is returned as is.
		if (item != null && item.getCategory() != ProfileItem.SYSTEM && item.getCategory() != ProfileItem.CUSTOM)
			item = (ProfileItem) item.getParent();
		return item;
	}

	private void updateButtons() {
		ProfileItem item = getSelection();
		ProfileItem profile = getSelectedProfile();
		boolean custom = profile != null && profile.getCategory() == ProfileItem.CUSTOM;
		boolean isProfile = item != null && item == profile;
		// Edit needs a custom profile row. Remove works on a custom profile or its entry. Set
		// default and Reload need a profile row of either kind. Library, File and Folder need a
		// custom profile or one of its entries. Up and Down apply only to entries.
		fButtons[1].setEnabled(custom && isProfile);
		fButtons[2].setEnabled(custom);
		fButtons[3].setEnabled(isProfile);
		fButtons[4].setEnabled(custom);
		fButtons[5].setEnabled(custom);
		fButtons[6].setEnabled(custom);
		fButtons[7].setEnabled(custom && !isProfile);
		fButtons[8].setEnabled(custom && !isProfile);
		fButtons[9].setEnabled(isProfile);
	}

	/** The profile items, whose names ProfileDialog checks a new name against. */
	private List getProfileItems() {
		List items = new ArrayList();
		Object[] profiles = fRoot.getChildren();
		for (int i = 0; profiles != null && i < profiles.length; i++)
			items.add(profiles[i]);
		return items;
	}

	private void buttonPressed(int index) {
		ProfileItem item = getSelection();
		ProfileItem profile = getSelectedProfile();
		switch (index) {
		case 0: { // add
			// The dialog receives the current profile items so it can check the new name against
			// them; null means no profile is being renamed.
			ProfileDialog dialog = new ProfileDialog(getShell(), null, getProfileItems());
			if (dialog.open() == Window.OK) {
				ProfileItem added = newItem(ProfileItem.CUSTOM, dialog.getProfileName());
				fRoot.addChild(added);
				// Appending the id at the same time as the item keeps fProfileIds parallel to
				// fRoot's children.
				fProfileIds.add("custom." + System.currentTimeMillis());
				item = added;
			}
			break;
		}
		case 1: { // edit
			ProfileDialog dialog = new ProfileDialog(getShell(), profile, getProfileItems());
			if (dialog.open() == Window.OK)
				setName(profile, dialog.getProfileName());
			break;
		}
		case 2: // remove
			if (item == profile) {
				// The index is taken before removeChild, because afterwards indexOf would no
				// longer find the profile.
				fProfileIds.remove(indexOf(fRoot, profile));
				fRoot.removeChild(profile);
				item = null;
			} else {
				profile.removeChild(item);
				// After an entry is removed, its profile becomes the selection.
				item = profile;
			}
			break;
		case 3: // set default
			// Only the label and the stored preference change. The button is enabled only for
			// profile rows, so the id found here is never "".
			fDefaultId = getId(profile);
			break;
		case 4: { // library
			// The dialog gets the selected entry, or null when a profile row is selected; a new
			// library is appended at the end of the profile.
			LibraryDialog dialog = new LibraryDialog(getShell(), item == profile ? null : item);
			if (dialog.open() == Window.OK && dialog.getLibrary() != null)
				profile.addChild(item = newItem(ProfileItem.LIBRARY, dialog.getLibrary()));
			break;
		}
		case 5: { // file
			FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
			dialog.setFilterExtensions(new String[] { "*.js;*.jsb;*.jsb2;*.jsb3", "*.*" });
			String path = dialog.open();
			if (path != null)
				profile.addChild(item = newItem(ProfileItem.FILE, path));
			break;
		}
		case 6: { // folder
			String path = new DirectoryDialog(getShell()).open();
			if (path != null)
				profile.addChild(item = newItem(ProfileItem.FOLDER, path));
			break;
		}
		case 7: // up
		case 8: { // down
			Object[] children = profile.getChildren();
			int i = indexOf(profile, item);
			// Swaps the entry with its neighbour in a copy of the children. Example: with [a, b,
			// c] and b selected (i = 1), Up gives j = 0 and [b, a, c]. Up on a (j = -1) or Down on
			// c (j = 3) changes nothing.
			int j = index == 7 ? i - 1 : i + 1;
			if (j >= 0 && j < children.length) {
				Object[] moved = children.clone();
				moved[i] = children[j];
				moved[j] = item;
				profile.setChildren(moved);
			}
			break;
		}
		case 9: { // reload
			String id = getId(profile);
			// Nothing is scheduled when the id is empty, the registry returns no profile, or the
			// profile has no context.
			Profile p = id.length() == 0 ? null : Context.getProfile(id);
			if (p != null && p.getContext() != null) {
				List contexts = new ArrayList();
				contexts.add(p.getContext());
				new ReloadContextJob(contexts).schedule();
			}
			break;
		}
		}
		// item holds the element to show after the action: the new entry or profile, the kept
		// selection, or the parent after a removal. updateButtons then follows that selection.
		fViewer.refresh();
		if (item != null) {
			fViewer.expandToLevel(item, 0);
			fViewer.setSelection(new StructuredSelection(item), true);
		}
		updateButtons();
	}

	private static int indexOf(ProfileItem parent, ProfileItem child) {
		Object[] children = parent.getChildren();
		// Matches by identity and returns -1 when the child is absent or the parent has no
		// children.
		for (int i = 0; children != null && i < children.length; i++) {
			if (children[i] == child)
				return i;
		}
		return -1;
	}

	public boolean performOk() {
		// Three parallel lists that get one element per custom profile, in tree order.
		List profiles = new ArrayList();
		List names = new ArrayList();
		List contents = new ArrayList();
		Object[] items = fRoot.getChildren();
		for (int i = 0; items != null && i < items.length; i++) {
			ProfileItem item = (ProfileItem) items[i];
			if (item.getCategory() != ProfileItem.CUSTOM)
				continue;
			// i counts every top-level item, system ones included, so it still indexes fProfileIds
			// correctly after skipped system profiles.
			String id = (String) fProfileIds.get(i);
			Profile profile = new Profile();
			profile.setId(id);
			profile.setCustom(true);
			profiles.add(profile);
			names.add(item.getName());
			// Writes the entries in tree order in the form ENTRY reads back: "use name;" lines,
			// and include lines whose quote characters are escaped by ProfileLoader.escape.
			StringBuffer content = new StringBuffer();
			Object[] entries = item.getChildren();
			for (int j = 0; entries != null && j < entries.length; j++) {
				ProfileItem entry = (ProfileItem) entries[j];
				if (entry.getCategory() == ProfileItem.LIBRARY)
					content.append("use ").append(entry.getName()).append(";\n");
				else
					content.append("include \"").append(ProfileLoader.escape(entry.getName(), '"'))
							.append("\";\n");
			}
			contents.add(content.toString());
		}
		try {
			ProfileLoader.saveProfiles((Profile[]) profiles.toArray(new Profile[profiles.size()]), names,
					contents);
		} catch (CoreException e) {
			// On failure the error is logged and shown, and returning false keeps the page open
			// with its edits; the default id is not stored.
			JSPlugin.log(e.getStatus());
			setErrorMessage(e.getStatus().getMessage());
			return false;
		}
		// The default is stored only after the profiles are saved, and resetProfiles makes the
		// registry pick up the saved profiles.
		getPreferenceStore().setValue(JSPreferenceNames.PROFILE, fDefaultId);
		Context.resetProfiles();
		return super.performOk();
	}
}
