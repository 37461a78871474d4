/*
 * Shows the JavaScript model of one chosen profile as a tree of global items above a table that
 * lists the members of the selected tree node. createPartControl builds both viewers, reads the
 * saved profile id and layout flag from the plugin preferences, and then calls loading. loading
 * either shows the context's UI adapter at once, or shows a placeholder and waits for the context
 * to initialize through a Watcher callback. Selecting a tree node feeds its members into the
 * table, and a focus listener switches the site's selection provider between the two viewers. The
 * view menu switches profiles and the toolbar toggles a flat or hierarchical class layout, and
 * both choices are saved in preferences.
 */
package com.rallemex.js.internal.views;

import com.rallemex.js.internal.JSImages;
import com.rallemex.js.internal.JSMessages;
import com.rallemex.js.internal.JSPlugin;
import com.rallemex.js.model.Context;
import com.rallemex.js.model.Profile;
import com.rallemex.ui.DefaultUIContentProvider;
import com.rallemex.ui.DefaultUILabelProvider;
import com.rallemex.ui.UIElement;
import com.rallemex.ui.UIItem;
import com.rallemex.ui.internal.UIImages;
import com.rallemex.ui.util.SelectionDispatcher;
import com.rallemex.util.IDragSource;
import com.rallemex.widget.BorderLayout;
import com.rallemex.widget.UIUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.part.ViewPart;

/**
 * State is set up in createPartControl; most methods below use fViewer and fMemberViewer without a
 * null check, so they assume it has run.
 */
public class ProfileView extends ViewPart {

    /**
     * Used both as the preference key for the chosen profile id and as the data key under which
     * each profile menu item stores its profile id.
     */
    private static final String PROFILE = "pv.pid"; //$NON-NLS-1$
    /**
     * Preference key for the flat-layout flag, read at startup and written by toggleFlatLayout.
     */
    private static final String LAYOUT = "pv.flat"; //$NON-NLS-1$
    /**
     * Pending initialization callback for the current context, or null when none is outstanding;
     * loading cancels and replaces it, and the watcher clears it once it shows the context.
     */
    private Watcher fWatcher;
    private Profile fProfile;
    private TreeViewer fViewer;
    private TableViewer fMemberViewer;
    /**
     * Node whose members the table currently shows; it lets onSelectionChanged skip resetting the
     * table while the selection stays on the same node.
     */
    private JSNode fNode;
    /**
     * Forwards the site's selection from whichever viewer last took focus.
     */
    private SelectionDispatcher fSelectionProvider;
    /** Whether viewer uses flat layout. */
    private boolean usingFlatLayout;

    public ProfileView() {
    }

    public void createPartControl(Composite parent) {
        Composite viewerComposite = new Composite(parent, SWT.NONE);
        BorderLayout layout = new BorderLayout();
        layout.attach(viewerComposite);

        // Create tree viewer
        fViewer = new TreeViewer(viewerComposite,
                SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
        // Create property viewer
        fMemberViewer = new TableViewer(viewerComposite,
                SWT.V_SCROLL);
        layout.addLayoutControl(fViewer.getTree(), 0);
        layout.addLayoutControl(fMemberViewer.getTable(), 2,
                40);

        fViewer.setLabelProvider(new DefaultUILabelProvider());
        fViewer.setContentProvider(new DefaultUIContentProvider());

        fMemberViewer.setLabelProvider(new DefaultUILabelProvider());
        // The member table needs its own provider because its input is a JSNode whose members, not
        // its children, are listed.
        fMemberViewer.setContentProvider(new MemberContentProvider());

        fViewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                onDoubleClick(event);
            }
        });

        // Post-selection events fire after the selection settles, so moving quickly through the
        // tree with the keyboard does not rebuild the member table for each node passed over.
        fViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                onSelectionChanged(event);
            }
        });

        initDragAndDrop();

        IPreferenceStore prefs = JSPlugin.getDefault().getPreferenceStore();
        // Read before the toolbar action is built, so the action's checked state and the first
        // show both use the saved layout.
        usingFlatLayout = prefs.getBoolean(LAYOUT);
        // Set up toolbar
        IActionBars bars = getViewSite().getActionBars();
        IMenuManager menu = bars.getMenuManager();
        if (menu != null) {
            menu.add(new SwitchProfileMenu());
        }
        IToolBarManager toolbar = bars.getToolBarManager();
        if (toolbar != null) {
            toolbar.add(new LayoutAction(usingFlatLayout));
        }
        
        fSelectionProvider = new SelectionDispatcher();
        fSelectionProvider.setSelectionProvider(fViewer);
        // Registering the dispatcher instead of a viewer lets the site's selection follow focus
        // without registering again.
        getSite().setSelectionProvider(fSelectionProvider);
       
        // Whichever control gains focus becomes the selection source: the tree for a Tree widget,
        // and the member table otherwise.
        Listener focusListener = new Listener() {
            public void handleEvent(Event e) {
                if (e.widget instanceof Tree) {
                    fSelectionProvider.setSelectionProvider(fViewer);
                } else {
                    fSelectionProvider.setSelectionProvider(fMemberViewer);
                }
            }
        };
        fViewer.getTree().addListener(SWT.FocusIn, focusListener);
        fMemberViewer.getTable().addListener(SWT.FocusIn, focusListener);
       
        // Profile id lookup order: this view's own key, then the js.profile key, then the default
        // profile when both are empty.
        String id = prefs.getString(PROFILE);
        if (id == null || id.length() == 0) {
            id = prefs.getString("js.profile"); //$NON-NLS-1$
        }
        if (id == null || id.length() == 0) {
            fProfile = Context.getDefaultProfile();
        } else {
            fProfile = Context.getProfile(id);
        }
        // Runs last, so the viewers, listeners and profile are all in place before any input is
        // set.
        loading();
    }

    /**
     * The dispatcher is released before the superclass disposes the part; the field is then
     * nulled, so setFocus falls back to the tree.
     */
    public void dispose() {
        if (fSelectionProvider != null) {
            fSelectionProvider.dispose();
            fSelectionProvider = null;
        }
        super.dispose();
    }
    
    /**
     * Gives focus to the viewer that is the current selection provider, or to the tree when there
     * is no dispatcher; a widget that UIUtils.okToUse rejects is skipped.
     */
    public void setFocus() {
        boolean tree = true;
        if (fSelectionProvider != null) {
            tree = fSelectionProvider.getSelectionProvider() == fViewer;
        }
        if (tree && fViewer != null) {
            Tree tr = fViewer.getTree();
            if (UIUtils.okToUse(tr)) {
                tr.setFocus();
            }
        } else if (fMemberViewer != null) {
            Table tb = fMemberViewer.getTable();
            if (UIUtils.okToUse(tb)) {
                tb.setFocus();
            }
        }          
    }

    /**
     * Double-clicking an expandable node toggles it open or closed; only the first selected
     * element is considered.
     */
    protected void onDoubleClick(DoubleClickEvent event) {
        ISelection sel = event.getSelection();
        if (sel instanceof IStructuredSelection) {
            Object el = ((IStructuredSelection) sel).getFirstElement();
            if (fViewer.isExpandable(el)) {
                fViewer.setExpandedState(el, !fViewer.getExpandedState(el));
            }
        }
    }

    /**
     * Radio menu items send a Selection event to the item being unchecked as well as the one being
     * checked, so only the item that is now selected is acted on. The id is saved even when it
     * names the current profile, but the view reloads only when Context.getProfile returns a
     * different instance.
     */
    protected void onProfileChanged(Event event) {
        if (event.widget instanceof MenuItem) {
            MenuItem mi = (MenuItem) event.widget;
            if (mi.getSelection()) {
                String pid = (String) mi.getData(PROFILE);
                if (pid != null) {
                    JSPlugin.getDefault().getPreferenceStore().setValue(PROFILE,
                            pid);
                    Profile p = Context.getProfile(pid);
                    if (p != fProfile) {
                        fProfile = p;
                        loading();
                    }
                }
            }
        }
    }

    /**
     * Both viewers share one listener and the same transfers, with local selection offered first
     * and plain text second.
     */
    protected void initDragAndDrop() {
        int operation = DND.DROP_DEFAULT | DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK;
        Transfer[] transfers = new Transfer[] {
                LocalSelectionTransfer.getTransfer(),
                TextTransfer.getInstance() };

        DragSourceListener listener = new DragSourceListener() {
            public void dragFinished(DragSourceEvent event) {
                // Clears the selection parked for the drag so it does not outlive it.
                LocalSelectionTransfer.getTransfer().setSelection(null);
            }

            // Answers a local-selection request with the parked selection, and a text request with
            // the first element's toSource text, or with toString for any other object.
            public void dragSetData(DragSourceEvent event) {
                LocalSelectionTransfer transfer = LocalSelectionTransfer.getTransfer();
                if (transfer.isSupportedType(event.dataType)) {
                    event.data = transfer.getSelection();
                } else if (TextTransfer.getInstance().isSupportedType(
                        event.dataType)) {
                    ISelection sel = transfer.getSelection();
                    if (sel instanceof IStructuredSelection) {
                        Object obj = ((IStructuredSelection) sel).getFirstElement();
                        if (obj instanceof IDragSource) {
                            event.data = ((IDragSource) obj).toSource();
                        } else {
                            event.data = obj.toString();
                        }
                    }
                }
            }

            // Reads the selection from whichever viewer owns the drag source and allows the drag
            // only when its first element is an IDragSource; the selection is then parked in
            // LocalSelectionTransfer for dragSetData and dragFinished.
            public void dragStart(DragSourceEvent event) {
                Object obj = null;
                ISelection sel = null;
                if (event.widget instanceof DragSource) {
                    if (((DragSource) event.widget).getControl() instanceof Tree) {
                        sel = fViewer.getSelection();
                    } else {
                        sel = fMemberViewer.getSelection();
                    }
                }
                if (sel instanceof IStructuredSelection) {
                    obj = ((IStructuredSelection) sel).getFirstElement();
                }
                if (obj instanceof IDragSource) {
                    event.doit = true;
                    LocalSelectionTransfer.getTransfer().setSelection(sel);
                } else {
                    event.doit = false;
                }
            }
        };
        fViewer.addDragSupport(operation, transfers, listener);
        fMemberViewer.addDragSupport(operation, transfers, listener);
    }

    /**
     * Cancels any outstanding watcher, so a late callback for an earlier profile cannot replace
     * what is shown next. The null check is repeated inside the lock because the watcher's
     * callback clears fWatcher under the same lock.
     */
    private void loading() {
        if (fWatcher != null) {
            synchronized (fViewer) {
                if (fWatcher != null) {
                    fWatcher.cancel();
                    fWatcher = null;
                }
            }
        }
        Context ctx = null;
        if (fProfile != null) {
            ctx = fProfile.getContext();
        }
        // No profile, or a profile without a context, leaves the tree empty.
        if (ctx == null) {
            fViewer.setInput(null);
            return;
        }
        if (ctx.isInitialized()) {
            show(ctx);
        } else {
            // When the context is not ready, a busy cursor and a one-item placeholder tree stay in
            // place until the watcher reports completion.
            Tree tr = fViewer.getTree();
            tr.setCursor(tr.getDisplay().getSystemCursor(SWT.CURSOR_APPSTARTING));
            UIElement root = new UIElement();
            UIElement wait = new UIElement(JSMessages.PV_loading);
            wait.setParent(root);
            wait.setImage(JSImages.get("c.s.js.event_obj.gif")); //$NON-NLS-1$
            root.setChildren(new Object[] { wait });
            fViewer.setInput(root);
            // The new Watcher is stored in fWatcher before initialize receives it, so its identity
            // check passes when it fires.
            ctx.initialize(fWatcher = new Watcher());
        }
    }

    /**
     * Asks the context for its UIItem adapter and applies the current layout flag before setting
     * the input, so the first getChildren builds the right layout; a context that is not
     * IAdaptable gives a null input.
     */
    protected void show(Context ctx) {
        if (ctx == null) {
            fViewer.setInput(null);
        } else {
            UIItem root = null;
            if (ctx instanceof IAdaptable) {
                root = ((IAdaptable) ctx).getAdapter(UIItem.class);
            }
            if (root instanceof IFlatNode) {
                ((IFlatNode) root).setFlat(usingFlatLayout);
            }
            fViewer.setInput(root);
        }
    }
    
    /**
     * Flips and saves the layout flag, but rebuilds the tree only when the input is an IFlatNode.
     * Redraw is suspended and a wait cursor shown while the nodes from getFlatNodes are collapsed
     * and the viewer refreshed; for a UIContext input those nodes are rebuilt, because setFlat has
     * just cleared its cache.
     */
    protected void toggleFlatLayout() {
        usingFlatLayout = !usingFlatLayout;
        JSPlugin.getDefault().getPreferenceStore().setValue(LAYOUT,
                usingFlatLayout);
        Object input = fViewer.getInput();
        if (input instanceof IFlatNode) {
            IFlatNode fn = (IFlatNode) input;
            fn.setFlat(usingFlatLayout);
            Tree tree = fViewer.getTree();
            Shell shell = tree.getShell();
            Display display = shell.getDisplay();
            Cursor cursor = display.getSystemCursor(SWT.CURSOR_WAIT);
            shell.setCursor(cursor);
            tree.setRedraw(false);
            Object[] objects = fn.getFlatNodes();
            if (objects != null) {
                for (int i = 0; i < objects.length; i++) {
                    if (objects[i] != null) {
                        fViewer.setExpandedState(objects[i], false);
                    }
                }
            }
            fViewer.refresh();
            tree.setRedraw(true);
            shell.setCursor(null);
        }
    }

    /**
     * Uses the first selected element as the source of members; an empty selection or one that is
     * not a JSNode sets a null input, which clears the table. An unchanged node returns early
     * without asking for its members again.
     */
    protected void onSelectionChanged(SelectionChangedEvent event) {
        JSNode node = null;
        ISelection sel = event.getSelection();
        if (sel instanceof IStructuredSelection) {
            Object obj = ((IStructuredSelection) sel).getFirstElement();
            if (obj instanceof JSNode) {
                node = (JSNode) obj;
            }
        }
        if (node == fNode) {
            return;
        }
        fNode = node;
        fMemberViewer.setInput(fNode);
    }

    /**
     * Feeds the member table; any input other than a JSNode yields null.
     */
    private static class MemberContentProvider implements
            IStructuredContentProvider {

        public MemberContentProvider() {
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
         */
        public Object[] getElements(Object inputElement) {
            if (inputElement instanceof JSNode) {
                return ((JSNode) inputElement).getMembers();
            }
            return null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.IContentProvider#dispose()
         */
        public void dispose() {
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
         *      java.lang.Object, java.lang.Object)
         */
        public void inputChanged(Viewer viewer, Object oldInput,
                Object newInput) {
        }

    }

    /**
     * Completion callback passed to Context.initialize. It does nothing when it has been cancelled
     * or is no longer the current watcher, and otherwise posts the update to the display thread.
     */
    private class Watcher implements Runnable {
        /**
         * Set by cancel, and checked both when run is called and again inside the posted runnable.
         */
        private boolean fCancelled;

        public Watcher() {
        }

        public void run() {
            if (fCancelled)
                return;
            if (fWatcher != this || fViewer == null)
                return;
            Tree tr = fViewer.getTree();
            if (UIUtils.okToUse(tr)) {
                tr.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        if (fViewer != null) {
                            Tree tr = fViewer.getTree();
                            // Checked again on the display thread because loading may have
                            // cancelled this watcher after the update was posted.
                            if (fCancelled || !UIUtils.okToUse(tr))
                                return;
                            tr.setCursor(null);
                            // Takes the same lock loading uses when cancelling, so fWatcher is
                            // cleared only by a watcher that is still live.
                            synchronized (fViewer) {
                                if (!fCancelled) {
                                    fWatcher = null;
                                    Context ctx = null;
                                    if (fProfile != null)
                                        ctx = fProfile.getContext();
                                    show(ctx);
                                }
                            }
                        }
                    }
                });
            }
        }

        public void cancel() {
            fCancelled = true;
        }
    }

    /**
     * Orders profiles by name for the menu; a pair that is not two Profiles compares as equal.
     */
    private static class ProfileComparator implements Comparator {

        public ProfileComparator() {
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(Object o1, Object o2) {
            if (o1 instanceof Profile && o2 instanceof Profile) {
                Profile p1 = (Profile) o1;
                Profile p2 = (Profile) o2;
                return p1.getName().compareTo(p2.getName());
            }
            return 0;
        }

    }

    /**
     * View-menu contribution that lists each known profile as a radio item, sorted by name.
     */
    private class SwitchProfileMenu extends ContributionItem {

        public SwitchProfileMenu() {
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.action.ContributionItem#fill(org.eclipse.swt.widgets.Menu,
         *      int)
         */
        public void fill(Menu menu, int index) {
            // Adds nothing when there are no profiles.
            Map profiles = Context.getProfiles();
            if (profiles.size() > 0) {
                Profile[] ps = new Profile[profiles.size()];
                profiles.values().toArray(ps);
                Arrays.sort(ps, new ProfileComparator());
                Listener listener = new Listener() {
                    public void handleEvent(Event event) {
                        onProfileChanged(event);
                    }
                };
                String pid = JSPlugin.getDefault().getPreferenceStore().getString(
                        PROFILE);
                for (int i = 0; i < ps.length; i++) {
                    MenuItem mi = new MenuItem(menu, SWT.RADIO);
                    Profile p = ps[i];
                    mi.setText(p.getName());
                    mi.setData(PROFILE, p.getId());
                    // With no saved id, the item for the current profile instance is checked;
                    // otherwise the item whose id matches the saved one is checked.
                    if (pid == null || pid.length() == 0) {
                        if (fProfile == p) {
                            mi.setSelection(true);
                        }
                    } else if (pid.equals(p.getId())) {
                        mi.setSelection(true);
                    }
                    mi.addListener(SWT.Selection, listener);
                }
            }
        }

    }

    /**
     * Check-box toolbar action whose run toggles the layout.
     */
    private class LayoutAction extends Action {

        public LayoutAction(boolean hierarchy) {
            super("", AS_CHECK_BOX); //$NON-NLS-1$
            setText(JSMessages.PV_Layout_text);
            setToolTipText(JSMessages.PV_Layout_tooltip);
            setImageDescriptor(UIImages.getImageDescriptor("com.rallemex.ui", 2, "tree_mode.gif")); //$NON-NLS-1$ //$NON-NLS-2$
            if (!hierarchy)
                setChecked(true);
        }

        public void run() {
            toggleFlatLayout();
        }
    }

}
