package components.base.mapper;

import components.base.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Adapter for XML (de)serialization of a Date as a day, "yyyy-MM-dd"; the time of day is not
 * kept. Null becomes an empty string and back.
 */
public class DateAdapter extends XmlAdapter<String, Date> {

	protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	public String marshal(Date date) throws Exception {
		if (date == null) {
			return "";
		}

		return dateFormat.format(date);
	}

	@Override
	public Date unmarshal(String str) throws Exception {
		if (StringUtils.isNullOrEmpty(str)) {
			return null;
		}

		return dateFormat.parse(str);
	}

}
