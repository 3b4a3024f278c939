/*
 * Runs a program's main in a child JVM on the test classpath, for the command-line tools that end
 * with System.exit, and hands back the exit code and what it printed; start leaves one running.
 */
package oracle.sysman.clis;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ChildJvm
{
    public final int exitCode;
    public final String output;

    private ChildJvm(int exitCode, String output)
    {
        this.exitCode = exitCode;
        this.output = output;
    }

    private static ProcessBuilder builder(Class<?> mainClass, String... args)
    {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass.getName());
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true);
    }

    /** Starts a program that keeps running (an agent), env added to its environment, its output to the file out. */
    public static Process start(Map<String, String> env, File out, Class<?> mainClass, String... args) throws Exception
    {
        ProcessBuilder builder = builder(mainClass, args).redirectOutput(out);
        builder.environment().putAll(env);
        return builder.start();
    }

    public static ChildJvm run(Class<?> mainClass, String... args) throws Exception
    {
        Process p = builder(mainClass, args).start();
        p.getOutputStream().close();
        byte[] out = p.getInputStream().readAllBytes();
        if (!p.waitFor(120, TimeUnit.SECONDS))
        {
            p.destroyForcibly();
            throw new AssertionError("child JVM did not end: " + mainClass.getName());
        }
        return new ChildJvm(p.exitValue(), new String(out, StandardCharsets.UTF_8));
    }
}
