package app.print;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dates shown to the user: the licence expiry and the year, month and day lists of the statistics
 * spinners.
 */
public class DateUtils {

    /**
     * The first year the statistics spinners offer.
     */
    private static final int FIRST_YEAR = 2020;

    /**
     * Formats the date daysLeft days after today with the given SimpleDateFormat pattern. With
     * daysLeft 30 on 1 March 2025 and "dd/MM/yyyy" this gives "31/03/2025".
     */
    public static String formatExpiry(int daysLeft, String pattern) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, daysLeft);
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(calendar.getTime());
    }

    /**
     * The years from FIRST_YEAR up to the current year, oldest first, so the current year is the
     * last entry.
     */
    public static ArrayList<Integer> getYears() {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        ArrayList<Integer> years = new ArrayList<>();
        for (int year = Math.min(FIRST_YEAR, currentYear); year <= currentYear; year++) {
            years.add(year);
        }
        return years;
    }

    /**
     * The months 1 to 12, January first. The list index is the zero-based Calendar.MONTH, and the
     * value is the month number from 1 (January) to 12 (December) that the spinners hand to
     * getDays and to the statistics loaders as month.
     */
    public static ArrayList<Integer> getMonths() {
        ArrayList<Integer> months = new ArrayList<>();
        for (int month = 1; month <= 12; month++) {
            months.add(month);
        }
        return months;
    }

    /**
     * The days 1 to the last day of the given month, month numbered 1 (January) to 12 (December).
     * February 2024 gives 1 to 29.
     */
    public static ArrayList<Integer> getDays(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        ArrayList<Integer> days = new ArrayList<>();
        for (int day = 1; day <= lastDay; day++) {
            days.add(day);
        }
        return days;
    }
}
