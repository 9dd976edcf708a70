package de.jallefen.project.workbench;

/**
 * Appender of the workbench's log output to its output view
 * ({@link de.jallefen.project.workbench.app.IWorkbench#getOutputAppender()}).
 * 
 * Nothing in the program makes or feeds one yet, so it has no members.
 */
public class FOutputAppender
{
}
