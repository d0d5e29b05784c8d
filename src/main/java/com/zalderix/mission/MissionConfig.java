/*
 * Loads mission.properties from the class path and hands out one group of its settings as a map,
 * with the group prefix cut off each key.
 */
package com.zalderix.mission;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * 任务配置：读取class path上的mission.properties, 键的形式为 "组名.参数名"
 */
public class MissionConfig {

	public static final String resource = "/mission.properties";

	private Properties props = new Properties();

	public MissionConfig() throws IOException {
		try (InputStream in = MissionConfig.class.getResourceAsStream(resource)) {
			props.load(in);
		}
	}

	/**
	 * 取得一组参数
	 * @param group 组名, 如 "EngineClient"
	 * @return Map 参数名到字符串值
	 */
	public Map getConfigParams(String group) {
		Map m = new HashMap();
		String prefix = group + ".";
		for (Iterator i = props.stringPropertyNames().iterator(); i.hasNext();) {
			String key = (String) i.next();
			// The dot in the prefix keeps group "Engine" from matching "EngineClient.port"; for
			// group "EngineClient" that key becomes "port".
			if (key.startsWith(prefix)) {
				m.put(key.substring(prefix.length()), props.getProperty(key));
			}
		}
		return m;
	}
}
