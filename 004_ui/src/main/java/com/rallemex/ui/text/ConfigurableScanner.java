package com.rallemex.ui.text;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;

/**
 * A rule based scanner whose token styles come from preferences: for a style key, the colour is
 * stored under <code>key</code>, bold under <code>key + "_bold"</code> and italic under
 * <code>key + "_italic"</code>. Subclasses call {@link #initialize()} at the end of their
 * constructor.
 */
public abstract class ConfigurableScanner extends RuleBasedScanner implements IConfigurable {

	public static final String BOLD = "_bold";
	public static final String ITALIC = "_italic";

	private IColorManager fColorManager;
	private IPreferenceStore fPreferenceStore;
	private Map fTokenMap = new HashMap();
	private String[] fProperties;

	public ConfigurableScanner(IColorManager manager, IPreferenceStore store) {
		fColorManager = manager;
		fPreferenceStore = store;
	}

	/**
	 * Returns the style keys of the tokens this scanner uses.
	 */
	protected abstract String[] getTokenProperties();

	/**
	 * Creates the rules; they may use {@link #getToken(String)}.
	 */
	protected abstract List createRules();

	/**
	 * Creates the tokens from the preferences, then the rules.
	 */
	public void initialize() {
		fProperties = getTokenProperties();
		for (int i = 0; i < fProperties.length; i++) {
			addToken(fProperties[i]);
		}
		List rules = createRules();
		if (rules != null) {
			IRule[] result = new IRule[rules.size()];
			rules.toArray(result);
			setRules(result);
		}
	}

	private void addToken(String key) {
		RGB rgb = PreferenceConverter.getColor(fPreferenceStore, key);
		fColorManager.unbindColor(key);
		fColorManager.bindColor(key, rgb);
		fTokenMap.put(key, new Token(createTextAttribute(key)));
	}

	private TextAttribute createTextAttribute(String key) {
		int style = fPreferenceStore.getBoolean(key + BOLD) ? SWT.BOLD : SWT.NORMAL;
		if (fPreferenceStore.getBoolean(key + ITALIC))
			style |= SWT.ITALIC;
		return new TextAttribute(fColorManager.getColor(key), null, style);
	}

	/**
	 * Returns the token of a style key (created by initialize).
	 */
	public IToken getToken(String key) {
		return (Token) fTokenMap.get(key);
	}

	protected IColorManager getColorManager() {
		return fColorManager;
	}

	protected IPreferenceStore getPreferenceStore() {
		return fPreferenceStore;
	}

	/**
	 * Returns the style key the property belongs to, or <code>null</code>.
	 */
	private String getTokenKey(String property) {
		if (property == null || fProperties == null)
			return null;
		for (int i = 0; i < fProperties.length; i++) {
			String key = fProperties[i];
			if (property.equals(key) || property.equals(key + BOLD) || property.equals(key + ITALIC))
				return key;
		}
		return null;
	}

	public boolean affectsTextPresentation(PropertyChangeEvent event) {
		return getTokenKey(event.getProperty()) != null;
	}

	public void changeConfiguration(PropertyChangeEvent event) {
		String property = event.getProperty();
		String key = getTokenKey(property);
		if (key == null)
			return;
		Token token = (Token) fTokenMap.get(key);
		if (token == null)
			return;
		TextAttribute attr = (TextAttribute) token.getData();
		Object value = event.getNewValue();
		if (property.equals(key)) {
			RGB rgb = null;
			if (value instanceof RGB)
				rgb = (RGB) value;
			else if (value instanceof String)
				rgb = StringConverter.asRGB((String) value, null);
			if (rgb == null)
				rgb = PreferenceConverter.getColor(fPreferenceStore, key);
			fColorManager.unbindColor(key);
			fColorManager.bindColor(key, rgb);
			token.setData(new TextAttribute(fColorManager.getColor(key), attr.getBackground(), attr.getStyle()));
		} else {
			int flag = property.endsWith(BOLD) ? SWT.BOLD : SWT.ITALIC;
			boolean on;
			if (value instanceof Boolean)
				on = ((Boolean) value).booleanValue();
			else if (value instanceof String)
				on = Boolean.valueOf((String) value).booleanValue();
			else
				on = fPreferenceStore.getBoolean(property);
			int style = on ? attr.getStyle() | flag : attr.getStyle() & ~flag;
			token.setData(new TextAttribute(attr.getForeground(), attr.getBackground(), style));
		}
	}
}
