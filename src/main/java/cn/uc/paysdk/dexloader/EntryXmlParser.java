/*
 * Parses an entry descriptor file into three results that the getters read back after parse: the
 * version and required space from the entry element, module name to jar and class, and command to
 * module name. A single pull-parser pass acts only on start tags, so element order and nesting do
 * not matter. A repeated module name or command overwrites the earlier one.
 */
package cn.uc.paysdk.dexloader;

import android.util.Xml;

import cn.uc.paysdk.face.Commands;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads entry.xml:
 * 
 * <pre>
 * &lt;entry version="7.0.2.7" space="2"&gt;
 *     &lt;module name="pay" jar="pay.jar" class="..." /&gt;
 *     &lt;command name="PAY" module="pay" /&gt;
 * &lt;/entry&gt;
 * </pre>
 */
public class EntryXmlParser {

	public static class ModuleEntry {
		public String entryJar;
		public String entryClass;
	}

	private String version;
	private int requiredSpaceMb;
	/**
	 * Linked, so iteration follows the order in which modules appear in the file.
	 */
	private LinkedHashMap<String, ModuleEntry> modules = new LinkedHashMap<String, ModuleEntry>();
	private HashMap<Commands, String> commandModules = new HashMap<Commands, String>();

	public void parse(String path) throws IOException, XmlPullParserException {
		InputStream in = new FileInputStream(path);
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				if ("entry".equals(parser.getName())) {
					version = parser.getAttributeValue(null, "version");
					// A missing space attribute makes parseInt throw NumberFormatException out of
					// parse.
					requiredSpaceMb = Integer.parseInt(parser.getAttributeValue(null, "space"));
				} else if ("module".equals(parser.getName())) {
					ModuleEntry entry = new ModuleEntry();
					entry.entryJar = parser.getAttributeValue(null, "jar");
					entry.entryClass = parser.getAttributeValue(null, "class");
					modules.put(parser.getAttributeValue(null, "name"), entry);
				} else if ("command".equals(parser.getName())) {
					// valueOf throws IllegalArgumentException for a name that is not a Commands
					// constant.
					commandModules.put(Commands.valueOf(parser.getAttributeValue(null, "name")),
							parser.getAttributeValue(null, "module"));
				}
			}
		} finally {
			// Closes the file even when parsing throws.
			in.close();
		}
	}

	public String getVersion() {
		return version;
	}

	public int getRequiredSpaceMb() {
		return requiredSpaceMb;
	}

	public LinkedHashMap<String, ModuleEntry> getModules() {
		return modules;
	}

	public HashMap<Commands, String> getCommandModules() {
		return commandModules;
	}
}
