package components.base.mapper;

import java.text.SimpleDateFormat;

/**
 * Like DateAdapter, with date and time: "yyyy-MM-dd HH:mm:ss", the form "date --set" takes.
 */
public class DateTimeAdapter extends DateAdapter {

	public DateTimeAdapter() {
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

}
