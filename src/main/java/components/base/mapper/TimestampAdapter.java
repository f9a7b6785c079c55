/*
 * Converts Timestamp values to and from text for JAXB XML binding, through one SimpleDateFormat
 * shared by both directions; a null Timestamp becomes an empty string, and null or empty text
 * becomes null.
 */
package components.base.mapper;

import components.base.utils.StringUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Адаптер для корректной десериализации/сериализации XML
 * в тип Timestamp
 */
public class TimestampAdapter extends XmlAdapter<String, Timestamp> {
	/**
	 * Four S letters pad milliseconds to four digits, so 123 ms is written as "0123" and parsed
	 * back as 123.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS");
	
	/**
	 * Сериализация поля типа Timestamp
	 */
	@Override
	public String marshal(Timestamp timestamp) throws Exception {
		if (timestamp == null) {
			return "";
		}
		
		return dateFormat.format(timestamp);
	}

	/**
	 * Десериализация поля типа Timestamp
	 */
	@Override
	public Timestamp unmarshal(String str) throws Exception {
		// Mirrors marshal, so the empty string it writes for null reads back as null.
		if (StringUtils.isNullOrEmpty(str)) {
			return null;
		}
		
		return new Timestamp(dateFormat.parse(str).getTime());
	}

}
