package com.alnolix.util;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the PIN pad prompts file (securprompt.xml) into one LangWrapper per language. The file
 * has three levels under its root: languages (lang1 en,US, lang2 es,US, lang3 fr,CA), items
 * (pin) and one element per prompt, named after its PPAD_MSG_* property, with the attributes id
 * and message. Languages and items are keyed by their lowercased tag, prompts by their tag.
 */
public class PromptsDOMParser {

	private static Logger s_Logger = Logger.getLogger(PromptsDOMParser.class);

	public void parseXml(InputSource source, Map<String, LangWrapper> promptsMap)
			throws SAXException, IOException {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source)
					.getDocumentElement();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		for (Node lang = root.getFirstChild(); lang != null; lang = lang.getNextSibling()) {
			if (lang instanceof Element) {
				LangWrapper langWrapper = new LangWrapper();
				for (Node item = lang.getFirstChild(); item != null; item = item.getNextSibling()) {
					if (item instanceof Element) {
						LangItemWrapper itemWrapper = new LangItemWrapper();
						for (Node module = item.getFirstChild(); module != null; module = module.getNextSibling()) {
							if (module instanceof Element) {
								itemWrapper.getLangItemModuleWrapperMap().put(((Element) module).getTagName(),
										new LangItemModuleWrapper((Element) module));
							}
						}
						langWrapper.getLangItemWrapperMap().put(((Element) item).getTagName().toLowerCase(), itemWrapper);
					}
				}
				promptsMap.put(((Element) lang).getTagName().toLowerCase(), langWrapper);
				s_Logger.debug("Prompts read for " + ((Element) lang).getTagName());
			}
		}
	}

	/** The items (e.g. pin) of one language. */
	public static class LangWrapper {
		private Map<String, LangItemWrapper> m_LangItemWrapperMap = new LinkedHashMap<String, LangItemWrapper>();

		public Map<String, LangItemWrapper> getLangItemWrapperMap() {
			return m_LangItemWrapperMap;
		}
	}

	/** The prompts of one item, in file order. */
	public static class LangItemWrapper {
		private Map<String, LangItemModuleWrapper> m_LangItemModuleWrapperMap = new LinkedHashMap<String, LangItemModuleWrapper>();

		public Map<String, LangItemModuleWrapper> getLangItemModuleWrapperMap() {
			return m_LangItemModuleWrapperMap;
		}
	}

	/** One prompt; its attributes are read by name. */
	public static class LangItemModuleWrapper {
		private Element m_Element;

		public LangItemModuleWrapper(Element element) {
			m_Element = element;
		}

		public String getAttributeValue(String name) {
			return m_Element.getAttribute(name);
		}
	}
}
