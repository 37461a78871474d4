/*
 * Collects JavaScript content-assist proposals while a model walk reports objects and their named
 * slots through the ICompletionRequestor callbacks. The setters for prefix, dot offset and
 * new-expression mode must run before the slot callbacks, because each proposal's replacement
 * range, text and triggers are computed from them when the slot is accepted. Each reported slot is
 * filtered by a flag bit, by name (the first report of a name wins) and by prefix. A surviving
 * slot becomes a JSCompletionProposal with an image, relevance, replacement text, cursor position,
 * trigger characters and a DocInfo for hover text. getCompletionProposals returns the gathered
 * list as an array.
 */
package com.rallemex.js.internal.text;

import com.rallemex.js.internal.JSImages;
import com.rallemex.js.model.Flags;
import com.rallemex.js.model.ICompletionRequestor;
import com.rallemex.js.model.ISlot;
import com.rallemex.js.model.JSDoc;
import com.rallemex.js.model.JSFunction;
import com.rallemex.js.model.JSObject;
import com.rallemex.js.model.ObjectWrapper;
import com.rallemex.js.parser.DocInfo;
import com.rallemex.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.graphics.Image;

public class JSCompletionCollector implements ICompletionRequestor
{
	/**
	 * Relevance values passed to proposals: accept uses R_FIELD for plain and config slots,
	 * R_METHOD for functions and R_CLASS for class functions.
	 */
	protected final static int R_GLOBAL_VAR = 16;

	protected final static int R_GLOBAL_FUNC = 32;

	protected final static int R_ID_VAR = 64;

	protected final static int R_LOCAL_VAR = 128;

	protected final static int R_FIELD = 256;

	protected final static int R_EVENT = 512;

	protected final static int R_METHOD = 1024;

	public final static int R_CLASS = 2048;

	protected final static int R_CLASS_NODE = 4096;

	/**
	 * Icons shared by all proposals, loaded once in the static block at the end of the class.
	 */
	protected final static Image IMG_CLASS;

	protected final static Image IMG_FIELD;

	protected final static Image IMG_FIELD_PRIV;

	protected final static Image IMG_FUNCTION;

	protected final static Image IMG_FUNC_PRIV;

	protected final static Image IMG_CONFIG;

	/**
	 * Trigger sets by proposal kind. JSCompletionProposal compares against METHOD_TRIGGERS by
	 * reference, so proposals must be given these shared arrays, not copies.
	 */
	protected final static char[] VAR_TRIGGERS = {'\t', ' ', '=', ';', '.'};

	public final static char[] TYPE_TRIGGERS = {'.', '\t', '[', '(', ' '};

	protected final static char[] METHOD_WITH_ARGUMENTS_TRIGGERS = {'(', '-', ' '};

	protected final static char[] METHOD_TRIGGERS = {'(', ';', ',', '.', '\t', '[', ' '};
	
	// settings
	protected boolean isNewExp;

	// members
	protected char[] prefix;

	/**
	 * Offset of the dot before the prefix, or -1 when none was set; used to widen the range when a
	 * name needs bracket syntax.
	 */
	protected int dotOffset = -1;

	/**
	 * Replacement range handed to every proposal; setPrefix moves its start back over the typed
	 * prefix.
	 */
	protected int fOffset;

	protected int fLength;

	/**
	 * Used as sets: objects already visited and member names already offered, so each object or
	 * name is handled once per collector.
	 */
	protected Map objects = new HashMap();

	protected Map members = new HashMap();

	protected List proposals = new ArrayList();

	/**
	 * Label is the name, followed by " - " and the owning object's class name when it has one,
	 * e.g. "count - Foo".
	 */
	protected static String getLabel(JSObject object, String name, ISlot slot)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(name);
		
		String clazz = object.getClassName();
		if (clazz != null)
		{
			sb.append(" - ").append(clazz);
		}
		
		return sb.toString();
	}
	
	/**
	 * True when the name can follow a dot under Java identifier rules; expects a non-empty name.
	 * For example, "foo" passes and "my-name" fails on the '-'.
	 */
	protected static boolean isValid(String name)
	{
		if (Character.isJavaIdentifierStart(name.charAt(0)))
		{
			int i = 1;
			for (int n = name.length(); i < n; i++)
			{
				if (!Character.isJavaIdentifierPart(name.charAt(i)))
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * A slot counts as private if its flags say so or its JSDoc comment carries a private tag.
	 */
	protected static boolean isPrivate(ISlot slot)
	{
		if (Flags.isPrivate(slot.getFlags()))
		{
			return true;
		}
		Object data = slot.getData(ISlot.P_COMMENT);
		if (data instanceof JSDoc)
		{
			return ((JSDoc)data).hasPrivateTag();
		}
		return false;
	}
	
	/**
	 * Unwraps an ObjectWrapper before asking whether the function is a class; any non-function
	 * value is not a class.
	 */
	protected static boolean isClass(String name, ISlot slot)
	{
		JSObject object = slot.getObject();
		if (object instanceof ObjectWrapper)
		{
			object = ((ObjectWrapper)object).unwrap();
		}
		if (object instanceof JSFunction)
		{
			return ((JSFunction)object).isClass();
		}
		return false;
	}
	
	public JSCompletionCollector(int offset, int length)
	{
		fOffset = offset;
		fLength = length;
		prefix = StringUtils.EMPTY_CHARS;
	}

	/**
	 * Example: offset 20, length 0 and prefix "fo" give offset 18 and length 2, so the proposal
	 * also replaces the typed prefix.
	 */
	public void setPrefix(char[] prefix)
	{
		this.prefix = prefix != null ? prefix : StringUtils.EMPTY_CHARS;
		fOffset -= this.prefix.length;
		fLength += this.prefix.length;
	}

	public void setOffset(int dotOffset)
	{
		this.dotOffset = dotOffset; 
	}

	public void setNewExpression(boolean newExp)
	{
		this.isNewExp = newExp;
	}
	
	/**
	 * Returns true only on the first report of an object, letting the walker skip objects it has
	 * already visited.
	 */
	public boolean accept(JSObject object)
	{
		if (objects.containsKey(object))
		{
			return false;
		}
		objects.put(object, Boolean.TRUE);
		return true;
	}

	public void accept(JSObject object, String name, ISlot slot)
	{
		// ignore slots carrying flag 0x400000
		if ((slot.getFlags() & 0x400000) != 0)
		{
			return;
		}
		// ignore already processed members
		if (members.containsKey(name))
		{
			return;
		}
		// The name is recorded before the prefix test, so a later slot with the same name from
		// another object is skipped, even if this one is filtered out next.
		members.put(name, Boolean.TRUE);
		// ignore non-matching prefix
		if (prefix.length != 0 && !StringUtils.startsWith(name, prefix, false))
		{
			return;
		}
		int offset = fOffset;
		int length = fLength;
		int relevance = R_FIELD;
		String label = getLabel(object, name, slot);
		boolean isClass = false;
		Image img;
		JSFunction function = null;
		JSObject target = slot.getObject();
		// expansion
		String replacement;
		if (isValid(name))
		{
			replacement = name;
		}
		else
		{
			// A name that is not an identifier is inserted as ['name']. With no dot the range
			// grows one character to the left; otherwise it starts at the dot. For example, offset
			// 18, length 2 and dotOffset 17 become offset 17 and length 3, so ".fo" is replaced by
			// "['my-name']".
			if (dotOffset == -1)
			{
				offset--;
				length++;
			}
			else
			{
				length += (offset - dotOffset);
				offset = dotOffset;
			}
			replacement = new StringBuffer().append("['").append(name).append("']").toString();
		}
		// target
		if (target instanceof JSFunction)
		{
			isClass = isClass(name, slot);
			function = (JSFunction)target;
			// Calls get "()" appended; a class keeps its bare name unless it follows new.
			if (isNewExp || !isClass)
			{
				replacement = new StringBuffer().append(replacement).append("()").toString();
			}
			if (isClass)
			{
				img = IMG_CLASS;
				relevance = R_CLASS;
			}
			else
			{
				img = isPrivate(slot) ? IMG_FUNC_PRIV : IMG_FUNCTION;
				relevance = R_METHOD;
			}
		}
		else if (Boolean.TRUE == slot.getData(ISlot.P_CONFIG))
		{
			// Config slots keep relevance R_FIELD and differ from plain fields only in their icon.
			img = IMG_CONFIG;
		}
		else
		{
			img = isPrivate(slot) ? IMG_FIELD_PRIV : IMG_FIELD;
		}
		
		// build info
		DocInfo docInfo = new DocInfo(object, name, slot);
		// build proposal
		JSCompletionProposal proposal = new JSCompletionProposal(replacement, offset, length, img, label, relevance);
		// build triggers
		if (function != null)
		{
			// The cursor steps back one place into the parentheses when the function declares
			// parameters or, failing that, its JSDoc lists some. For example, "run()" leaves the
			// cursor at 4. A class outside a new expression gets TYPE_TRIGGERS instead.
			if (isNewExp || !isClass)
			{
				// methods, functions and classes
				if (function.getNumberOfParameters() > 0)
				{
					// method with parameters
					proposal.setCursorPosition(proposal.getCursorPosition() - 1);
					proposal.setTriggerCharacters(METHOD_WITH_ARGUMENTS_TRIGGERS);
				}
				else
				{
					// calc doc parameters
					int parameters = 0;
					Object data = slot.getData(ISlot.P_COMMENT);
					if (data instanceof JSDoc)
					{
						parameters = ((JSDoc)data).getNumberOfParameters();
					}
					if (parameters == 0)
					{
						// method without parameters
						proposal.setTriggerCharacters(METHOD_TRIGGERS);
					}
					else
					{
						// method with documented parameters
						proposal.setCursorPosition(proposal.getCursorPosition() - 1);
						proposal.setTriggerCharacters(METHOD_WITH_ARGUMENTS_TRIGGERS);
					}
				}
			}
			else
			{
				proposal.setTriggerCharacters(TYPE_TRIGGERS);
			}
		}
		else
		{
			proposal.setTriggerCharacters(VAR_TRIGGERS);
		}
		// add to collection
		proposal.setAdditionalProposalInfo(docInfo);
		proposals.add(proposal);
	}

	/**
	 * Returns null rather than an empty array when nothing was collected.
	 */
	public ICompletionProposal[] getCompletionProposals()
	{
		if (proposals != null && proposals.size() > 0)
		{
			ICompletionProposal[] out = new ICompletionProposal[proposals.size()];
			proposals.toArray(out);
			return out;
		}
		return null;
	}

	/**
	 * Runs once at class initialization, so the icons are shared by all collectors.
	 */
	static
	{
		IMG_CLASS = JSImages.get("c.s.js.class_obj.gif");
		IMG_FIELD = JSImages.get("c.s.js.field_public_obj.gif");
		IMG_FIELD_PRIV = JSImages.get("c.s.js.field_private_obj.gif");
		IMG_FUNCTION = JSImages.get("c.s.js.function_obj.gif");
		IMG_FUNC_PRIV = JSImages.get("c.s.js.function_private.gif");
		IMG_CONFIG = JSImages.get("c.s.js.choice_obj.gif");
	}
}
