/*
 * A form: either one parsed from a page (its fields and selects, and the charsets of the page and
 * of the parsed text), or the hint form of a step, which names the fields whose values the
 * fetchlet records for the later steps that post them back.
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.urltiming;

import java.util.ArrayList;

import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;

public class HTMLForm
{
	private static final Logger g_logger = LoggerFactory.getLogger(HTMLForm.class);
	
	private String formName;
	private String documentCharSet;
	private String parsedCharSet;
	private ArrayList<FormField> fields = new ArrayList<FormField>();
	private ArrayList<FormSelect> selects = new ArrayList<FormSelect>();
	
	public HTMLForm(String formName, String documentCharSet, String parsedCharSet) {
		this.formName = formName;
		this.documentCharSet = documentCharSet;
		this.parsedCharSet = parsedCharSet;
	}
	
	public String getFormName() {
		return formName;
	}
	
	public String getDocumentCharSet() {
		return documentCharSet;
	}
	
	public String getParsedCharSet() {
		return parsedCharSet;
	}
	
	public ArrayList<FormField> getFields() {
		return fields;
	}
	
	public ArrayList<FormSelect> getSelects() {
		return selects;
	}
	
	/**
	 * The value of the index-th field (from 0) of that name; null when there is none.
	 */
	public String getFieldValue(String name, int index) {
		int seen = 0;
		for (FormField field : fields) {
			if (name != null && name.equals(field.getName()) && seen++ == index) {
				return field.getValue();
			}
		}
		return null;
	}
	
	/**
	 * SUCCESS when the other form has the same name (two unnamed forms match), FAIL otherwise or
	 * when there is no other form.
	 */
	public int compareFormNames(HTMLForm other) {
		if (other == null) {
			return URLTimingFetchlet.FAIL;
		}
		if (formName == null ? other.getFormName() == null : formName.equals(other.getFormName())) {
			return URLTimingFetchlet.SUCCESS;
		}
		return URLTimingFetchlet.FAIL;
	}
	
	public void print() {
		if (g_logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder("form ").append(formName).append(':');
			for (FormField field : fields) {
				sb.append(' ').append(field.getName());
			}
			for (FormSelect select : selects) {
				sb.append(" select:").append(select.getName());
			}
			g_logger.debug(sb.toString());
		}
	}
}
