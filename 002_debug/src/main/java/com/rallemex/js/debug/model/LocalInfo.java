/*
 * Groups, for one URL, a set of debug application nodes without duplicates and a list of related
 * files, which may repeat; the file list is created on the first addFile.
 */
package com.rallemex.js.debug.model;

import com.rallemex.js.debug.ie.DebugApplicationNode;

import java.util.ArrayList;
import java.util.List;

public class LocalInfo
{
	private static final Object[] NONE = new Object[0];
	
	private String url;
	private List files;
	private List nodes;

	public LocalInfo()
	{
		nodes = new ArrayList(2);
	}
	
	public String getURL()
	{
		return url;
	}
	
	public Object[] getFiles()
	{
		// Returns the shared empty array when there are no files; otherwise returns a new array
		// each call.
		if (files == null || files.isEmpty())
		{
			return NONE;
		}
		return files.toArray();
	}
	
	public void addNode(DebugApplicationNode node)
	{
		// Nodes that are already present, judged by equals, are ignored.
		if (!nodes.contains(node))
		{
			nodes.add(node);
		}
	}
	
	public void remove(DebugApplicationNode node)
	{
		nodes.remove(node);
	}
	
	public DebugApplicationNode[] getNodes()
	{
		DebugApplicationNode[] array = new DebugApplicationNode[nodes.size()];
		nodes.toArray(array);
		return array;
	}

	public void addFile(Object file)
	{
		if (files == null)
		{
			files = new ArrayList(2);
		}
		files.add(file);
	}
	
	public boolean hasFiles()
	{
		return files != null && files.size() > 0;
	}
	
	public boolean contains(Object file)
	{
		if (files == null)
		{
			return false;
		}
		return files.contains(file);
	}
}
