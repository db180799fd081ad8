/*
 * Builds exceptions whose messages come from messages.properties on the classpath. The file is
 * loaded once, when the shared instance is first created.
 */
package com.calvodex.servicedesk.framework.util;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

public class MessageUtil {
	private static MessageUtil messageUtil = null;
	private final Properties messages = new Properties();

	public static synchronized MessageUtil getInstance() throws Exception {
		if (messageUtil == null) {
			messageUtil = new MessageUtil();
			try (InputStream in = MessageUtil.class.getResourceAsStream("/messages.properties")) {
				messageUtil.messages.load(in);
			}
		}
		return messageUtil;
	}

	/** An exception whose message is the key's text with the parameters filled in. */
	public Exception constructSDException(String key, List params) {
		// An unknown key serves as its own pattern. The parameters are turned into strings first,
		// so MessageFormat prints a Long 1000 as 1000 rather than formatting it as a number.
		return new Exception(MessageFormat.format(messages.getProperty(key, key), params.stream().map(String::valueOf).toArray()));
	}
}
