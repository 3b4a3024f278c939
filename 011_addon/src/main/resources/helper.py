# The helper module that scripts run by the Jython fetchlet import ("import helper"): it writes
# trace and warning messages to the agent log with the script's call context, and runs the SQL
# fetchlet for a script. It is found on the class path, where it ships with the fetchlet.
from oracle.sysman.gcagent.addon.fetchlet.jythonfetchlet import JythonFetchlet


def trace(message):
    JythonFetchlet.traceScriptMessage(str(message))


def warn(message):
    JythonFetchlet.warnScriptMessage(str(message))


def runSql(properties):
    """Runs the SQL fetchlet with a dictionary of its properties (all strings); returns its rows,
    each a list of strings."""
    return JythonFetchlet.invokeSqlFetchlet(properties)
