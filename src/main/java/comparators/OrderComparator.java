package comparators;

import java.util.Comparator;

import models.Bill;

/**
 * Orders the bills of an order by creation date, oldest first, so they are numbered in the order
 * they were sent; a bill without a date comes first.
 */
public class OrderComparator implements Comparator<Bill> {
    @Override
    public int compare(Bill a, Bill b) {
        long first = a.getCreationDate() == null ? Long.MIN_VALUE : a.getCreationDate().getTime();
        long second = b.getCreationDate() == null ? Long.MIN_VALUE : b.getCreationDate().getTime();
        return Long.compare(first, second);
    }
}
