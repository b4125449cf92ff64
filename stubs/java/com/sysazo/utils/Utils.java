/*
 * Stand-in for com.sysazo.utils.Utils, the maker's separate utility library, which no registry
 * serves. Only the members D3F calls, written from its callers.
 */
package com.sysazo.utils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

	private static final String DATE_FORMAT = "yyyyMMddHHmmss";

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	/**
	 * Runs the command and returns its standard output, or null when it can't be run.
	 */
	public static String execute(String command) {
		try {
			java.lang.Process process = new ProcessBuilder(command.trim().split("\\s+")).start();
			try (InputStream in = process.getInputStream()) {
				String out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				process.waitFor();
				return out;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The path of <prefix>.properties in the folder named by the configPath system property, or
	 * null when there is no such file.
	 */
	public static String getPropsFilePath(String prefix) {
		String path = System.getProperty("configPath");
		if (isEmpty(path) || isEmpty(prefix)) {
			return null;
		}
		File file = new File(path, prefix + ".properties");
		return file.isFile() ? file.getPath() : null;
	}

	public static String dateToStr(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Reads yyyyMMddHHmmss text; null for null or unreadable text.
	 */
	public static Date strToDate(String str) {
		if (isEmpty(str)) {
			return null;
		}
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(str.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * A result code as two zero-padded digits, e.g. 0 gives "00".
	 */
	public static String resultToStr(int code) {
		return String.format("%02d", code);
	}
}
