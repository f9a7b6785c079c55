/*
 * Pins DateUtils' difference methods to worked calendar cases built in the default time zone.
 * date() takes months from 1 to 12. Several cases are repeated with Timestamps to check that the
 * Date and Timestamp overloads agree.
 */
package components.base.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

public class DateUtilsTest {

	static Date date(int year, int month, int day, int hour, int minute) {
		// clear() drops the current time, so seconds and milliseconds are 0. The month is shifted
		// because Calendar months start at 0.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, hour, minute);
		return c.getTime();
	}

	static Timestamp ts(Date d) {
		return new Timestamp(d.getTime());
	}

	@Test
	public void differences() {
		Date jan = date(2025, 1, 31, 0, 0);
		Date mar = date(2025, 3, 1, 0, 0);
		// months count inclusively
		assertEquals(3, DateUtils.getMonthsDifference(jan, mar));
		assertEquals(1, DateUtils.getMonthsDifference(jan, jan));
		// A start after the end gives 0, not a negative count.
		assertEquals(0, DateUtils.getMonthsDifference(date(2025, 2, 1, 0, 0), jan));
		// Jan 2025 through Feb 2026 inclusive is 12 + 2 = 14.
		assertEquals(14, DateUtils.getMonthsDifference(ts(jan), ts(date(2026, 2, 1, 0, 0))));

		// days within a year ignore order and time of day
		assertEquals(29, DateUtils.getDaysDifference(mar, date(2025, 1, 31, 23, 0)));
		assertEquals(29, DateUtils.getDaysDifference(ts(jan), ts(mar)));
		// across years
		Date newYearsEve = date(2024, 12, 31, 22, 0);
		Date newYear = date(2025, 1, 1, 1, 0);
		// Only 3 hours apart but on different calendar days, so 1, and the reversed order also
		// gives 1.
		assertEquals(1, DateUtils.getDaysDifference(newYearsEve, newYear));
		assertEquals(1, DateUtils.getDaysDifference(ts(newYear), ts(newYearsEve)));
		// 2024 is a leap year: 366 days to 2025-01-01, 365 more to 2026-01-01, plus one day.
		assertEquals(366 + 365 + 1, DateUtils.getDaysDifference(date(2024, 1, 1, 0, 0), date(2026, 1, 2, 0, 0)));
		// the later date's own day of year counts, not the one of its step back into a leap year or out of it
		assertEquals(274, DateUtils.getDaysDifference(date(2023, 6, 1, 0, 0), date(2024, 3, 1, 0, 0)));
		// No Feb 29 lies between these dates, so one year is 365 days.
		assertEquals(365, DateUtils.getDaysDifference(ts(date(2025, 8, 15, 0, 0)), ts(date(2024, 8, 15, 0, 0))));

		assertEquals(3, DateUtils.getHoursDifference(newYearsEve, newYear));
		// Hours keep their sign, so with the later date first the result is -3.
		assertEquals(-3, DateUtils.getHoursDifference(ts(newYear), ts(newYearsEve)));
		// 22:00 to 01:00 the next day is 3 hours, or 180 minutes.
		assertEquals(180, DateUtils.getMinuteDifference(newYearsEve, newYear));
		assertEquals(90, DateUtils.getMinuteDifference(ts(date(2025, 1, 1, 0, 0)), ts(date(2025, 1, 1, 1, 30))));
		// The one-argument form measures up to now; the extra second leaves slack, so a slow run
		// still gives 2.
		assertEquals(2, DateUtils.getHoursDifference(new Date(System.currentTimeMillis() - 2 * 3600000L - 1000)));

		// Truncation keeps the date's own day: 22:00 on Dec 31 becomes Dec 31 at midnight.
		assertEquals(date(2024, 12, 31, 0, 0), DateUtils.getDateWithoutTime(newYearsEve));
	}
}
