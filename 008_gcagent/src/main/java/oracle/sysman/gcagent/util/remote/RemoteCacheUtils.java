/*
 * Helpers of the remote cache: running a command on the cache's host over SSH (optionally
 * feeding it a script on its standard input), creating directories and pushing files there,
 * building the local zip of content to push, and naming plug-ins and zips.
 */
package oracle.sysman.gcagent.util.remote;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.sysman.emSDK.agent.auth.TMSSHAuthScheme;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.sshclient.CommandOutput;
import oracle.sysman.gcagent.sshclient.SSHException;
import oracle.sysman.gcagent.sshclient.SSHFileTransferOperations;
import oracle.sysman.gcagent.sshclient.SSHProcess;
import oracle.sysman.gcagent.sshclient.SSHProcessBuilder;
import oracle.sysman.gcagent.sshclient.SSHUtils;
import oracle.sysman.gcagent.util.auth.os.ssh.SSHAuthUtils;
import oracle.sysman.gcagent.util.config.SystemProperties;

public class RemoteCacheUtils
{
    /** the cache's sbin content is managed with the admin user's credentials */
    public static final ConfigProperty<Boolean> REMOTE_HOST_REQUIRE_ADMIN_CREDS = Config.newBooleanProperty(
            "_remoteHostRequireAdminCreds", false);
    /** without admin credentials, the sbin content is set up with the update user's */
    public static final ConfigProperty<Boolean> REMOTE_HOST_SBIN_WITH_NORMAL_USER = Config.newBooleanProperty(
            "_remoteHostSbinWithNormalUser", false);

    static final String PLUGIN_KEY_SEPARATOR = "_";

    /**
     * Exit code, standard output and standard error of a remote command.
     */
    public static class SSHResult extends CommandOutput
    {
        public SSHResult(int exitCode, String output, String error)
        {
            super(exitCode, output, error);
        }

        public String getOutput()
        {
            return getOut();
        }

        public String getError()
        {
            return getErr();
        }
    }

    /**
     * A plug-in's ID and version.
     */
    public static class PluginID
    {
        private final String pluginID;
        private final String pluginVersion;

        public PluginID(String pluginID, String pluginVersion)
        {
            this.pluginID = pluginID;
            this.pluginVersion = pluginVersion;
        }

        public String getPluginID()
        {
            return pluginID;
        }

        public String getPluginVersion()
        {
            return pluginVersion;
        }

        @Override
        public String toString()
        {
            return generatePluginKey(pluginID, pluginVersion);
        }
    }

    public static String generatePluginKey(String pluginID, String pluginVersion)
    {
        return pluginID + PLUGIN_KEY_SEPARATOR + pluginVersion;
    }

    /**
     * Runs the command on the scheme's host; streamContent, when given, is written to the
     * command's standard input, which is then closed.
     */
    public static SSHResult executeCommand(TMSSHAuthScheme authScheme, List<String> cmdAndArgs, final String streamContent)
            throws SSHException, IOException, InterruptedException
    {
        final SSHProcessBuilder pb = new SSHProcessBuilder(cmdAndArgs, null, false);
        pb.setSSHCredentials(SSHAuthUtils.getSSHCredential(authScheme));
        pb.setConnectionParameters(SSHAuthUtils.getSSHConnectionParameters(authScheme));
        final List<SSHProcess> started = new ArrayList<SSHProcess>(1);
        try
        {
            CommandOutput out = SSHUtils.runSShCommandWithOutput(cmdAndArgs, cmdArgs -> {
                SSHProcess proc = pb.start();
                started.add(proc);
                OutputStream stdin = proc.getOutputStream();
                if (streamContent != null)
                    stdin.write(streamContent.getBytes(StandardCharsets.UTF_8));
                stdin.close();
                return proc;
            });
            return new SSHResult(out.getExitCode(), out.getOut(), out.getErr());
        }
        finally
        {
            for (SSHProcess proc : started)
                proc.destroy();
        }
    }

    public static SSHResult mkdir(TMSSHAuthScheme authScheme, String dir) throws SSHException, IOException, InterruptedException
    {
        List<String> cmd = new ArrayList<String>(3);
        cmd.add("mkdir");
        cmd.add("-p");
        cmd.add(dir);
        return executeCommand(authScheme, cmd, null);
    }

    public static void pushFiles(TMSSHAuthScheme authScheme, SSHFileTransferOperations.SSHTransferFileInfo[] files)
            throws SSHException
    {
        SSHFileTransferOperations ops = new SSHFileTransferOperations();
        ops.setSSHCredentials(SSHAuthUtils.getSSHCredential(authScheme));
        ops.setConnectionParameters(SSHAuthUtils.getSSHConnectionParameters(authScheme));
        ops.mput("remotecache-push-" + System.nanoTime(), files);
    }

    /**
     * The local directory where the zips to push are built.
     */
    public static String getZipLocation()
    {
        File dir = new File(FileUtils.connect(SystemProperties.getStateDir(), "sysman", "emd", "state", "remotecache"));
        dir.mkdirs();
        return dir.getPath();
    }

    public static String getZipFileName(String onHost, String id, boolean fullListing)
    {
        return String.format("%s_%s%s.zip", onHost, id, fullListing ? "_full" : "");
    }

    public static void putNextZipEntry(ZipEntry entry, File file, ZipOutputStream zos) throws IOException
    {
        zos.putNextEntry(entry);
        if (file != null)
        {
            try (InputStream in = new FileInputStream(file))
            {
                in.transferTo(zos);
            }
        }
        zos.closeEntry();
    }

    public static void putNextZipEntry(ZipEntry entry, String content, ZipOutputStream zos) throws IOException
    {
        zos.putNextEntry(entry);
        zos.write(content.getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
    }

    /**
     * True when path is root itself or lies below it.
     */
    public static boolean pathMatches(String root, String path)
    {
        if (StringUtils.isEmpty(root) || path == null)
            return false;
        return path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/");
    }

    /**
     * dir relative to root ("a/b" for root /r and dir /r/a/b); dir itself when it is not below
     * root, "" when it is root.
     */
    public static String getRelativeDir(String root, String dir)
    {
        if (root == null || dir == null)
            return dir;
        String r = root.endsWith("/") ? root.substring(0, root.length() - 1) : root;
        if (dir.equals(r))
            return "";
        if (dir.startsWith(r + "/"))
            return dir.substring(r.length() + 1);
        return dir;
    }

    /** the plug-in's key for the host: the plug-in key, "_" and the host name */
    public static String generatePluginKeyForHost(String onHost, String pluginID, String pluginVersion)
    {
        return generatePluginKey(pluginID, pluginVersion) + "_" + onHost;
    }
}
