/*
 * Builds usage text from a CommandConfig and validates command-line arguments against its
 * commands, options and condition sets. Condition sets are named groups of option items or
 * references to other sets, joined by AND or another operator. getUsage lays out each command and
 * renders the displayed sets through resolveConditions. check parses the arguments with
 * getCommandData, confirms every option is supported, then evaluates the sets with
 * validateConditions and falls back to isOptionRequired for group or undecided sets. Only the
 * subclass supplies the CLI name, the format string and the invalid-command message id.
 */
package oracle.sysman.gcagent.addon.cli.muws.core.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.sysman.gcagent.addon.cli.muws.core.command.config.Command;
import oracle.sysman.gcagent.addon.cli.muws.core.command.config.CommandConfig;
import oracle.sysman.gcagent.addon.cli.muws.core.command.config.CommandOption;
import oracle.sysman.gcagent.addon.cli.muws.core.command.config.ConditionSet;
import oracle.sysman.gcagent.addon.cli.muws.core.command.config.SetItem;

public abstract class CommandUsageValidator implements CommandOptionConstant {
	private final String EMCTL_CMD = "emctl";
	private String[] argList;
	private CommandConfig config;

	public CommandUsageValidator(CommandConfig config, String[] args) throws Exception {
		this.config = config;
		this.argList = args;
	}

	private String getPadString(String[] items) {
		int maxlen = 0;
		StringBuilder padStr = new StringBuilder();
		if(items!=null){
			for (String item : items) {
				if (maxlen < item.length()) {
					maxlen = item.length();
				}
			}
		}
		
		maxlen += 2;
		while (maxlen-- > 0) {
			padStr.append(" ");
		}
		return padStr.toString();
	}

	
	/**
	 * Collects the command names only to size the padding column in getUsage.
	 */
	private String[] getCmdMap(){
		String[] cmdMap = new String[config.getCommands().size()];
		for(int i=0; i<config.getCommands().size(); i++){
			cmdMap[i] = config.getCommands().get(i).getName();
		}
		
		return cmdMap;
	}

	/**
	 * Fills syntaxMap with the rendered text of each condition set. An item with a ref uses the
	 * already-rendered text of the referenced set. Otherwise the item becomes "-value=<label>"
	 * from optionMap. A set whose reference is not rendered yet is deferred, its partial text
	 * discarded, and it is retried in a recursive pass after the others.
	 */
	private void resolveConditions(Map<String, String> optionMap, List<ConditionSet> conditions, Map<String,String> syntaxMap){
		List<ConditionSet> condList = new ArrayList<ConditionSet>();
		for(ConditionSet c : conditions){
			boolean skip = false;
			String syntax = "";
			for(SetItem item : c.getItems()){
				String name = item.getRef();
				String s = null;
				if(name != null){
					s = syntaxMap.get(name);
					if(s == null){
						condList.add(c);
						skip = true;
						break;
					}
				}
				else{
					String key = "-"+item.getValue();
					String value = optionMap.get(key);
					s = key+"=<"+value+">";
				}
				
				// AND items are joined by spaces and other operators by " | ". For example, an OR
				// set over a and b with labels A and B gives "-a=<A> | -b=<B>", and group display
				// wraps that in brackets.
				if(c.getOperator()==ConditionSet.Operator.AND){
					syntax += (syntax.length()==0?"":" ")+s;
						
				}
				else{
					syntax += (syntax.length()==0?"":" | ")+s;
				}
			}
			
			if(!skip){
				syntax = (c.isGroupDisplay())?"[" + syntax + "]":syntax;
				syntaxMap.put(c.getName(), syntax);
			}
		}
		if(condList.size()!=0){
			resolveConditions(optionMap, condList, syntaxMap);
		}
	}

	private String getCommandSyntax(Command cmd, Map<String, String> optionMap){
		Map<String,String> syntaxMap = new HashMap<String, String>();
		resolveConditions(optionMap, cmd.getConditions(), syntaxMap);
		String syntax = "";
		// Only sets with an index other than -1 are shown; a later set with the same index
		// replaces an earlier one. They are joined in the HashMap's key iteration order.
		Map<Integer,ConditionSet> displayIndex = new HashMap<Integer,ConditionSet>();
		for(ConditionSet c : cmd.getConditions()){
			if(c.getIndex()!=-1){
				displayIndex.put(c.getIndex(), c);
			}
		}
		
		for(int idx:displayIndex.keySet()){
			ConditionSet c = displayIndex.get(idx);
			syntax = syntax + (syntax.length()==0?"":" ") + syntaxMap.get(c.getName());
		}
			
		return syntax;
	}
	
	/**
	 * padStr is the command column width plus two. Each command line is "-" plus the name cut to
	 * padStr.length()-1, which keeps the syntax aligned despite the dash.
	 */
	private String getCommandUsage(String padStr){
		String cmdChoices = null;
		StringBuilder usage = new StringBuilder();
		for(Command cmd:config.getCommands()){
			cmdChoices = (cmdChoices==null?"":cmdChoices + " | ")+"-"+cmd.getName();
			Map<String,String> optionMap = new HashMap<String, String>();
			StringBuilder optionUsage = new StringBuilder();
			if(cmd.getSupportedOptions().size()>0){
				String option[] = new String[cmd.getSupportedOptions().size()];
				for(int i=0; i<cmd.getSupportedOptions().size(); i++){
					option[i] = cmd.getSupportedOptions().get(i).getName();
				}
				String optionPad = getPadString(option);
				
				for(CommandOption cmdOption:cmd.getSupportedOptions()){
					// optionMap maps "-name" to the option's label so that resolveConditions can
					// render the "<label>" placeholders.
					optionMap.put("-"+cmdOption.getName(), cmdOption.getLabel());
					optionUsage.append(padStr+"-"+(cmdOption.getName()+optionPad).substring(0, optionPad.length())+" "+cmdOption.getDesc()+(cmdOption.isOptional()?" [optional]":"")+"\n");
				}
				
			}
			
			usage.append("-"+(cmd.getName()+padStr).substring(0, padStr.length()-1));
			usage.append(getCommandSyntax(cmd, optionMap));
			usage.append("\n"+padStr+cmd.getDesc()+"\n");
			usage.append(optionUsage+"\n");
		}
		
		Object[] usageArg = { EMCTL_CMD + " " + getCLIName(), cmdChoices, usage.toString()};
		// The format arguments are the command prefix and CLI name, the choices such as "-a | -b",
		// and the per-command body.
		return "\n" + String.format(config.getDisplay() + "\n" + getCommandFormatString(), usageArg);
	}
	
	public String getUsage(){
		String cmdMap[] = getCmdMap();
		String padStr = getPadString(cmdMap);
		return getCommandUsage(padStr+"  ");
	}
	
	public HashMap<String, String> getCommandData() {
		HashMap<String, String> map = new HashMap<String, String>();
		// With only the verb, or nothing, an empty map is returned, which check() treats as
		// invalid.
		if(argList.length<=1){
			return map;
		}
		String[] args = Arrays.copyOfRange(this.argList, 1, this.argList.length);

		for (String arg : args) {
			String[] option = arg.split("\\=");
			String value = (option.length == 1) ? null : option[1];
			map.put(option[0], value);
		}//end for
		
		return map;
	}
	
	/**
	 * Computes a Boolean per set into resultMap, deferring sets whose referenced result is
	 * missing, as resolveConditions does. A plain item is true if the option was supplied and null
	 * otherwise. AND combines the non-null values with &&. For other operators, result == !r acts
	 * as exclusive-or. Two supplied items give true == !true, which is false, and exactly one
	 * gives true. A set with nothing supplied stays null.
	 */
	private void validateConditions(Map<String, Boolean> optionMap, Map<String,String> dataMap, List<ConditionSet> conditions, Map<String, Boolean> resultMap){
		List<ConditionSet> condList = new ArrayList<ConditionSet>();
		for(ConditionSet c : conditions){
			boolean skip = false;
			Boolean result = null;
			Map<String, Boolean> setResult = new HashMap<String, Boolean>();
			for(SetItem item : c.getItems()){
				Boolean s = null;
				String setRef = item.getRef();
				String key = null;
				if(setRef != null){
					key = setRef;
					if(!resultMap.containsKey(setRef)){
						condList.add(c);
						skip = true;
						break;
					}
					
					s = resultMap.get(setRef);
				}
				else{
					key = "-" + item.getValue();
					if(dataMap.containsKey(key)){
						s = true;
					}
				}
				
				setResult.put(key, s);
			}
			
			if(!skip){
				result = null;
				for(Boolean r: setResult.values()){
					if(c.getOperator()==ConditionSet.Operator.AND){
						if(r != null){
							result = (result==null)?r:result && r;
						}
					}
					else{
						if(r != null){
							result = (result==null)?r:result == !r;
						}
					}
				}
				resultMap.put(c.getName(), result);
			}
		}
		if(condList.size()!=0){
			validateConditions(optionMap, dataMap, condList, resultMap);
		}
	}

	/**
	 * Decides whether a set's options demand input, walking sets with list as a stack. On a ref
	 * item, the current set is pushed back beneath the referenced set. The method returns true
	 * when an item's option is flagged not optional. For group-option sets it also returns true
	 * when some but not all items were supplied; for example, 1 of 3 is true.
	 */
	private boolean isOptionRequired(Map<String, Boolean> optionMap, Map<String,String> dataMap, String setName, List<ConditionSet> conditionSets){
		//key is conditionset Name
		Map<String,ConditionSet> map = new HashMap<String,ConditionSet>();
		for(ConditionSet set:conditionSets){
			map.put(set.getName(), set);
		}

		//get condition set to check and push to the list for checking
		boolean done = false;
		ConditionSet set = map.get(setName);
		List<ConditionSet> list = new ArrayList<ConditionSet>();
		List<String> visited = new ArrayList<String>();
		list.add(set);
		
		while(!done){
			if(list.size()>0){
				set = list.remove(list.size()-1);
				int groupCount = 0;
				boolean groupOption = set.isGroupOption();
				for(SetItem item:set.getItems()){
					if((item.getRef()!=null)&&(item.getRef().trim().length()>0)){
						if(visited.contains(item.getRef().trim())){
							continue;
						}
						visited.add(item.getRef().trim());
						ConditionSet cs = map.get(item.getRef().trim());						
						list.add(set);
						list.add(cs);
						break;
					}
					
					String option = item.getValue();
					if(groupOption){
						if(dataMap.containsKey("-"+option)){
							groupCount++;
						}
					}

					if((optionMap.get("-"+option)==false)&&(!dataMap.containsKey("-"+option))){
						return true;
					}
				}
				
				if(groupOption){
					if((groupCount>0)&&(groupCount<set.getItems().size())){
						return true;
					}
				}
				
			}
			else{
				done=true;
			}
		}
		
		return false;
	}
	
	
	public boolean check() {
		Map<String, String> dataMap = getCommandData();
		
		// Arguments with no options fail here, before any command is matched.
		if(dataMap.size()==0){
			return false;
		}

		// The verb is argList[0] minus its first character, the leading dash shown in the usage.
		String cmdVerb = argList[0].substring(1);
		for(String data : dataMap.values()){
			if((data == null)||(data.length()==0)){
				return false;
			}
		}
		
		boolean matched = false;
		for(Command cmd:config.getCommands()){
			if (cmdVerb.equals(cmd.getName())) {
				matched = true;
				Map<String,Boolean> optionMap = new HashMap<String,Boolean>();
				for(CommandOption cmdOption:cmd.getSupportedOptions()){
					optionMap.put("-"+cmdOption.getName(), cmdOption.isOptional());
				}			
				
				// Any supplied option that the matched command does not support fails the check.
				for(String data:dataMap.keySet()){
						if(!optionMap.containsKey(data)){
							return false;
						}
				}
				
				Map<String, Boolean> resultMap = new HashMap<String, Boolean>();
				validateConditions(optionMap, dataMap, cmd.getConditions(), resultMap);
				
				for(ConditionSet c: cmd.getConditions()){
					if(c.getIndex()!=-1){
						Boolean result = resultMap.get(c.getName());
						// A decided non-group set fails only when its result is false. Group sets
						// and sets with no result go through isOptionRequired instead.
						if((result!=null)&&(!c.isGroupOption())){
							if(!result){
								return false;
							}
						}
						else{
							if(isOptionRequired(optionMap, dataMap, c.getName(), cmd.getConditions())){
								return false;
							}
						}
					}
				}			
			}
		}
		
		return matched;
	}
	public abstract String getCLIName();
	public abstract String getCommandFormatString();
	public abstract String getInvalidCommandMsgID();
}//end class
