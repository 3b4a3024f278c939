/*
 * Directory helpers: the filter that selects which files and directories a listing or a
 * directory transfer takes in.
 */
package oracle.sysman.gcagent.common;

import java.io.File;

public class DirectoryUtils
{
    /**
     * Decides whether a file or directory is taken into a listing.
     */
    public interface ListingFileFilter
    {
        public boolean canInclude(File file);
    }
}
