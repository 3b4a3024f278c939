/*
 * The state the agent keeps of its remote caches across restarts: per plug-in key, the file stats
 * of what was pushed. RemoteCachePersistentStateMgr is where that state is stored; it is kept as
 * text, one "path=FileStats[name,absolutePath,D|F,lastModified,size,permission,owner]" line a
 * file, which convertToMap reads back.
 */
package oracle.sysman.gcagent.util.remote;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.gcagent.common.FileStats;

public class RemoteCacheState
{
    public abstract static class RemoteCachePersistentStateMgr
    {
        private static final Pattern FILE_STATS = Pattern.compile(
            "(.*)=FileStats\\[([^,]*),([^,]*),([DF]),(-?\\d+),(-?\\d+),([^,]*),([^,]*)\\]");

        public abstract Map<String, FileStats> fetchState(String pluginKey) throws IOException;

        public abstract void writeState(String pluginKey, Map<String, FileStats> state) throws IOException;

        /**
         * Reads the text form back; null or empty text gives an empty map, a line of another form
         * is skipped.
         */
        protected static Map<String, FileStats> convertToMap(String state)
        {
            Map<String, FileStats> map = new TreeMap<String, FileStats>();
            if (state == null)
                return map;
            for (String line : state.split("\\r?\\n"))
            {
                Matcher m = FILE_STATS.matcher(line);
                if (m.matches())
                {
                    map.put(m.group(1), new FileStats(m.group(2), m.group(3), "D".equals(m.group(4)),
                        Long.parseLong(m.group(5)), Long.parseLong(m.group(6)), nullable(m.group(7)), nullable(m.group(8))));
                }
            }
            return map;
        }

        private static String nullable(String value)
        {
            return "null".equals(value) ? null : value;
        }
    }
}
