/*
 * Command-line tool of the agent upgrade that brings the target instances of a state directory's
 * targets.xml up to date. It reads <emStateDir>/sysman/emd/targets.xml, hands every target to each
 * ConvertTargetExtension (the WebLogic one), which may look up the other targets by type and name,
 * and writes the file back after keeping the old one as targets.xml.pre-upgrade. Bad arguments
 * print the usage and exit with 1, as does a state directory without targets.xml.
 *
 *   java oracle.sysman.gcagent.util.cli.UpgradeTargets -emStateDir <agent state dir> [-debug]
 */
package oracle.sysman.gcagent.util.cli;

import java.io.File;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBContext;

import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbTarget;
import oracle.sysman.gcagent.jaxb.targetinst.JaxbTargets;
import oracle.sysman.gcagent.metadata.impl.JaxbUtils;
import oracle.sysman.gcagent.util.cli.emdpropMerge.UpgradeUtils;

public class UpgradeTargets implements ExtensionServices
{
    private final JaxbTargets targets;

    private final List<ConvertTargetExtension> extensions = Arrays.<ConvertTargetExtension>asList(new WebLogicConvertTargetExtension());

    UpgradeTargets(JaxbTargets targets)
    {
        this.targets = targets;
    }

    public JaxbTarget getTarget(String type, String name)
    {
        for (JaxbTarget target : targets.getTarget())
        {
            if (type.equals(target.getTYPE()) && name.equals(target.getNAME()))
                return target;
        }
        return null;
    }

    /** Runs every extension on every target. */
    void convertAll()
    {
        for (JaxbTarget target : targets.getTarget())
        {
            for (ConvertTargetExtension extension : extensions)
                extension.convertTarget(target, this);
        }
    }

    public static void main(String[] args) throws Exception
    {
        String emStateDir = null;
        for (int i = 0; i < args.length; i++)
        {
            if ("-emStateDir".equals(args[i]) && i + 1 < args.length)
                emStateDir = args[++i];
            else if ("-debug".equals(args[i]))
                UpgradeUtils.setDebug(true);
            else
                printUsage();
        }
        if (emStateDir == null)
            printUsage();

        File targetsXml = new File(FileUtils.connect(emStateDir, "sysman", "emd", "targets.xml"));
        if (!targetsXml.isFile())
        {
            System.err.println("No targets file " + targetsXml);
            System.exit(1);
        }
        final JaxbTargets targets = (JaxbTargets) JAXBContext.newInstance(JaxbTargets.class).createUnmarshaller().unmarshal(targetsXml);
        new UpgradeTargets(targets).convertAll();

        FileUtils.copy(targetsXml, new File(targetsXml.getPath() + ".pre-upgrade"));
        FileUtils.safeSetContents(targetsXml, new FileUtils.ContentUpdater()
        {
            public void write(Writer writer) throws Exception
            {
                JaxbUtils.serialize(targets, writer);
            }
        });
        System.out.println("Upgraded " + targets.getTarget().size() + " targets in " + targetsXml);
    }

    private static void printUsage()
    {
        System.err.println("Usage:\t" + UpgradeTargets.class.getSimpleName() + " -emStateDir <agent state dir> [-debug]");
        System.exit(1);
    }
}
