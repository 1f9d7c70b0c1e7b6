package comparators;

import java.util.Comparator;

import models.Table;

/**
 * Orders tables by number, ascending, so the last one has the highest number.
 */
public class TableComparator implements Comparator<Table> {
    @Override
    public int compare(Table a, Table b) {
        return Integer.compare(a.getNumber(), b.getNumber());
    }
}
