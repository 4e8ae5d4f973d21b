/*
 * Runs every file in one directory as an XML test case against the prediction client and prints
 * PASS or FAIL for each. main parses each file and checks that the common section holds the
 * required settings. It then builds a PredictClient and a PredictRequest from those settings,
 * using checkData to turn literal "null" text into null and setDataMap to build the data section.
 * A case passes when the returned risk level is one of the three client constants, or when a
 * thrown PredictException carries exactly the message given in result/Message.
 */
package com.obsadex;

import com.obsadex.sentry.PredictClient;
import com.obsadex.sentry.PredictException;
import com.obsadex.sentry.PredictRequest;
import com.obsadex.sentry.PredictResult;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class AccessLay {
	/**
	 * 将传入data的element转化为Map。对类型进行识别
	 * 
	 * @param node
	 *            该类型为Element。是XML.node对象
	 * @return data解析后的map
	 */
	public static Map setDataMap(Element node) {

		Map map = new HashMap();
		List<Element> listElement = node.elements();
		String regInt = "^[0-9]*[1-9][0-9]*$";
		String regDouble = "^\\d+(\\.\\d+)?$";
		Pattern p1 = Pattern.compile(regInt);
		Pattern p2 = Pattern.compile(regDouble);
		for (Element e : listElement) {
			if (e.getName().equals("text")) {
				Matcher m1 = p1.matcher(e.getText());
				Matcher m2 = p2.matcher(e.getText());
				if (e.getText().equals("true") || e.getText().equals("false")) {
					map.put(e.getName(), Boolean.parseBoolean(e.getText()));
				} else if (e.getText().equals("null")) {
					map.put(e.getName(), null);
				} else if (m1.matches()) {
					// A digit string too long for a long makes parseLong throw; in main that ends
					// the case as FAIL.
					map.put(e.getName(), Long.parseLong(e.getText()));
					System.out.println();
				} else if (m2.matches()) {
					map.put(e.getName(), Double.parseDouble(e.getText()));
				} else {
					map.put(e.getName(), e.getText());
				}
			} else {
				map.put(e.getName(), e.getText());
			}

		}

		return map;
	}

	/**
	 * 对从文件中读取的数据进行处理。字符串"null"转化为null。
	 * 
	 * @param key
	 *            传入的字符串
	 * @return 处理后的字符串
	 * 
	 */
	public static String checkData(String key) {

		if (key.equals("null")) {
			return null;
		} else {
			return key;
		}

	}

	/**
	 * 主方法。
	 * 
	 * @param args
	 *            String[] 类型。 该类型为传入的文件路径 文件中保存有服务相关的信息
	 */
	public static void main(String[] args) {
		// Exactly one argument, a directory path, is accepted; otherwise the process exits with
		// status 0.
		if (args.length != 1) {
			System.out.println("args is wrong");
			System.exit(0);
		}
		String filepath = args[0];
		// 遍历目录下的所有文件
		File path = new File(filepath);
		// listFiles returns null when the path is not a directory or cannot be read, which this
		// check turns into the same usage exit.
		File[] cases = path.listFiles();
		if (null == cases) {
			System.out.println("args is wrong");
			System.exit(0);
		}
		for (int i = 0; i < cases.length; i++) {
			try {
				// Cases are numbered from 1 in whatever order listFiles returned them.
				int caseCount = i + 1;
				SAXReader reader = new SAXReader();
				Document document = reader.read(cases[i]);
				Element node = document.getRootElement();

				// Each required common setting is checked before anything is built, so a case
				// missing one fails at the outer catch without a request being sent.
				if (null == node) {
					throw new IOException("Config file is not xml formate");
				}
				// 依次找到node下面的节点
				Element commonsNode = node.element("common");
				Element datasNode = node.element("data");
				Element resultNode = node.element("result");
				// 逐个判断节点是否存在
				if (null == commonsNode) {
					throw new IOException("Config file hasn't commmon node");
				}
				// 如果common节点下面的节点不存在，则抛出IOException
				if (null == commonsNode.element("AppKey")) {
					throw new IOException("Config file hasn't appkey");
				}

				if (null == commonsNode.element("ServiceId")) {
					throw new IOException("Config file hasn't ServiceId");
				}

				if (null == commonsNode.element("tokenId")) {
					throw new IOException("Config file hasn't tokenId");
				}

				if (null == commonsNode.element("Url")) {
					throw new IOException("Config file hasn't url");
				}

				if (null == commonsNode.element("conntimeout")) {
					throw new IOException("Config file hasn't conntimeout");
				}

				if (null == commonsNode.element("readtimeout")) {
					throw new IOException("config file hasn't readtimeout");
				}

				if (null == commonsNode.element("retry")) {
					throw new IOException("Config file hasn't retry");
				}

				try {
					// 将每个节点下的value保存到内部变量中
					String url = checkData(commonsNode.element("Url").getText());
					String appKey = checkData(commonsNode.element("AppKey").getText());
					// AccessKey and SecretKey are not in the presence checks above; if either
					// element is absent, getText is called on null and the outer catch prints
					// FAIL.
					String accessKey = checkData(commonsNode.element("AccessKey").getText());
					String secretKey = checkData(commonsNode.element("SecretKey").getText());
					// Timeouts and retry must be plain integers. A NumberFormatException also
					// lands in the outer catch, and the case prints FAIL.
					int conntime = Integer.parseInt(commonsNode.element("conntimeout").getText());
					int readtime = Integer.parseInt(commonsNode.element("readtimeout").getText());

					int retry = Integer.parseInt(commonsNode.element("retry").getText());
					// 创建PredictClient
					PredictClient client = new PredictClient();
					client.setUrl(url).setAppKey(appKey).setAccessKey(accessKey).setSecretKey(secretKey)
							.setConnectTimeout(conntime).setReadTimeout(readtime).setRetry(retry);

					PredictRequest request = new PredictRequest();
					// 将从common中重新取得的的内容赋值给暂存变量
					String ServiceId = checkData(commonsNode.element("ServiceId").getText());
					String TokenId = checkData(commonsNode.element("tokenId").getText());

					request.setServiceId(ServiceId);
					request.setTokenId(TokenId);

					// A missing data element passes null here, which throws inside setDataMap and
					// ends the case as FAIL.
					Map data = setDataMap(datasNode);

					request.setData(data);
					PredictResult result = client.predict(request);

					// 判断风险等级是否有效，并输出是否运行成功。
					String RiskLevel = result.getRiskLevel();
					// A null risk level throws on equals and is counted as FAIL by the outer
					// catch.
					if (RiskLevel.equals(PredictClient.REJECT) || RiskLevel.equals(PredictClient.REVIEW) || RiskLevel.equals(PredictClient.PASS)) {
						System.out.println(caseCount + ":  " + cases[i] + ":   " + "PASS" + "  " + result.getDetail());
					} else {
						System.out.println(caseCount + ":  " + cases[i] + ":   " + "FAIL===============");
					}

				} catch (PredictException ex) {
					// 此处异常信息与预期的比较
					String message = resultNode.element("Message").getText();
					if (ex.getMessage().equals(message)) {
						System.out.println(caseCount + ":  " + cases[i] + ":   " + "PASS" + "  " + ex.getMessage());
					} else {
						System.out.println(caseCount + ":  " + cases[i] + ":   " + "FAIL===============");
					}
				}

			}

			catch (Exception e) {
				// 无法处理的用例记为FAIL
				System.out.println((i + 1) + ":  " + cases[i] + ":   " + "FAIL===============");
			}
		}

	}

}
