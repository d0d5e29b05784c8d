/*
 * Turns XML text into typed SMS engine message objects, either one message at a time from a stream
 * or from a single string. read() buffers lines until it sees a closing sms line, then hands the
 * text to parseXML. parseXML builds a DOM through getDocumentFromString, flattens the root's child
 * elements into a name-to-text map and picks a message class from the command entry. Each instance
 * holds one BufferedReader, so successive read() calls consume the stream in order.
 */
package com.zalderix.sms.mission.core.monitor.util;

import com.zalderix.sms.mission.core.monitor.message.SmsEngineMessage;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineQReportMessage;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineQReportResp;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineRegisterMessage;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineRegisterResp;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineReportMessage;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineReportResp;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineShutdownClientMessage;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineUnregisterMessage;
import com.zalderix.sms.mission.core.monitor.message.SmsEngineUnregisterResp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.ofbiz.base.util.Debug;
import org.xml.sax.SAXException;

public class SmsEngineReader {
	public static final String module = SmsEngineReader.class.getName();

	/**
	 * Kept across read() calls, so input buffered during one call is consumed by the next; the
	 * wrapping reader uses the platform default charset.
	 */
	protected BufferedReader in;

	/**
	 * Builds a register message and parses its own XML, as a quick round-trip check of toXML
	 * against parseXML.
	 */
	public static void main(String[] args) throws Exception {
		SmsEngineRegisterMessage msg = new SmsEngineRegisterMessage();
		msg.setIp("127.0.0.1");
		msg.setPort(1000);
		msg.setName("4");
		msg.setChannelId("4,7,8");
		SmsEngineReader.parseXML(msg.toXML());
	}

	public SmsEngineReader(InputStream is) {
		this.in = new BufferedReader(new InputStreamReader(is));
	}

	/**
	 * Returns the next parsed message. It returns null in three cases: the stream ends with
	 * nothing buffered, the final block fails to parse, or parseXML yields null. A block that
	 * fails to parse mid-stream is printed and dropped, and reading continues with the next block.
	 */
	public SmsEngineMessage read() throws IOException {
		SmsEngineMessage msg = null;

		String xml = "";
		for (String str = null;;) {
			if (((str = in.readLine()) != null)) {
				// Lines are joined with no separator, so text that spans lines loses its line
				// breaks.
				xml += str;
				// 不严格判断是否为规范XML，只判断标尾就可以了
				if (!"</sms>".equals(str)) {
					continue;
				}
			}
			// Reached on a closing line or at end of stream; at end of stream a partial block
			// still gets one parse attempt, while an empty buffer means there is nothing to parse.
			if ("".equals(xml)) {
				break;
			}
			try {
				msg = parseXML(xml);
				break;
			} catch (Exception e) {
				e.printStackTrace();
				// At end of stream there is no further input to retry with, so the failed block
				// ends the read with null.
				if (str == null) {
					break;
				}
				// Discards the bad block so the next one starts from an empty buffer.
				xml = "";
			}
		}

		return msg;
	}

	/**
	 * For example, <sms><command>unregister</command><name>a</name></sms> yields an unregister
	 * message named a. It throws when the root is not sms or when command is missing or empty. An
	 * unknown command, or text that dom4j cannot parse, returns null.
	 */
	public static SmsEngineMessage parseXML(String xml) throws Exception {
		if (Debug.infoOn())
			Debug.logInfo(" parseXML xml : \n" + xml, module);
		SmsEngineMessage msg = null;
		Document doc = getDocumentFromString(xml.trim());
		if (doc != null) {
			Element root = doc.getRootElement();
			if ((root != null) && ("sms".equals(root.getName()))) {
				Iterator it = root.elementIterator();
				// Only direct children of the root are read, each as its trimmed text; a repeated
				// element name keeps the last value.
				Map m = new HashMap();
				if (it != null) {
					while (it.hasNext()) {
						Element e = (Element) it.next();
						String name = e.getName();
						String value = e.getTextTrim();

						m.put(name, value);
					}
				}

				if (Debug.infoOn())
					Debug.logInfo(" request : " + m, module);
				// The command checks are separate ifs, but each compares against a different
				// literal, so at most one of them matches.
				String command = (String) m.get("command");

				if ((command != null) && (command.length() > 0)) {
					if ("register".equals(command)) {
						SmsEngineRegisterMessage msg2 = new SmsEngineRegisterMessage();

						msg2.setName((String) m.get("name"));
						msg2.setIp((String) m.get("ip"));
						// A missing or non-numeric port throws NumberFormatException, which read()
						// catches and prints.
						msg2.setPort(Integer.parseInt((String) m.get("port")));
						msg2.setChannelId((String) m.get("channelId"));

						msg = msg2;
					}
					if ("register_resp".equals(command)) {
						SmsEngineRegisterResp msg2 = new SmsEngineRegisterResp();

						msg2.setResult((String) m.get("result"));
						msg2.setAutoReport((String) m.get("autoReport"));

						msg = msg2;
					}
					if ("report_resp".equals(command)) {
						SmsEngineReportResp msg2 = new SmsEngineReportResp();

						msg2.setStatus((String) m.get("status"));
						msg2.setAutoReport((String) m.get("autoReport"));

						msg = msg2;
					}
					if ("report".equals(command)) {
						SmsEngineReportMessage msg2 = new SmsEngineReportMessage();

						msg2.setStatus((String) m.get("status"));
						msg2.setEngineName((String) m.get("engineName"));
						msg2.setName((String) m.get("name"));
						msg2.setIp((String) m.get("ip"));
						msg2.setChannelId((String) m.get("channelId"));
						msg2.setPort(Integer.parseInt((String) m.get("port")));

						// The counters and sendRatio are optional: an absent or empty element
						// leaves the value at 0.
						String mt = (String) m.get("mtQuantity");
						int mtq = 0;
						if ((mt != null) && (mt.length() > 0)) {
							mtq = Integer.parseInt(mt);
						}
						
						String mo = (String) m.get("moQuantity");
						int moq = 0;
						if ((mo != null) && (mo.length() > 0)) {
							moq = Integer.parseInt(mo);
						}
						
						String mtf = (String) m.get("mtFailedQuantity");
						int mtfq = 0;
						if ((mtf != null) && (mtf.length() > 0)) {
							mtfq = Integer.parseInt(mtf);
						}
						
						String mts = (String) m.get("mtSuccessQuantity");
						int mtsq = 0;
						if ((mts != null) && (mts.length() > 0)) {
							mtsq = Integer.parseInt(mts);
						}
						
						String sr = (String) m.get("sendRatio");
						double srq = 0;
						if ((sr != null) && (sr.length() > 0)) {
							srq = Double.parseDouble(sr);
						}
						
						msg2.setMoQuantity(moq);
						msg2.setMtQuantity(mtq);
						msg2.setMtFailedQuantity(mtfq);
						msg2.setMtSuccessQuantity(mtsq);
						msg2.setSendRatio(srq);
						msg = msg2;
					}
					// Carries no fields; the command alone identifies it.
					if ("report_req".equals(command)) {
						SmsEngineQReportMessage msg2 = new SmsEngineQReportMessage();
						
						msg = msg2;
					}
					if ("report_req_resp".equals(command)) {
						// Applies the same optional-counter rule as report, but without engine
						// name, name, ip or port.
						SmsEngineQReportResp msg2 = new SmsEngineQReportResp();

						msg2.setStatus((String) m.get("status"));
						msg2.setChannelId((String) m.get("channelId"));

						String mt = (String) m.get("mtQuantity");
						int mtq = 0;
						if ((mt != null) && (mt.length() > 0)) {
							mtq = Integer.parseInt(mt);
						}
						
						String mo = (String) m.get("moQuantity");
						int moq = 0;
						if ((mo != null) && (mo.length() > 0)) {
							moq = Integer.parseInt(mo);
						}
						
						String mtf = (String) m.get("mtFailedQuantity");
						int mtfq = 0;
						if ((mtf != null) && (mtf.length() > 0)) {
							mtfq = Integer.parseInt(mtf);
						}
						
						String mts = (String) m.get("mtSuccessQuantity");
						int mtsq = 0;
						if ((mts != null) && (mts.length() > 0)) {
							mtsq = Integer.parseInt(mts);
						}
						
						String sr = (String) m.get("sendRatio");
						double srq = 0;
						if ((sr != null) && (sr.length() > 0)) {
							srq = Double.parseDouble(sr);
						}
						
						msg2.setMoQuantity(moq);
						msg2.setMtQuantity(mtq);
						msg2.setMtFailedQuantity(mtfq);
						msg2.setMtSuccessQuantity(mtsq);
						msg2.setSendRatio(srq);
						msg = msg2;
					}
					if ("unregister".equals(command)) {
						SmsEngineUnregisterMessage msg2 = new SmsEngineUnregisterMessage();

						msg2.setName((String) m.get("name"));

						msg = msg2;
					}
					if ("unregister_resp".equals(command)) {
						SmsEngineUnregisterResp msg2 = new SmsEngineUnregisterResp();

						msg2.setResult((String) m.get("result"));

						msg = msg2;
					}
					if ("shutdown_client".equals(command)) {
						SmsEngineShutdownClientMessage msg2 = new SmsEngineShutdownClientMessage();
						
						msg = msg2;
					}
				} else {
					throw new Exception("错误命令，没有command标记");
				}
			} else {
				throw new Exception("错误命令，没有sms标记");
			}
		}

		if (Debug.infoOn())
			Debug.logInfo(" message : " + msg, module);
		return msg;
	}

	/**
	 * Returns null for null text or when dom4j reports a parse error. The error is printed rather
	 * than thrown, so callers get null instead of an exception.
	 */
	public static Document getDocumentFromString(String text) {
		Document doc = null;
		if (text == null) {
			return null;
		}
		text.replaceAll("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
		try {
			SAXReader reader = new SAXReader();
			// refuse DOCTYPE declarations so no external entities are resolved
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = reader.read(new StringReader(text));
		} catch (DocumentException | SAXException e) {
			e.printStackTrace();
		}
		return doc;
	}
}
