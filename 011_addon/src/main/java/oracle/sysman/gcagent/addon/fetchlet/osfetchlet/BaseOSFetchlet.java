/*
 * Runs an operating-system command for a metric collection and turns its output into collection
 * rows. getMetric asks the subclass for an empty result. getOSMetric then reads the request
 * through processProperties, which fills the instance fields: command, script path, tokenizing
 * options, credentials, environment and STDIN input. It opens a plain or secure channel, runs the
 * command, and tokenizes stdout into rows whose columns are typed by the column descriptions. The
 * open channel is shared with interruptFetchlet, which may run on another thread, so creating and
 * terminating it both lock channelLock. Per-request settings live in fields, so processProperties
 * must run before the channel is built, and one instance serves one collection at a time.
 */
package oracle.sysman.gcagent.addon.fetchlet.osfetchlet;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.MalformedInputException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.auth.AuthMessage;
import oracle.sysman.emSDK.agent.auth.TMAuthScheme;
import oracle.sysman.emSDK.agent.auth.TMNativeAgentAuthScheme;
import oracle.sysman.emSDK.agent.auth.TMSSHAuthScheme;
import oracle.sysman.emSDK.agent.auth.TMSSHHostInfo;
import oracle.sysman.emSDK.agent.auth.TMSSHPasswordAuthScheme;
import oracle.sysman.emSDK.agent.channel.ChannelFactory;
import oracle.sysman.emSDK.agent.channel.OSChannel;
import oracle.sysman.emSDK.agent.channel.OSSecureChannel;
import oracle.sysman.emSDK.agent.client.exception.AgentOperationMsgID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionNumericValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletAccountControl;
import oracle.sysman.emSDK.agent.fetchlet.FetchletAccountControl.TRACEBUCKETID;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.FetchletDiagContext;
import oracle.sysman.emSDK.agent.fetchlet.FetchletDiagReporter;
import oracle.sysman.emSDK.agent.fetchlet.FetchletParameterList;
import oracle.sysman.emSDK.agent.fetchlet.FetchletPropertyHelper;
import oracle.sysman.emSDK.agent.fetchlet.InterruptableFetchlet;
import oracle.sysman.emSDK.agent.fetchlet.RemotableFetchlet;
import oracle.sysman.emSDK.agent.fetchlet.Secureable;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException.FetchletExceptionType;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletPermissionException;
import oracle.sysman.emSDK.agent.fetchlet.exception.MissingParameterException;
import oracle.sysman.emSDK.agent.internal.CancellationChecker;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.emSDK.agent.util.param.AddonParameter;
import oracle.sysman.emSDK.agent.util.param.AddonParameterList;
import oracle.sysman.emSDK.agent.util.tokenizer.Tokenizer;
import oracle.sysman.emSDK.agent.util.tokenizer.Tokenizer.Token_Type;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.LocaleDecimalFormat;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.metadata.RemoteExecutionEnvironment;

/**
 * Subclasses choose the tokenizing mode through the constructor and supply the empty result
 * object; parameter parsing, command execution, row building and interruption are all handled
 * here.
 */
public abstract class BaseOSFetchlet implements Fetchlet, FetchletParameterList, Secureable, InterruptableFetchlet,
        RemotableFetchlet
{
    public static final String PARAM_DELIMITER              = "delimiter";
    public static final String PARAM_ARGS                   = "args";
    public static final String PARAM_SCRIPT                 = "script";
    public static final String PARAM_TERMINATIONSCRIPT      = "terminationScript";
    public static final String PARAM_SCRIPTLOC              = "scriptLoc";
    public static final String PARAM_COMMAND                = "command";
    /**
     * Default marker for stdout lines the tokenizer treats as errors when errStartsWith is absent
     * from the request; the warning prefix below is the default for warnings in the same way.
     */
    public static final String ERRSTARTSWITH_PREFIX         = "em_error = ";
    public static final String WARNGINGSTARTSWITH_PREFIX    = "em_warning = ";

    private String             command                      = null;
    private String             errStartsWith                = null;
    private String             script                       = null;
    private String             scriptLoc                    = null;
    private String             terminationScript            = null;
    private String             args                         = null;
    /**
     * When false, getOSMetric asks the channel to merge stderr into the command output.
     */
    private boolean            separateErrorStream          = false;
    private String             delimiter                    = "";
    private String             delimiterStr                 = "";
    private String             startsWith                   = "";
    /**
     * Created lazily and filled from ENV-prefixed request keys and, for remote execution, from the
     * whole environment; handed to runCommand for both the main and the termination command.
     */
    private Map<String, String> envVars;
    private boolean             isSecured;
    /**
     * Null means no credential produced a scheme; set in processProperties and reused by
     * interruptFetchlet for the termination channel.
     */
    private TMAuthScheme        authScheme;
    private String             warningStartsWith;
    /**
     * Starts as the constructor value, but processTokenizingProps may switch LINETOKEN to
     * STRDELIMITER; both the tokenizer choice and the row-building loop in getOSMetric branch on
     * this field.
     */
    private Token_Type         token_type;
    /**
     * Encoded name/value pairs built from STDIN-prefixed properties and STDIN credentials; stays
     * null when nothing was collected.
     */
    private String             stdinInput;
    private boolean            length_delimiter;
    /**
     * Current command channel; assigned under channelLock in getOSMetric and terminated under the
     * same lock, possibly from interruptFetchlet on another thread.
     */
    private OSChannel          channel                      = null;
    /**
     * Monitor held while the channel is created and while it is terminated.
     */
    private Boolean            channelLock                  = false;
    /**
     * Timeout passed to the termination script run; computed in getOSMetric only when a
     * termination script is configured, and 0 until then.
     */
    private int                terminationTimeout;

    // Trace Support
    private static final Logger logger                         = LoggerFactory.getLogger(BaseOSFetchlet.class);

    /**
     * Sets charset need to to convert
     */
    private String             charset;

    /**
     * Set only when the environment enables remote execution; updateRemoteAuthScheme uses it to
     * fill in the SSH host.
     */
    private String             remoteHostName;

    /**
     * Applied to the SSH host info only when it is positive.
     */
    private int                  remoteSSHDPort;

    // Parameter specs
    // Note: All properties starting with "ENV" or "STDIN" are passed in on the
    // install environment variables and STDIN
    public static final AddonParameterList params               = new AddonParameterList() {
                                                                    {
                                                                        // Every request option the fetchlet reads is
                                                                        // registered here, and processProperties and its
                                                                        // helpers look each one up by name through
                                                                        // params.get.
                                                                        add(new AddonParameter(PARAM_COMMAND, false, false,
                                                                                false));
                                                                        add(new AddonParameter(PARAM_DELIMITER, false, false));
                                                                        add(new AddonParameter("delimiterStr", false, false));
                                                                        add(new AddonParameter("length_delimiter", false, false));
                                                                        add(new AddonParameter("startsWith", false, false));
                                                                        // ENV and STDIN act as key prefixes: any request key
                                                                        // starting with them is collected by
                                                                        // processENVProperties or processSTDINProperties
                                                                        // with the prefix removed.
                                                                        add(new AddonParameter("ENV", true, false));
                                                                        add(new AddonParameter("STDIN", true, false));
                                                                        add(new AddonParameter("errStartsWith", false, false));
                                                                        add(new AddonParameter(PARAM_SCRIPT, false, false));
                                                                        add(new AddonParameter(PARAM_SCRIPTLOC, false, false));
                                                                        add(new AddonParameter(PARAM_ARGS, false, false));
                                                                        add(new AddonParameter("separateErrorStream", false,
                                                                                false, false));
                                                                        add(new AddonParameter("warningStartsWith", false,
                                                                                false));
                                                                        add(new AddonParameter("tableSeparator", false, true));
                                                                        add(new AddonParameter("username", false, false));
                                                                        add(new AddonParameter("password", false, false));
                                                                        add(new AddonParameter("isSecureCommand", false, false));
                                                                        add(new AddonParameter("USERNAME", false, false));
                                                                        add(new AddonParameter("SSH_PVT_KEY", false, false));
                                                                        add(new AddonParameter("SSH_PUB_KEY", false, false));
                                                                        add(new AddonParameter("EMPDP", false, false));
                                                                        add(new AddonParameter("EMPDP_PROFILE", false, false));
                                                                        add(new AddonParameter("EMPDP_TRUSTED", false, false));
                                                                        add(new AddonParameter("EMPDP_RUNAS", false, false));
                                                                        add(new AddonParameter(PARAM_TERMINATIONSCRIPT, false,
                                                                                false));
                                                                        add(new AddonParameter("ConvertFromCharset", false, false));
                                                                        add(new AddonParameter("needCharsetConvert", false, false));

                                                                    }
                                                                };

    /**
     * Get ParameterList Get fetchlet parameters
     * <p>
     * @return AddonParameterList
     */
    @Override
    public AddonParameterList getParameterList()
    {
        // Returns the shared static list, so every instance reports the same parameters.
        return params;
    }

    /**
     * The token type given here decides how stdout is split into rows and columns; the other
     * fields get defaults that processProperties overwrites per request.
     */
    public BaseOSFetchlet(Token_Type type)
    {
        command = null;// command to run
        errStartsWith = null;// Do not treat lines starting with everything as
                // error lines
        script = null;// default script to be run
        terminationScript = null;// default terminationScript to be run
        args = null;// default script args
        separateErrorStream = false;// default to script does not writes
                                        // it's error in separate stream
        delimiter = "";// default delimiter
        delimiterStr = "";
        length_delimiter = false;// default length_delimiter
        startsWith = "";// default startswith

        // Tokenizing type
        token_type = type;
        charset = null;
    }

    /**
     * getMetric - collection metric
     * @param request
     *            - request properties
     * @param columnDesc
     *            - column description
     * @param collFactory
     *            - Collection factory
     * @param fetchletContext
     *            - Fetchlet context
     * @param targetId
     *            - Targetid
     * @param creds
     *            Map of USER & SSH credentials
     * @return {@link CollectionResult}
     * @throws FetchletException
     *             - Fetchlet Exception upon failure
     */
    @Override
    public CollectionResult getMetric(Properties request, ArrayList<ColumnDesc> columnDesc, CollectionFactory collFactory,
            FetchletContext fetchletContext, TargetID targetId, Map<String, Credential> creds) throws FetchletException
    {
        // Get empty collection result
        CollectionResult result = getCollectionResultsFactory(collFactory);
        // getOSMetric fills the result in place; any failure surfaces as a FetchletException and
        // the result is not returned.
        getOSMetric(request, columnDesc, result, fetchletContext, targetId, collFactory, creds);
        return result;
    }

    /**
     * getCollectionResultsFactory - return collection result
     * @param collFactory
     *            - collectionFactory
     * @return {@link CollectionResult}
     */
    protected abstract CollectionResult getCollectionResultsFactory(CollectionFactory collFactory);

    /**
     * processProperties - process the invocation parameters
     * @param request
     * @param environment
     * @param creds
     *            Map of USER & SSH credentials
     * @throws FetchletException
     */
    protected void processProperties(Properties request, Properties environment, Map<String, Credential> creds)
            throws FetchletException
    {
        // A null request is rejected before any field is changed.
        if (request == null) {
            throw new FetchletException(FetchletExceptionType.USEAGE_EXCEPTION, "Null input");
        }

        // Process fetchlet invocation properties
        processInvocationProps(request);

        // Process how output needs to be tokenized
        processTokenizingProps(request);

        // Process the error stream merging properties
        processSeparateErrProp(request);

        // Process remote environment (host name and ssh port) used for remote
        // command execution
        processRemoteEnvironment(environment);

        // Process the Secure Connection properties
        authScheme = null;
        // Credentials are tried in order, username/password first and then username with SSH keys,
        // and the first that yields a scheme wins. processRemoteEnvironment must already have run,
        // because updateRemoteAuthScheme below reads remoteHostName.
        OSFetchletCredential fetchletCredential = new OSFetchletOSCreds(request, creds);
        authScheme = fetchletCredential.getAuthScheme();
        // if username/password pair is not defined, try to look for user name
        // and SSH private key credentials
        if (authScheme == null) {
            // Reached only when the username/password lookup produced no scheme.
            fetchletCredential = new OSFetchletSSHKeysCreds(request, creds);
            authScheme = fetchletCredential.getAuthScheme();
        }

        // The flag can only force security; a found credential turns it on regardless. Traced:
        // isSecureCommand=false with a username/password gives isSecured true;
        // isSecureCommand=true with no credential makes the check below throw a usage exception
        // before any channel is built.
        isSecured = params.get("isSecureCommand").getBooleanValue(request, false);

        if (authScheme != null) {
            isSecured = true;
        }

        if (isSecured && authScheme == null) {
            logger.warn("Seecure command cannot be executed as the credential isn't provided while isSecureCommand is set to TRUE");
            throw new FetchletException(FetchletExceptionType.USEAGE_EXCEPTION,
                    "Secured connection parameters not fully specified");
        }

        // For remote (SSH) execution handle real/proxy host name if OS
        // credential is provided
        updateRemoteAuthScheme(fetchletCredential);
        // A user name and password with no remote host log in on this host: local host credentials
        if (authScheme instanceof TMSSHPasswordAuthScheme && ((TMSSHAuthScheme) authScheme).getSshHostInfo() == null) {
            authScheme = new TMNativeAgentAuthScheme(authScheme.getUsername(), ((TMSSHPasswordAuthScheme) authScheme).getPassword());
        }

        // Process ENV properties to be used in OS command
        processENVProperties(request);

        // Process STDIN properties.  This can contain credentials
        processSTDINProperties(request, creds);

    }

    private void updateRemoteAuthScheme(OSFetchletCredential credential)
    {
        // Only an SSH scheme without host info is changed; an existing host info or a non-SSH
        // scheme is left as is, and nothing happens when no remote host name was found.
        if (authScheme instanceof TMSSHAuthScheme) {
            TMSSHAuthScheme sshAuthScheme = (TMSSHAuthScheme) authScheme;
            if (sshAuthScheme.getSshHostInfo() == null) {
                if (!StringUtils.isEmpty(remoteHostName)) {
                    // The sshd the credential names (SSHD_HOST, SSHD_PORT), as the remote cache
                    // push logs in; without SSHD_HOST the remote host itself.
                    String sshdHost = credential.value("SSHD_HOST");
                    TMSSHHostInfo hostInfo = new TMSSHHostInfo();
                    hostInfo.setHostname(StringUtils.isEmpty(sshdHost) ? remoteHostName : sshdHost);
                    hostInfo.setPort(GeneralUtils.parseInt(credential.value("SSHD_PORT"), TMSSHHostInfo.DEFAULT_PORT));

                    // The port from the environment (the host's sshdPort property) overrides it
                    // when positive.
                    if (remoteSSHDPort > 0) {
                        hostInfo.setPort(remoteSSHDPort);
                    }

                    sshAuthScheme.setSshHostInfo(hostInfo);
                }
            }
        }
    }

    private void processInvocationProps(Properties request) throws FetchletException
    {
        // script, scriptLoc, terminationScript and args are optional; getOSMetric and
        // interruptFetchlet test them against null, while only command is mandatory below.
        command = params.get(PARAM_COMMAND).getStringValue(request);
        script = params.get(PARAM_SCRIPT).getStringValue(request);
        terminationScript = params.get(PARAM_TERMINATIONSCRIPT).getStringValue(request);
        scriptLoc = params.get(PARAM_SCRIPTLOC).getStringValue(request);
        args = params.get(PARAM_ARGS).getStringValue(request);

        // An empty command is treated the same as a missing one.
        if (command == null || command.length() == 0) {
            throw new MissingParameterException(FetchletExceptionType.INTERNAL_EXCEPTION, "Command for fetchlet is NULL");
        }
        // Checking in case we need to convert from another charset
        if (params.get("needCharsetConvert").getBooleanValue(request, false)) {
            // charset is assigned only when needCharsetConvert is true; otherwise it keeps its
            // earlier value, null from the constructor, and getOSMetric passes no conversion
            // property to the channel.
            charset = params.get("ConvertFromCharset").getStringValue(request);
        }
    }

    private void processTokenizingProps(Properties request) throws FetchletException
    {
        // Delimiter options are read only in LINETOKEN mode; LINE and NONE never look at them.
        if (token_type == Token_Type.LINETOKEN) {
            // Gather inputs for simple tokenized cases
            delimiter = params.get("delimiter").getStringValue(request, "");

            // Gather inputs for string tokenized cases
            delimiterStr = params.get("delimiterStr").getStringValue(request);
            // Any delimiterStr value switches to string-delimited tokenizing, after which
            // getOSMetric uses delimiterStr and ignores delimiter and length_delimiter.
            if (delimiterStr != null) {
                token_type = Token_Type.STRDELIMITER;
            }

            length_delimiter = params.get("length_delimiter").getBooleanValue(request, false);

            // Check for conflicting delimiter properties
            if (length_delimiter && delimiter.compareTo("") != 0) {
                // Example: length_delimiter=true with delimiter="|" fails here, while
                // length_delimiter=true with no delimiter passes.
                throw new FetchletException(FetchletExceptionType.USEAGE_EXCEPTION,
                        "delimiter and line_delimiter can not both be specified");
            }
        }
        // NONE mode returns stdout as one value, so no line filter is read for it.
        if (token_type != Token_Type.NONE) {
            startsWith = params.get("startsWith").getStringValue(request, "");
        }
        // Both prefixes are read in every mode but are handed to the tokenizer only in LINE,
        // LINETOKEN and STRDELIMITER.
        errStartsWith = params.get("errStartsWith").getStringValue(request, ERRSTARTSWITH_PREFIX);

        warningStartsWith = params.get("warningStartsWith").getStringValue(request, WARNGINGSTARTSWITH_PREFIX);
    }

    private void processSeparateErrProp(Properties request) throws FetchletException
    {
        // Defaults to false, so stderr is merged unless the request asks otherwise.
        separateErrorStream = params.get("separateErrorStream").getBooleanValue(request, false);
    }

    /**
     * Gather environment properties (ENV)
     * @param request
     *            request properties
     */
    private void processENVProperties(Properties request)
    {
        // Iterate through the properties
        Enumeration<?> e = request.propertyNames();
        // Runs after processRemoteEnvironment, so an ENV key overrides an environment entry of the
        // same name. Example: request key "ENVPATH" with value " /bin " becomes envVars entry
        // PATH=/bin; values are trimmed, names are not.
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (key.startsWith(params.get("ENV").getName())) {
                String envVar = key.substring("ENV".length());
                if (envVars == null) {
                    envVars = new HashMap<String, String>();
                }
                envVars.put(envVar, request.getProperty(key).trim());
            }
        }
    }

    /**
     * Gather STDIN properties
     * @param request
     *            request properties
     * @param credentials
     *            credential data
     */
    private void processSTDINProperties(Properties request, Map<String, Credential> credentials) throws FetchletException
    {
        // Example: request key "STDINmode" with value "full" becomes the pair mode=full; values
        // are passed untrimmed.
        Map<String, String> nvpairs = new HashMap<String, String>();
        Enumeration<?> e = request.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (key.startsWith(params.get("STDIN").getName())) {
                String name = key.substring("STDIN".length());
                String value = request.getProperty(key);
                nvpairs.put(name, value);
            }
        }

        // Copy in any credentials
        if (credentials != null) {
            // Only credentials whose map key starts with STDIN are copied; others are used solely
            // for the auth scheme lookup.
            Iterator<?> it = credentials.entrySet().iterator();
            while (it.hasNext()) {
                @SuppressWarnings("unchecked")
                Map.Entry<String, Credential> entry = (Map.Entry<String, Credential>) it.next();

                // Only credentials referenced as STDIN are passed on
                if (entry.getKey().startsWith("STDIN")) {
                    // Strips the five-character STDIN prefix. Example: a credential under
                    // "STDINdb" with type T and property user gives pairs "Cred_db_Type"=T and
                    // "Cred_db:user"=its value. A key of exactly "STDIN" leaves an empty name and
                    // is skipped.
                    String credName = entry.getKey().substring(5);
                    Credential credObj = entry.getValue();

                    if (credName.length() > 0) {
                        // A STDIN key that maps to a null credential is a usage error naming that
                        // credential.
                        if (credObj == null) {
                            throw new FetchletException(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION,
                                    "reference to nonexistent credential " + credName);
                        }
                        nvpairs.put("Cred_" + credName + "_Type", credObj.getCredentialType());
                        Properties credProps = credObj.getProperties();
                        Enumeration<?> ce = credProps.propertyNames();
                        while (ce.hasMoreElements()) {
                            String propName = (String) ce.nextElement();
                            nvpairs.put("Cred_" + credName + ":" + propName, credProps.getProperty(propName));
                        }
                    }
                }
            }
        }

        // stdinInput is set from the collected pairs; with no pairs it is null.
        stdinInput = null;
        if (!nvpairs.isEmpty()) {
            stdinInput = FetchletPropertyHelper.convertToStdinArg(nvpairs);
        }
    }

    private void processRemoteEnvironment(Properties env)
    {
        // A null environment leaves the remote host, port and envVars untouched.
        if (env == null) {
            return;
        }
        if (RemoteExecutionEnvironment.isRemoteExecutionEnabled(env)) {
            // Extract remote host name into context.
            remoteHostName = RemoteExecutionEnvironment.getRemoteHostname(env);

            // Extract remote SSHD port into context.
            remoteSSHDPort = RemoteExecutionEnvironment.getRemoteSSHDPort(env);
            
            // With remote execution enabled, every environment entry is copied into envVars, each
            // key and value cast to String, so the remote command sees the full environment.
            Iterator<Map.Entry<Object,Object>> it = env.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Object, Object> entry = it.next();
                if (envVars == null) {
                    envVars = new HashMap<String, String>();
                }
                envVars.put((String) entry.getKey(), (String) entry.getValue());
            }
        }
    }

    private void populateColumn(CollectionRow row, ArrayList<ColumnDesc> columnDesc, int idx, String value)
            throws FetchletException
    {
        // Falls back to a string value when there are no column descriptions, when the index runs
        // past them (extra output fields), or when the column is not NUMERIC.
        if (columnDesc == null || idx >= columnDesc.size() || columnDesc.get(idx).getColumnType() != ColumnType.NUMERIC) {
            CollectionStringValue val = new CollectionStringValue(value);
            row.addCollectionRowColumn(val);
        }
        else {
            BigDecimal bd = null;
            try {

                if (value != null) {
                    value = value.trim();
                }
                // Parses with the locale formatter into a BigDecimal with grouping allowed;
                // DecimalFormat.parse reads the leading number, so "1,234.50" gives 1234.50 where
                // a comma groups digits, and "12abc" gives 12.
                DecimalFormat format = new LocaleDecimalFormat().getFormatter();
                format.setParseBigDecimal(true);
                format.setGroupingUsed(true);
                bd = (BigDecimal) format.parse(value);
            }
            catch (Exception e) {

                // To handle column specific errors.
                row.addCollectionRowColumn(null);
                // A value that cannot be parsed, including null, becomes a null column instead of
                // failing the row; the return skips the numeric add below.
                return;
            }

            // Reached only when parsing succeeded, so bd is set.
            CollectionNumericValue num = new CollectionNumericValue(bd);
            row.addCollectionRowColumn(num);
        }
    }

    private void terminateChannel()
    {
        // Shares the lock with channel creation, so an interrupt cannot terminate a channel while
        // it is being assigned; the field is not cleared afterwards.
        synchronized (channelLock) {
            if (channel != null) {
                channel.terminate();
            }
        }

    }

    private void checkAndRaisePermissionException(OSChannel perChannel) throws FetchletPermissionException
    {
        AuthMessage amsg = null;
        // NMO Support. Check whether the failure was caused by
        // credential issues. If so, throw permission error to bail out
        if (perChannel instanceof OSSecureChannel) {
            // Only a secure channel carries an authentication message; for a plain channel this
            // method returns without throwing.
            amsg = ((OSSecureChannel) perChannel).getAuthErrorMsg();
            if (amsg != null) {
                // Only this message ID becomes a permission exception; other auth messages fall
                // through and the caller throws its own generic exception.
                if (amsg.getMessageID() == AgentOperationMsgID.ID_AUTH_NMO_ROOT) {
                    throw new FetchletPermissionException(FetchletExceptionType.INTERNAL_EXCEPTION, amsg);
                }
            }
        }
    }

    protected void getOSMetric(Properties request, ArrayList<ColumnDesc> columnDesc, CollectionResult result,
            FetchletContext fetchletContext, TargetID targetId, CollectionFactory collFactory, Map<String, Credential> creds)
            throws FetchletException
    {

        CollectionRow row;

        // Work is timed in trace buckets: input verification, connection, execution, data
        // construction and connection termination, each started and stopped around its step.
        FetchletAccountControl fetchletAccount = fetchletContext.getAccount();
        Properties environment = fetchletContext.getEnvironment();

        // Gather program parameters
        fetchletAccount.startTrace(TRACEBUCKETID.INPUT_VERIFICATION);
        // Must come first, because every later step reads the fields it sets.
        processProperties(request, environment, creds);
        fetchletAccount.stopTrace(TRACEBUCKETID.INPUT_VERIFICATION);

        // create the channel
        fetchletAccount.startTrace(TRACEBUCKETID.CONNECTION);
        // A secure channel is used whenever a credential was found or isSecureCommand was set; the
        // auth scheme is attached only when the factory returns an OSSecureChannel.
        synchronized (channelLock) {
            if (isSecured) {
                this.channel = ChannelFactory.getChannelFactory().newOSSecureChannel();
                if (channel instanceof OSSecureChannel) {
                    ((OSSecureChannel) channel).setAuthScheme(authScheme);
                }
            }
            else {
                this.channel = ChannelFactory.getChannelFactory().newOSChannel();
            }
        }

        assert (channel != null);
        try {
            // build the script path and arguments
            String arguments;
            // Example: script "check.sh", scriptLoc "/opt/s" and args "-v" give arguments
            // "/opt/s/check.sh -v"; an absolute script path is kept as is. The resolved path is
            // written back into this.script.
            if (this.script != null) {
                if (this.scriptLoc != null) {
                    File scriptF = new File(this.script);
                    if (!scriptF.isAbsolute()) {
                        File scriptLF = new File(this.scriptLoc, this.script);
                        this.script = scriptLF.getPath();
                    }
                }
                if (this.args != null) {
                    arguments = this.script + " " + this.args;
                }
                else {
                    arguments = this.script;
                }
            }
            else {
                // Without a script, the arguments are args alone and may be null.
                arguments = this.args;
            }

            // Merging is the inverse of separateErrorStream.
            boolean mergeErrStream = (!separateErrorStream) ? true : false;
            // Pass STDIN input if set
            channel.setStdinInput(stdinInput);
            // Boolean.parseBoolean gives false when the property is absent or is anything other
            // than "true" in any case; this flag goes straight to runCommand, apart from the
            // charset property.
            String needConvert = fetchletContext.getEnvironment().getProperty("NEED_CHARSET_CONVERT");
            Boolean convert = Boolean.parseBoolean(needConvert);
            Properties channelProperties = new Properties();
            channelProperties.setProperty(OSChannel.ChannelProperty.CALLING_CONTEXT.getPropName(), "OSFetchlet");

            // CALLING_CONTEXT is always set, while the charset is added only when the request
            // enabled conversion.
            if (charset != null) {
                channelProperties.setProperty(OSChannel.ChannelProperty.CONVERT_FROM_CHARSET.getPropName(), charset);
            }

            FetchletDiagReporter reporter = null;
            // A diagnostic reporter is passed only when the context provides one; otherwise
            // setupChannel gets null.
            if (fetchletContext instanceof FetchletDiagContext) {
                reporter = ((FetchletDiagContext) fetchletContext).getFetchletDiagReporter();
            }

            channel.setupChannel(channelProperties, fetchletAccount, reporter);
            fetchletAccount.stopTrace(TRACEBUCKETID.CONNECTION);

            // Calculate the termination script timeout
            if (terminationScript != null) {
                // Half the collection timeout, capped at 300. Example: COLLECTION_TIMEOUT 120
                // gives 60, and 900 gives 300. A missing or non-numeric value makes parseInt
                // throw; the generic catch then terminates the channel and reports an alertable
                // exception.
                terminationTimeout = Math.min(Integer.parseInt(environment.getProperty("COLLECTION_TIMEOUT")) / 2, 300);
            }

            fetchletAccount.startTrace(TRACEBUCKETID.EXECUTION);
            // The main command gets -1 as its timeout argument, unlike the termination run, which
            // gets terminationTimeout.
            channel.runCommand(this.command, this.envVars, arguments, mergeErrStream, true, -1, convert);
            fetchletAccount.stopTrace(TRACEBUCKETID.EXECUTION);
        }
        catch (MalformedInputException e) {
            // Every failure path terminates the channel before throwing, so the channel is
            // released whichever exception occurred.
            terminateChannel();
            throw new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION, "Malformed process output", e);
        }
        catch (IOException e) {
            // NMO Support. Check whether the failure was caused by
            // credential issues. If so, throw permission error to bail out
            terminateChannel();
            // A root-credential authentication failure is raised as a permission exception in
            // place of the generic invocation failure below.
            checkAndRaisePermissionException(channel);
            throw new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION, "Process invocation failure: " + e.getMessage(), e);
        }
        catch (InterruptedException e) {
            // Process timed out or we were interrupted

            terminateChannel();

            // CancellationChecker is given the chance to act on a cancellation before the timeout
            // exception is thrown.
            CancellationChecker.checkCancellation();

            throw new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION, "Timeout during collection", e);
        }
        catch (Exception e) {
            terminateChannel();
            CancellationChecker.checkCancellation();
            // Report all other exceptions
            throw new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION, "Exception: " + e.getMessage(), e);
        }

        // Verify whether we timed out
        if (channel == null) {
            throw new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION, "Timeout during collection");
        }

        // Wait for process to complete, then retrieve the data
        String stdout;
        String stderr;

        // Read stdout and check error value
        fetchletAccount.startTrace(TRACEBUCKETID.DATA_CONSTRUCTION);
        try {
            // Both outputs are read after runCommand returns; a read failure terminates the
            // channel and is reported as alertable.
            stdout = channel.stdoutOutput();
            stderr = channel.stderrOutput();
        }
        catch (IOException e) {
            terminateChannel();
            throw new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION, "IOException", e);
        }
        // Any non-zero exit code fails the collection, even when stdout holds data.
        int errorValue = channel.errorValue();
        if (logger.isTraceEnabled()) {
            logger.trace("stdout = " + stdout);
            logger.trace("errorValue = " + errorValue);
        }

        // If error value is non-zero, report as internal exception
        if (errorValue != 0) {
            String err;
            // Message preference is stderr, then stdout, then a fixed text. Example: exit code 2
            // with empty stderr and stdout "no such disk" gives the message "no such disk".
            if (stderr == null || stderr.length() == 0) {
                if (stdout == null || stdout.length() == 0) {
                    err = "Command exited abnormally without any output";
                }
                else {
                    err = stdout;
                }
            }
            else {
                err = stderr;
            }

            terminateChannel();
            // The same permission check as on invocation failure runs before the internal
            // exception is thrown.
            checkAndRaisePermissionException(channel);
            throw new FetchletException(FetchletExceptionType.INTERNAL_EXCEPTION, err);
        }

        // Tokenize the standard output
        Tokenizer token = null;
        // The tokenizer is built per mode: LINE passes no delimiter, LINETOKEN passes either true
        // for length delimiting or the delimiter string, and STRDELIMITER passes delimiterStr.
        // Every mode except NONE also receives startsWith, both prefixes and the result.
        switch (token_type) {

        case NONE:
            token = new Tokenizer(stdout, token_type);
            break;

        case LINE:
            token = new Tokenizer(stdout, token_type, startsWith, null, errStartsWith, warningStartsWith, result);
            break;

        case LINETOKEN:
            // Because processTokenizingProps rejects both options together, at most one of these
            // two constructors can apply to a request.
            if (length_delimiter == true) {
                token = new Tokenizer(stdout, token_type, startsWith, true, errStartsWith, warningStartsWith, result);
            }
            else {
                token = new Tokenizer(stdout, token_type, startsWith, delimiter, errStartsWith, warningStartsWith,
                        result);
            }
            break;
        case STRDELIMITER:
            token = new Tokenizer(stdout, token_type, startsWith, delimiterStr, errStartsWith, warningStartsWith, result);
            break;

        }

        // populate row with the results
        switch (token_type) {

        case NONE:
            // must be the only row
            row = collFactory.newCollectionRow(1);
            // NONE always yields exactly one row with one column, holding whatever the first
            // nextToken call returns.
            populateColumn(row, columnDesc, 0, token.nextToken());
            result.addCollectionRow(row);
            break;

        case LINE:
            // only one column
            String line;
            // Each token becomes its own one-column row, typed by the first column description.
            while ((line = token.nextToken()) != null) {
                row = collFactory.newCollectionRow(1);
                populateColumn(row, columnDesc, 0, line);
                result.addCollectionRow(row);
            }
            break;

        case LINETOKEN:
            // multiple columns; the tokenizer returns "\n" at end of row and "\0" for a missing field
            row = null;
            int colIdx = 0;
            // Example trace: tokens "a","b","\n","c","\0" then end give row [a,b] at the "\n" and
            // row [c,null] after the loop. Two consecutive "\n" tokens add an empty row, because a
            // row is created before the token is checked.
            while ((line = token.nextToken()) != null) {
                if (row == null) {
                    row = collFactory.newCollectionRow();
                }

                if (line == "\n") {
                    result.addCollectionRow(row);
                    row = null;
                    colIdx = 0;
                }
                else if (line == "\0") {
                    // A missing field still advances colIdx, so the fields after it stay aligned
                    // with their column descriptions.
                    row.setCollectionColumn(null, colIdx++);
                }
                else {
                    populateColumn(row, columnDesc, colIdx++, line);
                }
            }

            // proper EOF handling
            if (row != null) {
                // Output without a final "\n" token still emits its last row.
                result.addCollectionRow(row);
            }
            break;

        case STRDELIMITER:
            // multiple columns
            row = null;
            colIdx = 0;
            while ((line = token.nextToken()) != null) {
                if (row == null) {
                    row = collFactory.newCollectionRow();
                }

                // Row assembly is the same as in LINETOKEN; only the tokenizer's splitting rule
                // differs.
                if (line == "\n") {
                    result.addCollectionRow(row);
                    row = null;
                    colIdx = 0;
                }
                else if (line == "\0") {
                    row.setCollectionColumn(null, colIdx++);
                }
                else {
                    populateColumn(row, columnDesc, colIdx++, line);
                }
            }
            // proper EOF handling
            if (row != null) {
                // As in LINETOKEN, a trailing partial row is kept.
                result.addCollectionRow(row);
            }
            break;

        }

        // cleanup
        fetchletAccount.stopTrace(TRACEBUCKETID.DATA_CONSTRUCTION);

        fetchletAccount.startTrace(TRACEBUCKETID.CONNECTION_TERMINATION);
        // The success path also terminates the channel, under the same lock as the error paths.
        terminateChannel();
        fetchletAccount.stopTrace(TRACEBUCKETID.CONNECTION_TERMINATION);
    }

    /**
     * isSecure - whether the command runs over a secured channel
     * @return true - if secure
     */
    @Override
    // implementation of Secureable interface
    public boolean isSecure()
    {
        // Reflects the most recent processProperties call and is false before any call.
        return isSecured;
    }

    // Method that will be called by the EMAgent when the metric collection exceeds
    // the time allotted and the agent wants to interrupt it.
    @Override
    public boolean interruptFetchlet() throws FetchletException
    {
        // The main channel is stopped first in every case; without a termination script, that is
        // the whole interrupt and it reports success.
        terminateChannel();

        if (terminationScript == null) {
            return true;
        }

        // Resolve the termination script against the provided script location and
        // append 'args' if set
        String terminationArgs = null;

        // Resolved the same way as the main script, and the resolved path is written back into
        // terminationScript; args is appended unchanged.
        if (scriptLoc != null) {
            File terminationScriptFile = new File(terminationScript);

            if (!terminationScriptFile.isAbsolute()) {
                terminationScriptFile = new File(scriptLoc, terminationScript);
                terminationScript = terminationScriptFile.getPath();
            }
        }

        if (args != null) {
            terminationArgs = terminationScript + " " + args;
        }
        else {
            terminationArgs = terminationScript;
        }

        // Create the termination channel
        OSChannel terminationChannel = null;
        // Uses the same security choice and auth scheme as the interrupted run, and below the same
        // STDIN input, command and environment, so the termination script runs under matching
        // conditions.
        if (isSecured) {
            terminationChannel = ChannelFactory.getChannelFactory().newOSSecureChannel();
            if (terminationChannel instanceof OSSecureChannel) {
                ((OSSecureChannel) terminationChannel).setAuthScheme(authScheme);
            }
        }
        else {
            terminationChannel = ChannelFactory.getChannelFactory().newOSChannel();
        }

        terminationChannel.setStdinInput(stdinInput);

        if (logger.isTraceEnabled()) {
            logger.trace("Timeout = " + terminationTimeout);
            logger.trace("command = " + command);
            logger.trace("env = " + envVars);
            logger.trace("args = " + terminationArgs);
        }

        // This is done so that the current thread is not interrupted when runCommand is called.
        Thread.interrupted();

        // The error stream is always merged here, whatever separateErrorStream was set to.
        boolean mergeErrStream = true;

        try {
            // terminationTimeout is the value computed in getOSMetric, or 0 if none was computed;
            // the charset conversion flag is always false for this run.
            terminationChannel.runCommand(command, envVars, terminationArgs, mergeErrStream, true, terminationTimeout,
                    false);

            int errorValue = terminationChannel.errorValue();

            // A non-zero exit of the termination run makes the interrupt report failure.
            if (errorValue != 0) {
                return false;
            }
        }
        catch (Exception e) {
            // Any exception from the termination run is logged only at debug level and turned into
            // a false result instead of being thrown.
            if (logger.isDebugEnabled()) {
                logger.debug("termination exception", e);
            }

            return false;
        }
        finally {
            // Runs on every exit from the try, so the termination channel is ended whether the
            // script succeeded, failed or threw.
            terminationChannel.terminate();
        }

        // True only when the termination run exited with 0.
        return true;
    }

}
