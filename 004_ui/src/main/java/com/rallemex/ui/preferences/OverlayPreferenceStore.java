/*
 * Keeps an editable copy of selected preference keys from a parent store in its own
 * PreferenceStore. load copies values and defaults in, propagate copies changed values back, and
 * loadDefaults resets the copies without touching the parent. Every getter and listener method
 * works on the local copy, and setters and setDefault ignore names that are not overlay keys.
 * While started, a listener on the parent copies its changes of covered keys into the local store.
 */
package com.rallemex.ui.preferences;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * A preference store over a parent store for the keys of a preference page: {@link #load()}
 * copies the values and defaults of the keys from the parent, edits stay here until
 * {@link #propagate()} writes them back, {@link #loadDefaults()} reverts them to the defaults.
 * Between {@link #start()} and {@link #stop()} changes in the parent are followed.
 */
public class OverlayPreferenceStore implements IPreferenceStore {

	/**
	 * Used only as an identity token: the private constructor limits it to the six constants
	 * below, which the code compares with ==.
	 */
	public static final class TypeDescriptor {
		private TypeDescriptor() {
		}
	}

	public static final TypeDescriptor BOOLEAN = new TypeDescriptor();
	public static final TypeDescriptor DOUBLE = new TypeDescriptor();
	public static final TypeDescriptor FLOAT = new TypeDescriptor();
	public static final TypeDescriptor INT = new TypeDescriptor();
	public static final TypeDescriptor LONG = new TypeDescriptor();
	public static final TypeDescriptor STRING = new TypeDescriptor();

	/**
	 * Pairs a preference name with its type, which decides the typed getter and setter used when
	 * values are copied.
	 */
	public static class OverlayKey {

		TypeDescriptor fDescriptor;
		String fKey;

		public OverlayKey(TypeDescriptor descriptor, String key) {
			fDescriptor = descriptor;
			fKey = key;
		}
	}

	/**
	 * Registered on the parent by start. It copies only covered keys, parent to local, through the
	 * same rules as propagate.
	 */
	private class PropertyListener implements IPropertyChangeListener {

		public void propertyChange(PropertyChangeEvent event) {
			OverlayKey key = findOverlayKey(event.getProperty());
			if (key != null)
				propagateProperty(fParent, key, fStore);
		}
	}

	private IPreferenceStore fParent;
	/**
	 * The local copy that every getter, setter and listener method of this class delegates to.
	 */
	private IPreferenceStore fStore;
	private OverlayKey[] fOverlayKeys;
	/**
	 * Non-null exactly while started; start and stop use it to avoid registering twice or removing
	 * twice.
	 */
	private PropertyListener fPropertyListener;

	public OverlayPreferenceStore(IPreferenceStore parent, OverlayKey[] overlayKeys) {
		fParent = parent;
		fOverlayKeys = overlayKeys;
		fStore = new PreferenceStore();
	}

	/**
	 * Linear search by exact name that returns the first match, so for a duplicate key only its
	 * first descriptor is used.
	 */
	private OverlayKey findOverlayKey(String key) {
		for (int i = 0; i < fOverlayKeys.length; i++) {
			if (fOverlayKeys[i].fKey.equals(key))
				return fOverlayKeys[i];
		}
		return null;
	}

	private boolean covers(String key) {
		return (findOverlayKey(key) != null);
	}

	/**
	 * Copies the value of the key from orgin to target when they differ.
	 */
	private void propagateProperty(IPreferenceStore orgin, OverlayKey key, IPreferenceStore target) {
		// A default value in orgin resets target to its own default instead of copying a value.
		// Afterwards both stores report isDefault, even when their default values differ.
		if (orgin.isDefault(key.fKey)) {
			if (!target.isDefault(key.fKey))
				target.setToDefault(key.fKey);
			return;
		}

		// Values are compared as their type before writing, so setValue runs only on a real
		// difference. An unknown descriptor copies nothing.
		TypeDescriptor d = key.fDescriptor;
		if (BOOLEAN == d) {
			boolean originValue = orgin.getBoolean(key.fKey);
			boolean targetValue = target.getBoolean(key.fKey);
			if (targetValue != originValue)
				target.setValue(key.fKey, originValue);
		} else if (DOUBLE == d) {
			double originValue = orgin.getDouble(key.fKey);
			double targetValue = target.getDouble(key.fKey);
			if (targetValue != originValue)
				target.setValue(key.fKey, originValue);
		} else if (FLOAT == d) {
			float originValue = orgin.getFloat(key.fKey);
			float targetValue = target.getFloat(key.fKey);
			if (targetValue != originValue)
				target.setValue(key.fKey, originValue);
		} else if (INT == d) {
			int originValue = orgin.getInt(key.fKey);
			int targetValue = target.getInt(key.fKey);
			if (targetValue != originValue)
				target.setValue(key.fKey, originValue);
		} else if (LONG == d) {
			long originValue = orgin.getLong(key.fKey);
			long targetValue = target.getLong(key.fKey);
			if (targetValue != originValue)
				target.setValue(key.fKey, originValue);
		} else if (STRING == d) {
			String originValue = orgin.getString(key.fKey);
			String targetValue = target.getString(key.fKey);
			// A null on either side skips the copy for string keys.
			if (targetValue != null && originValue != null && !targetValue.equals(originValue))
				target.setValue(key.fKey, originValue);
		}
	}

	/**
	 * Writes the values of the keys back to the parent store.
	 */
	public void propagate() {
		for (int i = 0; i < fOverlayKeys.length; i++)
			propagateProperty(fStore, fOverlayKeys[i], fParent);
	}

	/**
	 * With forceInitialization, target first gets a fixed placeholder value and then the origin's
	 * value. The following write therefore always starts from that known value, whatever target
	 * held before. The default is copied after the value in every branch.
	 */
	private void loadProperty(IPreferenceStore orgin, OverlayKey key, IPreferenceStore target, boolean forceInitialization) {
		TypeDescriptor d = key.fDescriptor;
		if (BOOLEAN == d) {
			if (forceInitialization)
				target.setValue(key.fKey, true);
			target.setValue(key.fKey, orgin.getBoolean(key.fKey));
			target.setDefault(key.fKey, orgin.getDefaultBoolean(key.fKey));
		} else if (DOUBLE == d) {
			if (forceInitialization)
				target.setValue(key.fKey, 1.0D);
			target.setValue(key.fKey, orgin.getDouble(key.fKey));
			target.setDefault(key.fKey, orgin.getDefaultDouble(key.fKey));
		} else if (FLOAT == d) {
			if (forceInitialization)
				target.setValue(key.fKey, 1.0F);
			target.setValue(key.fKey, orgin.getFloat(key.fKey));
			target.setDefault(key.fKey, orgin.getDefaultFloat(key.fKey));
		} else if (INT == d) {
			if (forceInitialization)
				target.setValue(key.fKey, 1);
			target.setValue(key.fKey, orgin.getInt(key.fKey));
			target.setDefault(key.fKey, orgin.getDefaultInt(key.fKey));
		} else if (LONG == d) {
			if (forceInitialization)
				target.setValue(key.fKey, 1L);
			target.setValue(key.fKey, orgin.getLong(key.fKey));
			target.setDefault(key.fKey, orgin.getDefaultLong(key.fKey));
		} else if (STRING == d) {
			if (forceInitialization)
				target.setValue(key.fKey, "1");
			target.setValue(key.fKey, orgin.getString(key.fKey));
			target.setDefault(key.fKey, orgin.getDefaultString(key.fKey));
		}
	}

	/**
	 * Copies the values and defaults of the keys from the parent store.
	 */
	public void load() {
		// Each key is loaded with forceInitialization set, so its local value is always rewritten
		// from the parent.
		for (int i = 0; i < fOverlayKeys.length; i++)
			loadProperty(fParent, fOverlayKeys[i], fStore, true);
	}

	/**
	 * Sets the keys to their defaults (here, not in the parent).
	 */
	public void loadDefaults() {
		// Works through the local setToDefault, so the parent keeps its values until propagate is
		// called.
		for (int i = 0; i < fOverlayKeys.length; i++)
			setToDefault(fOverlayKeys[i].fKey);
	}

	/**
	 * Safe to call twice; a second call returns early and registers no second listener.
	 */
	public void start() {
		if (fPropertyListener != null)
			return;
		fPropertyListener = new PropertyListener();
		fParent.addPropertyChangeListener(fPropertyListener);
	}

	public void stop() {
		if (fPropertyListener != null) {
			fParent.removePropertyChangeListener(fPropertyListener);
			fPropertyListener = null;
		}
	}

	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		// Listeners hear local changes only, including the ones the parent listener copies in,
		// never the parent directly.
		fStore.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		fStore.removePropertyChangeListener(listener);
	}

	public void firePropertyChangeEvent(String name, Object oldValue, Object newValue) {
		fStore.firePropertyChangeEvent(name, oldValue, newValue);
	}

	public boolean contains(String name) {
		return fStore.contains(name);
	}

	public boolean getBoolean(String name) {
		return fStore.getBoolean(name);
	}

	public boolean getDefaultBoolean(String name) {
		return fStore.getDefaultBoolean(name);
	}

	public double getDefaultDouble(String name) {
		return fStore.getDefaultDouble(name);
	}

	public float getDefaultFloat(String name) {
		return fStore.getDefaultFloat(name);
	}

	public int getDefaultInt(String name) {
		return fStore.getDefaultInt(name);
	}

	public long getDefaultLong(String name) {
		return fStore.getDefaultLong(name);
	}

	public String getDefaultString(String name) {
		return fStore.getDefaultString(name);
	}

	public double getDouble(String name) {
		return fStore.getDouble(name);
	}

	public float getFloat(String name) {
		return fStore.getFloat(name);
	}

	public int getInt(String name) {
		return fStore.getInt(name);
	}

	public long getLong(String name) {
		return fStore.getLong(name);
	}

	public String getString(String name) {
		return fStore.getString(name);
	}

	public boolean isDefault(String name) {
		return fStore.isDefault(name);
	}

	public boolean needsSaving() {
		return fStore.needsSaving();
	}

	/**
	 * Names that are not overlay keys are dropped silently here and in every setter and setDefault
	 * below.
	 */
	public void putValue(String name, String value) {
		if (covers(name))
			fStore.putValue(name, value);
	}

	public void setDefault(String name, double value) {
		if (covers(name))
			fStore.setDefault(name, value);
	}

	public void setDefault(String name, float value) {
		if (covers(name))
			fStore.setDefault(name, value);
	}

	public void setDefault(String name, int value) {
		if (covers(name))
			fStore.setDefault(name, value);
	}

	public void setDefault(String name, long value) {
		if (covers(name))
			fStore.setDefault(name, value);
	}

	public void setDefault(String name, String value) {
		if (covers(name))
			fStore.setDefault(name, value);
	}

	public void setDefault(String name, boolean value) {
		if (covers(name))
			fStore.setDefault(name, value);
	}

	public void setToDefault(String name) {
		fStore.setToDefault(name);
	}

	public void setValue(String name, double value) {
		if (covers(name))
			fStore.setValue(name, value);
	}

	public void setValue(String name, float value) {
		if (covers(name))
			fStore.setValue(name, value);
	}

	public void setValue(String name, int value) {
		if (covers(name))
			fStore.setValue(name, value);
	}

	public void setValue(String name, long value) {
		if (covers(name))
			fStore.setValue(name, value);
	}

	public void setValue(String name, String value) {
		if (covers(name))
			fStore.setValue(name, value);
	}

	public void setValue(String name, boolean value) {
		if (covers(name))
			fStore.setValue(name, value);
	}
}
