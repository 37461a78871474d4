/*
 * Stand-in for Windows' Process Debug Manager as the emulated browser exposes it: machine debug
 * manager, application, thread, nodes, documents, contexts, stack frame, properties, enumerators.
 * The slots are the vtable indexes of activdbg.h's interfaces.
 */
package com.rallemex.internal.win32;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;

class Pdm {
	static final GUID IID_IApplicationDebugger = Host.guid("{51973C2a-CB0C-11d0-B5C9-00A0244A0E7A}");
	static final GUID IID_IDebugApplicationNodeEvents = Host.guid("{51973C35-CB0C-11d0-B5C9-00A0244A0E7A}");
	static final GUID IID_IDebugDocumentTextEvents = Host.guid("{51973C23-CB0C-11d0-B5C9-00A0244A0E7A}");
	static final GUID IID_IRemoteDebugApplicationEvents = Host.guid("{51973C33-CB0C-11d0-B5C9-00A0244A0E7A}");
	static final int S_FALSE = 1;

	static int out(Object a, int v) {
		((int[]) a)[0] = v;
		return COM.S_OK;
	}

	static int ref(Object a, Host.Obj o) {
		o.refs++;
		return out(a, o.h);
	}

	static class Mdm extends Host.Obj {
		final List<App> apps = new ArrayList<App>();

		int call(int slot, Object[] a) {
			return slot == 5 ? out(a[0], new Enum(apps, Enum.HANDLE, 0).h) : COM.E_NOTIMPL; // EnumApplications
		}
	}

	static class App extends Host.Obj {
		final Host.Proc proc;
		final Node root;
		final Thr thread;
		int debugger;

		App(Host.Proc proc) {
			this.proc = proc;
			cpc = new Host.Cpc();
			root = new Node(this, null, null);
			thread = new Thr(this);
		}

		int call(int slot, Object[] a) {
			switch (slot) {
			case 3: // ResumeFromBreakPoint
				return (Integer) a[0] == thread.h ? thread.resume((Integer) a[1]) : COM.E_INVALIDARG;
			case 5: // ConnectDebugger
				if (debugger != 0)
					return Host.E_FAIL;
				debugger = Host.qiSink((Integer) a[0], IID_IApplicationDebugger);
				return debugger != 0 ? COM.S_OK : COM.E_NOINTERFACE;
			case 6: // DisconnectDebugger
				if (debugger == 0)
					return Host.E_FAIL;
				if (thread.state == 2)
					thread.resume(1);
				int d = debugger;
				debugger = 0;
				Host.callSink(d, 2);
				return COM.S_OK;
			case 10: // EnumThreads
				return out(a[0], new Enum(Collections.singletonList(thread), Enum.HANDLE, 0).h);
			case 11: // GetName
				return out(a[0], Host.bstr("Windows Internet Explorer"));
			case 12: // GetRootNode
				return ref(a[0], root);
			}
			return COM.E_NOTIMPL;
		}
	}

	/** The script thread walks the statement steps of the loaded documents in order. */
	static class Thr extends Host.Obj {
		final App app;
		int state = 1, pc, mode;
		boolean resumed;
		List<Script.Step> steps = new ArrayList<Script.Step>();
		final Map<String, Prop> vars = new LinkedHashMap<String, Prop>();
		Frame frame;

		Thr(App app) {
			this.app = app;
		}

		int call(int slot, Object[] a) {
			switch (slot) {
			case 4: // GetApplication
				return ref(a[0], app);
			case 5: // EnumStackFrames
				return out(a[0], new Enum(state == 2 && frame != null ? Collections.singletonList(frame) : Collections.EMPTY_LIST, Enum.FRAME, 0).h);
			case 6: // GetDescription
				out(a[0], Host.bstr("Thread " + Integer.toHexString(h)));
				return out(a[1], Host.bstr(state == 2 ? "Suspended" : "Running"));
			case 8: // GetState
				return out(a[0], state);
			}
			return COM.E_NOTIMPL;
		}

		/** BREAKRESUMEACTION: 0 abort, 1 continue, 2-4 step into/over/out, 5 ignore. */
		int resume(int bra) {
			if (state != 2)
				return COM.E_INVALIDARG;
			state = 1;
			frame = null;
			resumed = true;
			mode = bra >= 2 && bra <= 4 ? bra : 0;
			if (bra == 0)
				pc = steps.size();
			app.cpc.fire(IID_IRemoteDebugApplicationEvents, 9, h);
			Host.post(this::advance, 0);
			return COM.S_OK;
		}

		/** Every step is at depth 0, so step out runs on to the next breakpoint. */
		void advance() {
			while (state == 1 && pc < steps.size()) {
				Script.Step s = steps.get(pc);
				if (!resumed && app.debugger != 0) {
					int reason = mode == 2 || mode == 3 ? 0 : Integer.valueOf(2).equals(s.doc.bp.get(s.line)) ? 1 : -1;
					if (reason >= 0) {
						mode = 0;
						state = 2;
						frame = new Frame(s, new ArrayList<Prop>(vars.values()));
						app.cpc.fire(IID_IRemoteDebugApplicationEvents, 8, h);
						Host.callSink(app.debugger, 6, h, reason, 0);
						return;
					}
				}
				resumed = false;
				pc++;
				for (Prop v : s.vars)
					vars.put(v.name, v);
				if (s.out != null && app.debugger != 0) {
					Prop v = vars.get(s.out);
					String text = Script.unquote(v != null ? v.value : s.out) + (s.ln ? "\n" : "");
					int p = Host.wstr(text);
					Host.callSink(app.debugger, 5, p);
					Host.free(p);
				}
			}
		}
	}

	static class Node extends Host.Obj {
		final App app;
		final Node parent;
		final String url;
		final List<Node> children = new ArrayList<Node>();
		Doc doc;

		Node(App app, Node parent, String url) {
			this.app = app;
			this.parent = parent;
			this.url = url;
			cpc = new Host.Cpc();
		}

		/** DOCUMENTNAMETYPE: 0 app node, 1 title, 2 file tail, 3 URL. */
		int name(int dnt, Object a) {
			String tail = url == null ? "Windows Internet Explorer" : url.substring(url.lastIndexOf('/') + 1);
			String s = dnt == 3 ? url : dnt == 1 && url != null ? url : tail;
			return s == null ? Host.E_FAIL : out(a, Host.bstr(s));
		}

		int call(int slot, Object[] a) {
			switch (slot) {
			case 3: // GetName
				return name((Integer) a[0], a[1]);
			case 4: // GetDocumentClassId
				// This succeeds without writing a class id to the out parameter, unlike
				// IDebugDocumentInfo, which returns the document's CLSID.
				return COM.S_OK;
			case 5: // GetDocument
				return doc == null ? Host.E_FAIL : ref(a[0], doc);
			case 6: // EnumChildren
				return out(a[0], new Enum(children, Enum.HANDLE, 0).h);
			case 7: // GetParent
				return parent == null ? Host.E_FAIL : ref(a[0], parent);
			}
			return COM.E_NOTIMPL;
		}
	}

	/** IDebugDocumentText over the document's real text; lines are 0-based. */
	static class Doc extends Host.Obj {
		final Node node;
		final String text;
		final int[] starts;
		final Map<Integer, Integer> bp = new HashMap<Integer, Integer>();
		final TreeSet<Integer> lines = new TreeSet<Integer>();
		private final Map<Integer, CodeCtx> codes = new HashMap<Integer, CodeCtx>();
		private final Map<Long, DocCtx> contexts = new HashMap<Long, DocCtx>();

		Doc(Node node, String text) {
			this.node = node;
			this.text = text;
			cpc = new Host.Cpc();
			List<Integer> l = new ArrayList<Integer>();
			l.add(0);
			for (int i = 0; i < text.length(); i++)
				if (text.charAt(i) == '\n')
					l.add(i + 1);
			starts = new int[l.size()];
			for (int i = 0; i < starts.length; i++)
				starts[i] = l.get(i);
		}

		int lineOf(int pos) {
			int i = java.util.Arrays.binarySearch(starts, pos);
			return i >= 0 ? i : -i - 2;
		}

		CodeCtx code(int line) {
			CodeCtx c = codes.get(line);
			if (c == null)
				codes.put(line, c = new CodeCtx(this, line));
			return c;
		}

		DocCtx context(int pos, int len) {
			long key = (long) pos << 32 | len;
			DocCtx c = contexts.get(key);
			if (c == null)
				contexts.put(key, c = new DocCtx(this, pos, len));
			return c;
		}

		int call(int slot, Object[] a) {
			switch (slot) {
			case 3: // GetName
				return node.name((Integer) a[0], a[1]);
			case 4: // GetDocumentClassId
				// As for nodes, no class id is written.
				return COM.S_OK;
			case 6: // GetSize
				out(a[0], starts.length);
				return out(a[1], text.length());
			case 7: // GetPositionOfLine
				int line = (Integer) a[0];
				return line < 0 || line >= starts.length ? COM.E_INVALIDARG : out(a[1], starts[line]);
			case 8: // GetLineOfPosition
				int pos = (Integer) a[0];
				out(a[1], lineOf(pos));
				return out(a[2], pos - starts[lineOf(pos)]);
			case 9: // GetText
				pos = (Integer) a[0];
				int n = Math.max(0, Math.min((Integer) a[4], text.length() - pos));
				// The attribute array argument is never filled here, whereas
				// IDebugDocumentText::GetText also writes text attributes when one is passed.
				text.getChars(pos, pos + n, (char[]) a[1], 0);
				return out(a[3], n);
			case 10: // GetPositionOfContext
				DocCtx c = (DocCtx) Host.object((Integer) a[0]);
				out(a[1], c.pos);
				return out(a[2], c.len);
			case 11: // GetContextOfPosition
				return ref(a[2], context((Integer) a[0], (Integer) a[1]));
			}
			return COM.E_NOTIMPL;
		}
	}

	static class DocCtx extends Host.Obj {
		final Doc doc;
		final int pos, len;

		DocCtx(Doc doc, int pos, int len) {
			this.doc = doc;
			this.pos = pos;
			this.len = len;
		}

		int call(int slot, Object[] a) {
			switch (slot) {
			case 3: // GetDocument
				return ref(a[0], doc);
			case 4: // EnumCodeContexts: the first statement line in the range
				Integer line = doc.lines.ceiling(doc.lineOf(pos));
				boolean in = line != null && line <= doc.lineOf(pos + Math.max(len, 1) - 1);
				return out(a[0], new Enum(in ? Collections.singletonList(doc.code(line)) : Collections.EMPTY_LIST, Enum.HANDLE, 0).h);
			}
			return COM.E_NOTIMPL;
		}
	}

	static class CodeCtx extends Host.Obj {
		final Doc doc;
		final int line;

		CodeCtx(Doc doc, int line) {
			this.doc = doc;
			this.line = line;
		}

		int call(int slot, Object[] a) {
			switch (slot) {
			case 3: // GetDocumentContext: the whole line
				int start = doc.starts[line];
				int end = line + 1 < doc.starts.length ? doc.starts[line + 1] - 1 : doc.text.length();
				if (end > start && doc.text.charAt(end - 1) == '\r')
					end--;
				return ref(a[0], doc.context(start, end - start));
			case 4: // SetBreakPoint: 0 deleted, 1 disabled, 2 enabled
				if ((Integer) a[0] == 0)
					doc.bp.remove(line);
				else
					doc.bp.put(line, (Integer) a[0]);
				return COM.S_OK;
			}
			return COM.E_NOTIMPL;
		}
	}

	static class Frame extends Host.Obj {
		final Script.Step step;
		final Prop locals;

		Frame(Script.Step step, List<Prop> vars) {
			this.step = step;
			locals = new Prop("", "", "");
			locals.children.addAll(vars);
		}

		int call(int slot, Object[] a) {
			switch (slot) {
			case 3: // GetCodeContext
				return ref(a[0], step.doc.code(step.line));
			case 4: // GetDescriptionString
				// The flags in the first argument are ignored, and every frame is described as
				// global code.
				return out(a[1], Host.bstr("JScript - global code"));
			case 7: // GetDebugProperty
				return ref(a[0], locals);
			}
			return COM.E_NOTIMPL;
		}
	}

	static class Prop extends Host.Obj {
		final String name, type, value;
		final List<Prop> children = new ArrayList<Prop>();

		Prop(String name, String type, String value) {
			this.name = name;
			this.type = type;
			this.value = value;
		}

		/** DebugPropertyInfo {validFields, name, type, value, fullName, attrib, pDebugProp}. */
		void info(int spec, int[] i) {
			i[0] = spec;
			i[1] = (spec & 1) != 0 ? Host.bstr(name) : 0;
			i[2] = (spec & 2) != 0 ? Host.bstr(type) : 0;
			i[3] = (spec & 4) != 0 ? Host.bstr(value) : 0;
			// The full name is never filled, whatever spec asks for.
			i[4] = 0;
			i[5] = children.isEmpty() ? 0 : 0x10;
			i[6] = (spec & 0x10) != 0 ? h : 0;
		}

		/**
		 * The radix arguments of GetPropertyInfo and EnumMembers are ignored, and EnumMembers also
		 * ignores its interface filter, whereas real debug properties format values in the radix
		 * asked for.
		 */
		int call(int slot, Object[] a) {
			switch (slot) {
			case 3: // GetPropertyInfo
				info((Integer) a[0], (int[]) a[2]);
				return COM.S_OK;
			case 6: // EnumMembers
				return out(a[3], new Enum(children, Enum.PROPINFO, (Integer) a[0]).h);
			}
			return COM.E_NOTIMPL;
		}
	}

	/** IEnumXXX: Next hands out one element at a time in the element layout of its kind. */
	static class Enum extends Host.Obj {
		static final int HANDLE = 0, FRAME = 1, PROPINFO = 2, VARIANT = 3;
		final List<?> items;
		final int kind, spec;
		int next;

		Enum(List<?> items, int kind, int spec) {
			this.items = new ArrayList<Object>(items);
			this.kind = kind;
			this.spec = spec;
		}

		int call(int slot, Object[] a) {
			if (slot == 7) // GetCount
				return out(a[0], items.size());
			// Only Next and GetCount are served, so Skip, Reset and Clone give E_NOTIMPL, unlike
			// COM enumerators. Next also hands out at most one element whatever count is
			// requested, where COM's Next fills up to that count.
			if (slot != 3)
				return COM.E_NOTIMPL;
			int[] e = (int[]) a[1];
			if (next >= items.size()) {
				out(a[2], 0);
				return S_FALSE;
			}
			Host.Obj o = (Host.Obj) items.get(next++);
			o.refs++;
			java.util.Arrays.fill(e, 0);
			if (kind == PROPINFO)
				((Prop) o).info(spec, e);
			else if (kind == VARIANT) {
				e[0] = 9; // VT_DISPATCH
				e[2] = o.h;
			} else
				e[0] = o.h;
			return out(a[2], 1);
		}
	}
}
