/*
 * A value local to the task being run: tasks run one at a time on a thread, so the value is kept
 * per thread, and a task sets it for its own run and removes it when done.
 */
package oracle.sysman.gcagent.task;

public class TaskLocal<T> extends ThreadLocal<T>
{
}
