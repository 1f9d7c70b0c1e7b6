/*
 * Rebuilds open orders from the server into model objects and computes the totals shown for them.
 * readOpenOrders selects the order rows, then attaches to each its takeaway or table, its guests
 * and its bills. readBills fills the bills with dish lines, their ingredients and beverage lines,
 * resolving catalog ids through maps loaded once per call. readBillSummaries and the billing tasks
 * call total, which prices lines through ItemFormatter and adds service, covers and discount.
 * readSettings reads the per-user settings row and fills defaults, and the timestamp and date
 * helpers convert between java.util.Date and SQL timestamps for readers and writers.
 */
package billing;

import android.content.Context;

import com.zallerex.ordersmanager.R;

import app.database.dao.CourseDao;
import app.database.dao.CourseTypeDao;
import app.database.dao.DrinkDao;
import app.database.dao.DrinkTypeDao;
import app.database.dao.IngredientDao;
import app.database.dao.TableDao;
import app.print.ItemFormatter;

import models.Beverage;
import models.BeverageOrderLine;
import models.Bill;
import models.BillSummary;
import models.Course;
import models.Dish;
import models.Guest;
import models.Ingredient;
import models.Order;
import models.TakeawayInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Reads the open orders of the server back with their guests, bills and lines, and the shared
 * settings. The lines get their Course, Beverage and Ingredient objects from the local catalog,
 * so names and prices show. A table order gets its Table, a takeaway order (table number -1) its
 * TakeawayInfo.
 */
public class OrderReader {

    /**
     * The shared settings as MainActivity holds them. A value the server does not hold gets its
     * default, so none is null once read.
     */
    public static class Settings {
        /**
         * The fields are public and boxed so a caller can hold a partial set; isLoaded reports
         * whether all ten are held.
         */
        public Boolean coverChargeEnabled;
        public Double coverCost;
        public Boolean serviceEnabled;
        public Integer servicePercent;
        public Integer fontSize;
        public String businessName;
        public String businessAddress;
        public String businessPhone;
        public Boolean showTableNames;
        public Boolean scaleIngredientCost;

        /**
         * Left empty for readSettings, which fills every field before returning it.
         */
        Settings() {
        }

        /**
         * The settings as a caller holds them, any of them null when not loaded yet.
         */
        public Settings(Boolean coverChargeEnabled, Double coverCost, Boolean serviceEnabled, Integer servicePercent, Integer fontSize, String businessName, String businessAddress, String businessPhone, Boolean showTableNames, Boolean scaleIngredientCost) {
            this.coverChargeEnabled = coverChargeEnabled;
            this.coverCost = coverCost;
            this.serviceEnabled = serviceEnabled;
            this.servicePercent = servicePercent;
            this.fontSize = fontSize;
            this.businessName = businessName;
            this.businessAddress = businessAddress;
            this.businessPhone = businessPhone;
            this.showTableNames = showTableNames;
            this.scaleIngredientCost = scaleIngredientCost;
        }
    }

    /**
     * True when every setting is held, so none needs reading.
     */
    public static boolean isLoaded(Settings settings) {
        // A single null field makes this false, for example a businessPhone not yet loaded, so one
        // missing value is enough to need readSettings.
        return settings.coverChargeEnabled != null && settings.coverCost != null && settings.serviceEnabled != null
                && settings.servicePercent != null && settings.fontSize != null && settings.businessName != null
                && settings.businessAddress != null && settings.businessPhone != null && settings.showTableNames != null
                && settings.scaleIngredientCost != null;
    }

    /**
     * Reads the user's settings row. With no row, every field takes its default, so a returned
     * Settings always passes isLoaded.
     */
    public static Settings readSettings(Context context, Connection connection, String userId) throws SQLException {
        Settings settings = new Settings();
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM settings WHERE user_id = ?")) {
            statement.setString(1, userId);
            try (ResultSet row = statement.executeQuery()) {
                if (row.next()) {
                    // getObject with a wrapper class keeps an SQL NULL as null, so for example an
                    // unset font_size reaches the resource default below instead of becoming 0.
                    settings.coverChargeEnabled = row.getObject("cover_enabled", Boolean.class);
                    settings.coverCost = row.getObject("cover_cost", Double.class);
                    settings.serviceEnabled = row.getObject("service_enabled", Boolean.class);
                    settings.servicePercent = row.getObject("service_percent", Integer.class);
                    settings.fontSize = row.getObject("font_size", Integer.class);
                    settings.businessName = row.getString("business_name");
                    settings.businessAddress = row.getString("business_address");
                    settings.businessPhone = row.getString("business_phone");
                    settings.showTableNames = row.getObject("show_table_names", Boolean.class);
                    settings.scaleIngredientCost = row.getObject("scale_ingredient_cost", Boolean.class);
                }
            }
        }
        if (settings.coverChargeEnabled == null) settings.coverChargeEnabled = false;
        if (settings.coverCost == null) settings.coverCost = 0.0;
        if (settings.serviceEnabled == null) settings.serviceEnabled = false;
        if (settings.servicePercent == null) settings.servicePercent = 0;
        // The default font size comes from a string resource parsed with Integer.valueOf, which
        // throws NumberFormatException if that resource is not a whole number.
        if (settings.fontSize == null) settings.fontSize = Integer.valueOf(context.getString(R.string.dimensione_caratteri_predefinita));
        if (settings.businessName == null) settings.businessName = "";
        if (settings.businessAddress == null) settings.businessAddress = "";
        if (settings.businessPhone == null) settings.businessPhone = "";
        if (settings.showTableNames == null) settings.showTableNames = false;
        if (settings.scaleIngredientCost == null) settings.scaleIngredientCost = false;
        return settings;
    }

    /**
     * The open order of the table, or null when it has none. Table number -1 reads a takeaway.
     */
    public static Order readOpenOrder(Context context, Connection connection, String userId, int tableNumber) throws SQLException {
        // Orders come oldest first, so when a table has more than one open order this returns the
        // oldest.
        ArrayList<Order> orders = readOpenOrders(context, connection, userId, tableNumber);
        return orders.isEmpty() ? null : orders.get(0);
    }

    /**
     * The open orders of the user, oldest first: of one table number, or of every table and
     * takeaway when tableNumber is null.
     */
    public static ArrayList<Order> readOpenOrders(Context context, Connection connection, String userId, Integer tableNumber) throws SQLException {
        ArrayList<Order> orders = new ArrayList<>();
        // The table number is kept beside each Order, keyed by the object, because the loop below
        // needs it to choose between takeaway and table, and no Order field is set for it here.
        HashMap<Order, Integer> numbers = new HashMap<>();
        // The table filter and its placeholder are added together. With a null tableNumber the
        // statement has one placeholder, and only index 1 is bound.
        String sql = "SELECT * FROM orders WHERE user_id = ? AND NOT closed" + (tableNumber != null ? " AND table_number = ?" : "") + " ORDER BY creation_date";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, userId);
            if (tableNumber != null) {
                statement.setInt(2, tableNumber);
            }
            try (ResultSet row = statement.executeQuery()) {
                while (row.next()) {
                    Order order = new Order();
                    order.setId(row.getString("id"));
                    order.setUserId(row.getString("user_id"));
                    order.setTableId(row.getString("table_id"));
                    order.setCreationDate(date(row.getTimestamp("creation_date")));
                    // getObject keeps a missing discount as null, and total then skips it.
                    order.setDiscount(row.getObject("discount", Double.class));
                    orders.add(order);
                    numbers.put(order, row.getInt("table_number"));
                }
            }
        }
        // With no open orders, the method returns before the catalogs are loaded from the local
        // database.
        if (orders.isEmpty()) {
            return orders;
        }

        // The course and beverage catalogs are loaded once and shared by every order. The
        // ingredients map starts empty and readBills fills it lazily as a cache shared across
        // orders.
        HashMap<String, Course> courses = CourseDao.findAll(context, CourseTypeDao.findAllAsMap(context));
        HashMap<String, Beverage> beverages = DrinkDao.findAll(context, DrinkTypeDao.findAllAsMap(context));
        HashMap<String, Ingredient> ingredients = new HashMap<>();
        for (Order order : orders) {
            int number = numbers.get(order);
            // -1 marks a takeaway, as callers of insertOrder pass it; any other number is looked
            // up as a local table.
            if (number == -1) {
                order.setTakeaway(readTakeaway(connection, order));
            } else {
                order.setTable(TableDao.findByNumber(context, number));
            }
            readGuests(connection, order);
            readBills(context, connection, order, courses, beverages, ingredients);
        }
        return orders;
    }

    /**
     * One summary per open table order with its total and covers, plus one with table number -1
     * summing the open takeaways, as the tables grid shows them.
     */
    public static ArrayList<BillSummary> readBillSummaries(Context context, Connection connection, String userId, Settings settings) throws SQLException {
        ArrayList<BillSummary> summaries = new ArrayList<>();
        // Created on the first takeaway met and added then, so the takeaway entry sits in the list
        // where the oldest open takeaway falls.
        BillSummary takeaways = null;
        for (Order order : readOpenOrders(context, connection, userId, null)) {
            // An order with neither a takeaway nor a table gets no summary, for example a -1 order
            // without a takeaways row.
            if (order.getTakeaway() != null) {
                if (takeaways == null) {
                    takeaways = new BillSummary();
                    takeaways.setTableNumber(-1);
                    summaries.add(takeaways);
                }
                // Each takeaway is priced with covers and service off but its discount applied,
                // and the running sum is rounded to cents after each addition. For example, 10.004
                // plus 5.0 is 15.004, times 100 is 1500.4, which rounds to 1500, giving 15.0.
                takeaways.setTotal(Math.round((takeaways.getTotal() + total(context, order, false, null, false, null, settings.scaleIngredientCost)) * 100.0) / 100.0);
            } else if (order.getTable() != null) {
                BillSummary summary = new BillSummary();
                summary.setTableNumber(order.getTable().getNumber());
                summary.setTotal(total(context, order, settings.coverChargeEnabled, settings.coverCost, settings.serviceEnabled, settings.servicePercent, settings.scaleIngredientCost));
                // covers counts every guest, paid or not, unlike the cover charge inside total.
                summary.setCovers(order.getGuests().size());
                summaries.add(summary);
            }
        }
        return summaries;
    }

    /**
     * The total the order summary shows: the lines of every bill, then service on them, then one
     * cover for each guest not yet paid, then the discount, never below zero. A takeaway is
     * passed with service and covers off.
     */
    public static double total(Context context, Order order, Boolean coverChargeEnabled, Double coverCost, Boolean serviceEnabled, Integer servicePercent, Boolean scaleIngredientCost) {
        // A null scale flag counts as false.
        boolean scale = scaleIngredientCost != null && scaleIngredientCost;
        double total = 0;
        for (Bill bill : order.getBills()) {
            // Dish prices come from ItemFormatter with the scale flag and beverage prices from the
            // beverage items. The running sum is rounded to cents after each bill.
            for (data.OrderItem item : ItemFormatter.buildDishItems(context, bill.getDishes(), scale)) {
                total += item.getPrice();
            }
            for (data.OrderItem item : ItemFormatter.buildBeverageItems(bill.getBeverages())) {
                total += item.getPrice();
            }
            total = Math.round(total * 100.0) / 100.0;
        }
        // Service is skipped when the flag or percent is null or the percent is zero or less. It
        // is rounded to cents: 10 percent of 45.50 is round(455.0) / 100 = 4.55.
        if (serviceEnabled != null && serviceEnabled && servicePercent != null && servicePercent > 0) {
            total += Math.round(servicePercent * total) / 100.0;
        }
        int covers = unpaidGuests(order);
        // Each unpaid guest adds one coverCost, so 3 unpaid guests at 2.0 add 6.0. A null
        // coverCost adds nothing.
        if (covers > 0 && coverChargeEnabled != null && coverChargeEnabled && coverCost != null) {
            total += covers * coverCost;
        }
        if (order.getDiscount() != null) {
            // The discount can bring the total down to zero but not below: a total of 8.0 with a
            // discount of 10.0 gives 0.0. The final rounding to cents happens only when there is a
            // discount.
            total = total - order.getDiscount() > 0.0 ? total - order.getDiscount() : 0.0;
            total = Math.round(total * 100.0) / 100.0;
        }
        return total;
    }

    /**
     * Counts guests whose paid flag is false; an order with no guests gives 0.
     */
    public static int unpaidGuests(Order order) {
        int covers = 0;
        for (Guest guest : order.getGuests()) {
            if (!guest.isPaid()) {
                covers++;
            }
        }
        return covers;
    }

    /**
     * Converts a Date for the writers in SaveBillTask, keeping null as null.
     */
    public static Timestamp timestamp(Date date) {
        return date == null ? null : new Timestamp(date.getTime());
    }

    /**
     * The reverse of timestamp, keeping null as null for unset columns such as served_date.
     */
    private static Date date(Timestamp timestamp) {
        return timestamp == null ? null : new Date(timestamp.getTime());
    }

    /**
     * Turns a NULL text column into an empty string.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * Reads the first takeaways row of the order, or returns null when there is none, and points
     * the TakeawayInfo back at its order. customer_name stays as read, null included, while pickup
     * time, phone and address get empty strings for NULL.
     */
    private static TakeawayInfo readTakeaway(Connection connection, Order order) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM takeaways WHERE order_id = ?")) {
            statement.setString(1, order.getId());
            try (ResultSet row = statement.executeQuery()) {
                if (!row.next()) {
                    return null;
                }
                TakeawayInfo takeaway = new TakeawayInfo();
                takeaway.setId(row.getString("id"));
                takeaway.setUserId(row.getString("user_id"));
                takeaway.setOrderId(order.getId());
                takeaway.setOrder(order);
                takeaway.setCustomerName(row.getString("customer_name"));
                takeaway.setPickupTime(text(row.getString("pickup_time")));
                takeaway.setPhone(text(row.getString("phone")));
                takeaway.setAddress(text(row.getString("address")));
                takeaway.setCreationDate(date(row.getTimestamp("creation_date")));
                return takeaway;
            }
        }
    }

    /**
     * Appends one Guest per row to the order's guest list, taking the user id from the order
     * rather than the row.
     */
    private static void readGuests(Connection connection, Order order) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM guests WHERE order_id = ?")) {
            statement.setString(1, order.getId());
            try (ResultSet row = statement.executeQuery()) {
                while (row.next()) {
                    Guest guest = new Guest();
                    guest.setId(row.getString("id"));
                    guest.setOrderId(order.getId());
                    guest.setUserId(order.getUserId());
                    guest.setPaid(row.getBoolean("paid"));
                    order.getGuests().add(guest);
                }
            }
        }
    }

    /**
     * Fills the order's bills in four queries: bills, dish lines, their ingredients, then beverage
     * lines. The bills and dishes maps let each later row find its parent by id.
     */
    private static void readBills(Context context, Connection connection, Order order, HashMap<String, Course> courses,
                                  HashMap<String, Beverage> beverages, HashMap<String, Ingredient> ingredients) throws SQLException {
        HashMap<String, Bill> bills = new HashMap<>();
        // Bills are added in creation order.
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM bills WHERE order_id = ? ORDER BY creation_date")) {
            statement.setString(1, order.getId());
            try (ResultSet row = statement.executeQuery()) {
                while (row.next()) {
                    Bill bill = new Bill();
                    bill.setId(row.getString("id"));
                    bill.setOrderId(order.getId());
                    bill.setUserId(row.getString("user_id"));
                    bill.setCreationDate(date(row.getTimestamp("creation_date")));
                    bill.setLastUpdate(date(row.getTimestamp("last_update")));
                    bill.setWaiter(text(row.getString("waiter")));
                    bill.setDishesPrinted(row.getBoolean("dishes_printed"));
                    bill.setBeveragesPrinted(row.getBoolean("beverages_printed"));
                    order.getBills().add(bill);
                    bills.put(bill.getId(), bill);
                }
            }
        }

        HashMap<String, Dish> dishes = new HashMap<>();
        // The join limits lines to bills of this order, so the bills map read above holds each
        // line's bill. Ordering by creation_date and then id fixes the order of lines created at
        // the same instant.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT d.* FROM dish_lines d JOIN bills b ON b.id = d.bill_id WHERE b.order_id = ? ORDER BY d.creation_date, d.id")) {
            statement.setString(1, order.getId());
            try (ResultSet row = statement.executeQuery()) {
                while (row.next()) {
                    Dish dish = new Dish();
                    dish.setId(row.getString("id"));
                    dish.setBillId(row.getString("bill_id"));
                    dish.setUserId(row.getString("user_id"));
                    dish.setCourseId(row.getString("course_id"));
                    // A course id missing from the local catalog leaves the Course null.
                    dish.setCourse(courses.get(dish.getCourseId()));
                    dish.setQuantity(row.getInt("quantity"));
                    dish.setServingOrder(row.getInt("serving_order"));
                    dish.setCreationDate(date(row.getTimestamp("creation_date")));
                    dish.setServedDate(date(row.getTimestamp("served_date")));
                    dish.setPrinted(row.getBoolean("printed"));
                    dish.setDeleted(row.getBoolean("deleted"));
                    dish.setNote(row.getString("note"));
                    bills.get(dish.getBillId()).getDishes().add(dish);
                    dishes.put(dish.getId(), dish);
                }
            }
        }

        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT i.* FROM dish_line_ingredients i JOIN dish_lines d ON d.id = i.dish_line_id JOIN bills b ON b.id = d.bill_id WHERE b.order_id = ?")) {
            statement.setString(1, order.getId());
            try (ResultSet row = statement.executeQuery()) {
                while (row.next()) {
                    String ingredientId = row.getString("ingredient_id");
                    // containsKey is used rather than a null check, so an id that IngredientDao
                    // cannot find is cached as null too. It is looked up once per call, and its
                    // rows are then skipped.
                    if (!ingredients.containsKey(ingredientId)) {
                        ingredients.put(ingredientId, IngredientDao.findById(context, ingredientId));
                    }
                    Ingredient ingredient = ingredients.get(ingredientId);
                    if (ingredient != null) {
                        // A true added column puts the ingredient on the added list; otherwise it
                        // goes on the removed list.
                        Dish dish = dishes.get(row.getString("dish_line_id"));
                        (row.getBoolean("added") ? dish.getAddedIngredients() : dish.getRemovedIngredients()).add(ingredient);
                    }
                }
            }
        }

        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT l.* FROM beverage_lines l JOIN bills b ON b.id = l.bill_id WHERE b.order_id = ? ORDER BY l.creation_date, l.id")) {
            statement.setString(1, order.getId());
            try (ResultSet row = statement.executeQuery()) {
                while (row.next()) {
                    BeverageOrderLine line = new BeverageOrderLine();
                    line.setId(row.getString("id"));
                    line.setBillId(row.getString("bill_id"));
                    line.setUserId(row.getString("user_id"));
                    line.setBeverageId(row.getString("beverage_id"));
                    // As with courses, an unknown beverage id leaves the Beverage null.
                    line.setBeverage(beverages.get(line.getBeverageId()));
                    line.setQuantity(row.getInt("quantity"));
                    line.setCreationDate(date(row.getTimestamp("creation_date")));
                    line.setServedDate(date(row.getTimestamp("served_date")));
                    line.setPrinted(row.getBoolean("printed"));
                    line.setDeleted(row.getBoolean("deleted"));
                    line.setNote(row.getString("note"));
                    bills.get(line.getBillId()).getBeverages().add(line);
                }
            }
        }
    }
}
