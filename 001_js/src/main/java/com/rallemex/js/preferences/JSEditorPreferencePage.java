/*
 * Builds and validates the JavaScript editor preference page, covering syntax-error reporting,
 * matching-bracket highlighting, content-assist auto activation, code folding with region markers,
 * and server-side literal and comment delimiters. Controls edit an overlay store whose keys are
 * listed by createOverlayStoreKeys. onFieldChanged and textFieldChanged react to edits by enabling
 * or disabling dependent groups of controls, or by validating input before writing it to the
 * overlay. The control fields are filled in createEditorPage and later read by the update and
 * validation methods, so createContents has to run before initialize or any change callback. After
 * a successful save, performOk copies the stored server-side settings into static Scanner fields.
 */
package com.rallemex.js.preferences;

import static com.rallemex.ui.preferences.OverlayPreferenceStore.BOOLEAN;
import static com.rallemex.ui.preferences.OverlayPreferenceStore.INT;
import static com.rallemex.ui.preferences.OverlayPreferenceStore.STRING;

import com.rallemex.as.internal.compiler.parser.Scanner;
import com.rallemex.js.internal.JSPlugin;
import com.rallemex.ui.preferences.AbstractPreferencePage;
import com.rallemex.ui.preferences.OverlayPreferenceStore.OverlayKey;
import com.rallemex.ui.util.StatusInfo;
import com.rallemex.util.StringUtils;

import java.util.ArrayList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class JSEditorPreferencePage extends AbstractPreferencePage {

	/**
	 * Shows the matching-bracket color. Its button writes the chosen color into the overlay store,
	 * and initialize loads the stored color into it.
	 */
	private ColorSelector fAppearanceColorEditor;

	/**
	 * The auto-activation delay field, checked as a positive number by validate(uid).
	 */
	private Text delayField;

	/**
	 * The region-folding checkbox, enabled only while js_folding is on.
	 */
	private Control btnRegions;

	/**
	 * Six controls in three pairs (delay, trigger chars, tag trigger chars), all enabled or
	 * disabled by the autoPropose checkbox.
	 */
	private Control[] proposeControls;

	/**
	 * Indices 0 and 1 are the region-start pair and indices 2 and 3 are the region-end pair.
	 * getRegionValue relies on 1 and 3 being Text fields.
	 */
	private Control[] regionLines;
	
	/**
	 * The three report checkboxes that follow syx.error's state.
	 */
	private Control[] syntaxControls;
	
	/**
	 * Kept so validate can compare the literal start char against the comment start char.
	 */
	private Text sstField;
	
	private Text ssiField;

	/**
	 * Returns def unless the stored string is exactly one character. For example, "%" gives '%',
	 * while "" or "%%" gives def.
	 */
	private static char getChar(IPreferenceStore store, String key, char def) {
		String value = store.getString(key);
		if ((null != value) && (1 == value.length())) {
			return value.charAt(0);
		}
		return def;
	}

	/**
	 * Runs only after the base save succeeds and then reads the plugin's own store, not the
	 * overlay. The Scanner fields are static, so the new values apply to every scanner in the
	 * process.
	 */
	public boolean performOk() {
		boolean result = super.performOk();
		if (result) {
			IPreferenceStore store = JSPlugin.getDefault().getPreferenceStore();
			if (null != store) {
				// ssi_literal chooses between two fixed values for TK_SSI.
				Scanner.TK_SSI = store.getBoolean("ssi_literal") ? 37
						: 2000;
				// A start char of 0 (missing, or not exactly one character) leaves the matching
				// end char unchanged. Otherwise the end char defaults to the start char; for
				// example, start "%" with an empty end gives end '%'.
				Scanner.SST_START = getChar(store, "js_sst_start", (char) 0);
				if (0 != Scanner.SST_START) {
					Scanner.SST_END = getChar(store, "js_sst_end",
							Scanner.SST_START);
				}
				Scanner.SSI_START = getChar(store, "js_ssi_start", (char) 0);
				if (0 != Scanner.SSI_START) {
					Scanner.SSI_END = getChar(store, "js_ssi_end",
							Scanner.SSI_START);
				}
			}
		}
		return result;
	}

	protected IPreferenceStore doGetPreferenceStore() {
		return JSPlugin.getDefault().getPreferenceStore();
	}

	protected Plugin getPlugin() {
		return JSPlugin.getDefault();
	}

	protected String getPluginId() {
		return "com.rallemex.js";
	}

	/**
	 * A header link goes above the editor settings, in a one-column grid that fills the page.
	 */
	protected Control createContents(Composite parent) {
		Composite control = new Composite(parent, SWT.NULL);
		control.setLayout(new GridLayout());
		control.setLayoutData(new GridData(GridData.FILL_BOTH));

		createHeader(control);

		createEditorPage(control);

		return control;
	}

	/**
	 * After the base initialization, this pushes the overlay's bracket color into the selector and
	 * sets each dependent group's enabled state to match its controlling checkbox.
	 */
	protected void initialize() {
		super.initialize();

		RGB rgb = PreferenceConverter.getColor(getOverlayPreferenceStore(),
				"matchingBracketsColor");
		fAppearanceColorEditor.setColorValue(rgb);

		updateSyntaxControls();		
		updateAutoactivationControls();
		updateRegionControls();
	}

	protected void onFieldChanged(String uid, Control control) {
		if ("autoPropose".equals(uid)) {
			updateAutoactivationControls();
		} else if ("js_folding".equals(uid)) {
			updateRegionControls();
		} else if ("js_folding_region".equals(uid)) {
			// Passes true as the folding state. The region checkbox that fires this event is
			// itself disabled by updateRegionControls while folding is off.
			updateRegionLineControls(true);
		} else if ("syx.error".equals(uid)) {
			updateSyntaxControls();
		}
	}

	/**
	 * For the start-char fields, the typed text is checked first and written to the overlay only
	 * if it passes; then the rest of the page is checked. For example, typing '*' into
	 * js_sst_start reports an error and the overlay keeps its previous value. Region fields follow
	 * the same order through validateRegions, and every other field goes to the base handling.
	 */
	protected void textFieldChanged(String uid, Text textControl) {
		if ("js_sst_start".equals(uid)
				|| "js_ssi_start".equals(uid)) {
			String charString = textControl.getText();
			IStatus status = validate(uid, charString);
			if (null == status) {
				getOverlayPreferenceStore().setValue(uid, charString);
				status = validate(uid);
			}
			updateStatus(status);
		} else if ("js_folding_rstart".equals(uid)
				|| ("js_folding_rend".equals(uid))) {
			IStatus status = validateRegions(uid);
			if (null == status) {
				getOverlayPreferenceStore().setValue(uid, textControl.getText());
				status = validate(uid);
			}
			updateStatus(status);
		} else {
			super.textFieldChanged(uid, textControl);
		}
	}

	/**
	 * Returns null when the value is acceptable. Only a single-character value is checked, so
	 * empty or longer text passes here; getChar later ignores such values in performOk. '*' is
	 * rejected for either start char, and the ssi start is also rejected when it equals the
	 * current sst start text, for example when both are '%'.
	 */
	private IStatus validate(String uid, String charString) {
		StatusInfo result = null;
		if (1 == charString.length()) {
			char ch = charString.charAt(0);
			if (0x2a == ch) { // '*'
				result = new StatusInfo(getPluginId());
				result.setError("'*' is not allowed as start char.");
			} else if ("js_ssi_start".equals(uid)) {
				String temp = sstField.getText();
				if ((1 == temp.length()) && (ch == temp.charAt(0))) {
					result = new StatusInfo(getPluginId());
					result.setError("The start char of Literal and Comment are same.");
				}
			}
		}
		return result;
	}

	/**
	 * rStart picks regionLines[1] (the start text) or regionLines[3] (the end text). An empty
	 * field comes back as null, which validateRegions reports as empty.
	 */
	private String getRegionValue(boolean rStart) {
		String v = null;
		Text tf;
		if (rStart) {
			tf = (Text) regionLines[1];
		} else {
			tf = (Text) regionLines[3];
		}
		v = StringUtils.makeNullIfEmpty(tf.getText());
		return v;
	}

	/**
	 * Requires the field named by uid to be non-empty and different from the other region field.
	 * An empty other field is not an error here, because validate(uid) checks that field
	 * separately. For example, start "#region" with end "#region" fails.
	 */
	private IStatus validateRegions(String uid) {
		StatusInfo result = null;
		boolean rStart = "js_folding_rstart".equals(uid);
		String v1 = getRegionValue(rStart);
		if (null == v1) {
			result = new StatusInfo(getPluginId());
			if (rStart) {
				result.setError("Region start is empty.");
			} else {
				result.setError("Region end is empty.");
			}
		} else {
			String v2 = getRegionValue(!rStart);
			if ((null != v2) && (v1.equals(v2))) {
				result = new StatusInfo(getPluginId());
				result.setError("Region start is same as Region end.");
			}
		}
		return result;
	}

	/**
	 * Checks every field except the one named by uid, in a fixed order, and stops at the first
	 * error. This lets a change to one field still report a problem in another, such as an empty
	 * region end left over from an earlier edit.
	 */
	protected IStatus validate(String uid) {
		IStatus status = null;
		if (!"autoDelay".equals(uid)) {
			status = validatePositiveNumber(delayField.getText());
		}

		if ((null == status) && (!"js_folding_rstart".equals(uid))) {
			status = validateRegions("js_folding_rstart");
		}
		if ((null == status) && (!"js_folding_rend".equals(uid))) {
			status = validateRegions("js_folding_rend");
		}
		if ((null == status) && (!"js_sst_start".equals(uid))) {
			status = validate("js_sst_start", sstField.getText());
		}
		if ((null == status) && (!"js_ssi_start".equals(uid))) {
			status = validate("js_ssi_start", ssiField.getText());
		}
		return status;
	}

	/**
	 * The null checks let these update methods run safely even if the control arrays were never
	 * built.
	 */
	private void updateSyntaxControls() {
		boolean enabled = getOverlayPreferenceStore().getBoolean("syx.error");
		if (null != syntaxControls) {
			for (int i = 0; i < syntaxControls.length; i++) {
				syntaxControls[i].setEnabled(enabled);
			}
		}
	}
	
	
	private void updateAutoactivationControls() {
		if (null != proposeControls) {
			boolean enabled = getOverlayPreferenceStore().getBoolean(
					"autoPropose");
			for (int i = 0; i < proposeControls.length; i++) {
				proposeControls[i].setEnabled(enabled);
			}
		}
	}

	/**
	 * Turning folding off disables both the region checkbox and its text fields.
	 */
	private void updateRegionControls() {
		boolean enabled = getOverlayPreferenceStore().getBoolean("js_folding");
		btnRegions.setEnabled(enabled);
		updateRegionLineControls(enabled);
	}

	/**
	 * The lines are enabled only when folding and region folding are both on. For example, folding
	 * on with js_folding_region off disables all four controls.
	 */
	private void updateRegionLineControls(boolean foldingEnabled) {
		if (null != regionLines) {
			boolean enabled = false;
			if (foldingEnabled) {
				enabled = getOverlayPreferenceStore().getBoolean(
						"js_folding_region");
			}
			for (int i = 0; i < regionLines.length; i++) {
				regionLines[i].setEnabled(enabled);
			}
		}
	}

	/**
	 * Clicking the link opens the preference page whose id is the selected anchor's event.text. An
	 * empty label follows as a spacer.
	 */
	private void createHeader(Composite parent) {
		Link link = new Link(parent, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gd.widthHint = 150;
		link.setLayoutData(gd);
		link.setText(JSPMessages.Page_TextEditor_link);
		link.setToolTipText(JSPMessages.Page_TextEditor_link_tooltip);
		link.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				PreferencesUtil.createPreferenceDialogOn(getControl().getShell(), event.text, null,
						null);
			}
		});
		createLable(parent, StringUtils.EMPTY_STRING, 1);
	}

	/**
	 * The order of the add calls sets the visual order. The array indices assigned below are what
	 * the update and validation methods rely on.
	 */
	private void createEditorPage(Composite editorPage) {
		// Syntax
		addCheckBox(editorPage, JSPMessages.Pre_showSyntaxError,
				"syx.error", 1, SWT.NONE);
		
		// These three follow the syx.error checkbox added just above.
		syntaxControls = new Control[3];
		syntaxControls[0] = addCheckBox(editorPage, JSPMessages.Pre_reportUnnecessaryTrailingComma,
				"com.rallemex.js.unnecessary_trailing_comma", 1, 20);
		syntaxControls[1] = addCheckBox(editorPage, JSPMessages.Pre_reportUnnecessaryTrailingCommaInArray,
				"com.rallemex.js.unnecessary_trailing_comma_array", 1, 20);
		syntaxControls[2] = addCheckBox(editorPage, JSPMessages.Pre_reportEmptyArrayElement,
				"com.rallemex.js.empty_array_element", 1, 20);
		
		// matching bracket
		Composite bmComposite = new Composite(editorPage, SWT.NONE);
		GridLayout bmLayout = new GridLayout(2, false);
		bmLayout.marginWidth = 0;
		bmLayout.marginHeight = 0;
		bmComposite.setLayout(bmLayout);
		bmComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

		String label = JSPMessages.Pre_highlightMatchingBrackets;
		String xkey = "matchingBrackets";
		addCheckBox(bmComposite, label, xkey, 1, SWT.NONE);

		fAppearanceColorEditor = new ColorSelector(bmComposite);
		Button foregroundColorButton = fAppearanceColorEditor.getButton();
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalAlignment = GridData.BEGINNING;
		foregroundColorButton.setLayoutData(gd);
		// Writes the color into the overlay on each selection, so the value goes through the
		// page's normal apply and cancel handling.
		foregroundColorButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				PreferenceConverter.setValue(
						getOverlayPreferenceStore(),
						"matchingBracketsColor",
						fAppearanceColorEditor.getColorValue());
			}
		});

		// new section
		createLable(editorPage, StringUtils.EMPTY_STRING, 1);

		Composite autoactivationSection = createSubsection(editorPage,
				JSPMessages.Pre_autoactivationSection_title, 2);

		addCheckBox(autoactivationSection, JSPMessages.Pre_usingTypeHint,
				"type.hint", 2, SWT.NONE);

		addCheckBox(autoactivationSection, JSPMessages.Pre_enableAutoActivation,
				"autoPropose", 2, SWT.NONE);

		// Three label-and-field pairs fill the six slots; element 1 of each pair is the Text
		// field.
		proposeControls = new Control[6];
		Control[] styles = addLabelledTextField(autoactivationSection,
				JSPMessages.Pre_autoActivationDelay, "autoDelay", 4, SWT.NONE,
				true);
		proposeControls[0] = styles[0];
		proposeControls[1] = styles[1];
		// Kept separately so validate can read the delay text.
		delayField = (Text) styles[1];

		styles = addLabelledTextField(autoactivationSection,
				JSPMessages.Pre_autoActivationTriggers,
				"autoProposeChar", 4, SWT.NONE, false);
		proposeControls[2] = styles[0];
		proposeControls[3] = styles[1];

		styles = addLabelledTextField(autoactivationSection,
				JSPMessages.Pre_autoActivationTagTriggers, "tagChar", 4,
				SWT.NONE, false);
		proposeControls[4] = styles[0];
		proposeControls[5] = styles[1];

		// code folding
		Composite foldingSection = createSubsection(editorPage, JSPMessages.Pre_Folding_title, 2);
		addCheckBox(foldingSection, JSPMessages.Pre_Folding, "js_folding", 2,
				SWT.NONE);
		// Kept so updateRegionControls can disable this checkbox when folding is off.
		btnRegions = addCheckBox(foldingSection, "Region folding", "js_folding_region", 2, 20);
		regionLines = new Control[4];
		styles = addLabelledTextField(foldingSection, "Region start:",
				"js_folding_rstart", -1, 40, false);
		regionLines[0] = styles[0];
		regionLines[1] = styles[1];
		styles = addLabelledTextField(foldingSection, "Region end:", "js_folding_rend", -1, 40,
				false);
		regionLines[2] = styles[0];
		regionLines[3] = styles[1];

		gd = (GridData) createLable(foldingSection, JSPMessages.Pre_Folding_initially, 2).getLayoutData();
		// Adds vertical space above the "initially folded" checkboxes.
		gd.verticalIndent = 10;
		addCheckBox(foldingSection, JSPMessages.Pre_Folding_comments,
				"js_folding_comments", 2, 20);
		addCheckBox(foldingSection, JSPMessages.Pre_Folding_regions,
				"js_folding_region_init", 2, 20);
		
		// server side
		Composite serverSiderSection = createSubsection(editorPage, "Server Side", 5);
		Layout layout = serverSiderSection.getLayout();
		if (layout instanceof GridLayout) {
			((GridLayout)layout).horizontalSpacing = 0;
		}
		addCheckBox(serverSiderSection, JSPMessages.Pre_ssiAsLiteral, "ssi_literal", 5, SWT.NONE);
		styles = addLabelledTextField(serverSiderSection,
				"Treat contents between /*", "js_sst_start", 1, SWT.NONE,
				false, SWT.CENTER);
		// Kept for the cross-check in validate, which stops the comment start char from equalling
		// this literal start char.
		sstField =  (Text)styles[1];
		addLabelledTextField(serverSiderSection, "*/ and /*", "js_sst_end", 1, SWT.NONE,
				false, SWT.CENTER);
		createLable(serverSiderSection, "*/ as Literal");
		styles = addLabelledTextField(serverSiderSection,
				"Treat contents between /*", "js_ssi_start", 1, SWT.NONE, false, SWT.CENTER);
		ssiField = (Text)styles[1];
		addLabelledTextField(serverSiderSection, "*/ and /*", "js_ssi_end", 1, SWT.NONE, false, SWT.CENTER);
		createLable(serverSiderSection, "*/ as Comment");
	}

	/**
	 * Lists the keys the overlay store tracks, each with a type. The types match how the page
	 * reads them: booleans through getBoolean, the delay as an integer, and the bracket color as a
	 * string through PreferenceConverter.
	 */
	protected OverlayKey[] createOverlayStoreKeys() {
		ArrayList<OverlayKey> overlayKeys = new ArrayList<OverlayKey>();
		overlayKeys.add(new OverlayKey(BOOLEAN,
				"matchingBrackets"));
		overlayKeys.add(new OverlayKey(STRING,
				"matchingBracketsColor"));
		overlayKeys.add(new OverlayKey(BOOLEAN, "syx.error"));
		overlayKeys.add(new OverlayKey(BOOLEAN, "com.rallemex.js.unnecessary_trailing_comma"));
		overlayKeys.add(new OverlayKey(BOOLEAN, "com.rallemex.js.unnecessary_trailing_comma_array"));
		overlayKeys.add(new OverlayKey(BOOLEAN, "com.rallemex.js.empty_array_element"));
		overlayKeys.add(new OverlayKey(BOOLEAN, "ssi_literal"));
		overlayKeys.add(new OverlayKey(BOOLEAN, "assist.new"));
		overlayKeys.add(new OverlayKey(BOOLEAN, "type.hint"));
		overlayKeys.add(new OverlayKey(BOOLEAN, "autoPropose"));
		overlayKeys.add(new OverlayKey(INT, "autoDelay"));
		overlayKeys.add(new OverlayKey(STRING, "autoProposeChar"));
		overlayKeys.add(new OverlayKey(STRING, "tagChar"));
		overlayKeys.add(new OverlayKey(BOOLEAN, "js_folding"));
		overlayKeys.add(new OverlayKey(BOOLEAN, "js_folding_region"));
		overlayKeys.add(new OverlayKey(STRING, "js_folding_rstart"));
		overlayKeys.add(new OverlayKey(STRING, "js_folding_rend"));
		overlayKeys.add(new OverlayKey(BOOLEAN, "js_folding_comments"));
		overlayKeys.add(new OverlayKey(BOOLEAN, "js_folding_region_init"));
		overlayKeys.add(new OverlayKey(STRING, "js.profile"));
		overlayKeys.add(new OverlayKey(STRING, "js_sst_start"));
		overlayKeys.add(new OverlayKey(STRING, "js_sst_end"));
		overlayKeys.add(new OverlayKey(STRING, "js_ssi_start"));
		overlayKeys.add(new OverlayKey(STRING, "js_ssi_end"));
		OverlayKey[] keys = new OverlayKey[overlayKeys.size()];
		overlayKeys.toArray(keys);
		return keys;
	}

}
