/*
 * Loads one Properties set from a file path or, failing that, from a classpath resource, and
 * offers typed getters over it. The constructor only stores the two names unless initImmediately
 * is set. Until init succeeds, properties is null and every typed getter returns null. Each getter
 * returns null for a missing key and logs, rather than throws, when a value cannot be parsed; get
 * supplies a default for such a null. The shared LOG is also used by ChallengeConfig and
 * GameSequenceConfig.
 */
package com.dorvolio.live.util.config;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Universal Class <code>Config</code> is used to store application configuration
 */
public class Config {

	public static final Logger LOG = Logger.getLogger(Config.class);

	public Config(String externalResourceName, String internalResourceName, boolean initImmediately) {
		this.externalResourceName = externalResourceName;
		this.internalResourceName = internalResourceName;
		if (initImmediately) init();
	}

	private String externalResourceName;
	private String internalResourceName;
	private Properties properties;

	// reads the external file first, falling back to the classpath resource; null if both fail
	public static Properties readProperties(String externalResourceName, String internalResourceName) {
		Properties rv = new Properties();

		try {
			// Try-with-resources closes the stream before logging. Any failure here, including a
			// missing file, moves on to the classpath resource.
			try (InputStream in = new FileInputStream(externalResourceName)) {
				rv.load(in);
			}
			LOG.info("Using configuration from: " + externalResourceName);
		} catch (Exception x) {
			try {
				if (LOG.isEnabledFor(Level.WARN))
					LOG.warn(
							"Unable to read configuration from the external resource '" + externalResourceName + "': "
									+ x.getMessage());
				// A missing classpath resource gives a null stream, which load rejects with an
				// exception, so that case also ends with a null result.
				try (InputStream in = Config.class.getClassLoader().getResourceAsStream(internalResourceName)) {
					rv.load(in);
				}
				LOG.info("Using configuration from: " + internalResourceName);
			} catch (Exception xx) {
				rv = null;
				if (LOG.isEnabledFor(Level.ERROR))
					LOG.error(
							"Unable to read configuration from the internal resource '" + internalResourceName + "': "
									+ xx.getMessage());
			}
		}

		return rv;
	}

	/**
	 * Example: get(config.getInteger(key), 5) returns 5 when the key is absent or its value is not
	 * an integer.
	 */
	public static <T> T get(T value, T defaultValue) {
		return value != null ? value : defaultValue;
	}
	
	
	/**
	 * Can be called again to reload. A failed reload sets properties to null, which makes
	 * isInitialized false.
	 */
	public boolean init() {
		properties = readProperties(externalResourceName, internalResourceName);
		return properties != null;
	}

	public boolean isInitialized() {
		return properties != null;
	}

	public String getString(String propertyName) {
		return properties != null ? properties.getProperty(propertyName) : null;
	}

	/**
	 * A value of the wrong length is logged but still used: "ab" gives 'a'. An empty value gives
	 * null.
	 */
	public Character getCharacter(String propertyName) {
		String value = properties != null ? properties.getProperty(propertyName) : null;

		if (value != null && value.length() != 1)
			if (LOG.isEnabledFor(Level.ERROR))
				LOG.error("Property value is not a character: propertyName=" + propertyName + ", value=" + value);

		return value != null && value.length() > 0 ? value.charAt(0) : null;
	}

	public Integer getInteger(String propertyName) {
		Integer rv = null;

		try {
			// A missing key passes null to parseInt, which throws NumberFormatException, so absent
			// keys also reach the catch and return null.
			rv = properties != null ? Integer.parseInt(properties.getProperty(propertyName)) : null;
		} catch (NumberFormatException x) {
			if (LOG.isEnabledFor(Level.ERROR))
				LOG.error("Property value is not an integer: propertyName=" + propertyName + ", value="
						+ properties.getProperty(propertyName));
		}

		return rv;
	}

	public Long getLong(String propertyName) {
		Long rv = null;

		try {
			// Same handling as getInteger, including absent keys reaching the catch.
			rv = properties != null ? Long.parseLong(properties.getProperty(propertyName)) : null;
		} catch (NumberFormatException x) {
			if (LOG.isEnabledFor(Level.ERROR))
				LOG.error("Property value is not a long: propertyName=" + propertyName + ", value="
						+ properties.getProperty(propertyName));
		}

		return rv;
	}

	public Short getShort(String propertyName) {
		Short rv = null;

		try {
			// Values outside -32768..32767 also fail to parse and return null.
			rv = properties != null ? Short.parseShort(properties.getProperty(propertyName)) : null;
		} catch (NumberFormatException x) {
			if (LOG.isEnabledFor(Level.ERROR))
				LOG.error("Property value is not a short: propertyName=" + propertyName + ", value="
						+ properties.getProperty(propertyName));
		}

		return rv;
	}

	public Byte getByte(String propertyName) {
		Byte rv = null;

		try {
			// Values outside -128..127 also fail to parse and return null.
			rv = properties != null ? Byte.parseByte(properties.getProperty(propertyName)) : null;
		} catch (NumberFormatException x) {
			if (LOG.isEnabledFor(Level.ERROR))
				LOG.error("Property value is not a byte: propertyName=" + propertyName + ", value="
						+ properties.getProperty(propertyName));
		}

		return rv;
	}

	public Boolean getBoolean(String propertyName) {
		Boolean rv = null;
		try {
			// parseBoolean never throws: "true" in any letter case gives true, and any other
			// present value, such as "yes", gives false. The null check is what makes an absent
			// key return null.
			rv = properties != null && properties.getProperty(propertyName) != null ? Boolean
					.parseBoolean(properties.getProperty(propertyName)) : null;
		} catch (NumberFormatException x) {
			if (LOG.isEnabledFor(Level.ERROR))
				LOG.error("Property value is not a boolean: propertyName=" + propertyName + ", value="
						+ properties.getProperty(propertyName));
		}

		return rv;
	}

	public Float getFloat(String propertyName) {
		Float rv = null;
		try {
			// parseFloat throws NullPointerException rather than NumberFormatException for null,
			// so both are caught to turn an absent key into null.
			rv = properties != null ? Float.parseFloat(properties.getProperty(propertyName)) : null;
		} catch (NumberFormatException | NullPointerException x) {
			if (LOG.isEnabledFor(Level.ERROR))
				LOG.error("Property value is not a float: propertyName=" + propertyName + ", value="
						+ properties.getProperty(propertyName));
		}

		return rv;
	}

	public Double getDouble(String propertyName) {
		Double rv = null;
		try {
			// As with getFloat, both exception types are caught so an absent key yields null.
			rv = properties != null ? Double.parseDouble(properties.getProperty(propertyName)) : null;
		} catch (NumberFormatException | NullPointerException x) {
			if (LOG.isEnabledFor(Level.ERROR))
				LOG.error("Property value is not a double: propertyName=" + propertyName + ", value="
						+ properties.getProperty(propertyName));
		}

		return rv;
	}

	/**
	 * Collects prefix+index+suffix entries from startIndex upward, in index order, and stops at
	 * the first missing key. For prefix "a.", suffix ".b" and start 0, it returns a.0.b and a.1.b
	 * when both exist and a.2.b is absent. It reads properties without a null check, so init must
	 * have succeeded first.
	 */
	public Map<String, String> getIndexedStringProperties(final String propertiesPrefix, final String propertiesSuffix, int startIndex) {
		Map<String, String> rv = new LinkedHashMap<String, String>();
		for (;;) {
			String propertyName = propertiesPrefix + startIndex + propertiesSuffix;
			if (!properties.containsKey(propertyName)) {
				return rv;
			}

			rv.put(propertyName, properties.getProperty(propertyName));

			startIndex++;
		}
	}

}
