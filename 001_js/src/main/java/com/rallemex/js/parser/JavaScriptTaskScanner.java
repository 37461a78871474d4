/*
 * Finds task tags in a JavaScript file's text and turns each hit into a Task carrying its
 * description, priority, line and offsets. The tags, priorities and case rule from Options are
 * handed to BufferedScanner, which records the hits while it prepares the source. Null is returned
 * when the file is empty or holds no tag.
 */
package com.rallemex.js.parser;

import com.rallemex.as.internal.compiler.parser.BufferedScanner;
import com.rallemex.js.model.Context;
import com.rallemex.ui.tasks.AbstractTaskScanner;
import com.rallemex.ui.tasks.Options;
import com.rallemex.ui.tasks.Task;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class JavaScriptTaskScanner extends AbstractTaskScanner
{
	public Task[] scan (IFile file, Options taskOptions) throws CoreException {
		char[] content = getResourceContentsAsCharArray(file);
		if (content != null && content.length > 0)  {
			// Source level 6 is used when the file has no JavaScript context.
			int sourceLevel = 6;
			Context jsContext = Context.getContext(file);
			if (jsContext != null)
				sourceLevel = jsContext.getSourceLevel();
			BufferedScanner lexer = new BufferedScanner(
					sourceLevel,
					taskOptions.taskTags,
					taskOptions.taskPriorities,
					taskOptions.isTaskCaseSensitive);

			// Line ends must be recorded during prepare so getLineEnds can map each tag offset to
			// its line.
			lexer.recordLineSeparator = true;
			lexer.setSource(content);
			lexer.prepare();
			int size = lexer.foundTaskCount;
			if (size > 0) {
				Task[] tasks = new Task[size];
				int[] lines = lexer.getLineEnds();
				for (int i = 0; i < size; i++) {
					StringBuffer description = new StringBuffer();
					description.append(lexer.foundTaskTags[i]);
					char[] msg = lexer.foundTaskMessages[i];
					if (msg != null && msg.length > 0)
						description.append(' ').append(msg);
					
					int offset = lexer.foundTaskPositions[i][0];
					tasks[i] = new Task(
							0,
							description.toString(),
							getPriority(lexer.foundTaskPriorities[i]),
							getLineNumber(offset, lines, 0, lines.length - 1),
							offset,
							lexer.foundTaskPositions[i][1]);
				}
				return tasks;
			}
		}
		return null;
	}
}
