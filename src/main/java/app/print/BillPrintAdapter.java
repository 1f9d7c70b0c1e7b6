/*
 * Renders one order's bill as a PDF through the Android print framework. The constructor gathers
 * the non-deleted dishes and beverages from every bill into row lists. onLayout estimates the
 * number of rows and sets pageCount to 1 or 2. onWrite then builds a PrintedPdfDocument from the
 * last layout's attributes, resets headerDrawn and total, and calls drawPage for each page in
 * order. drawPage places each string with wrapText, which stores line offsets in shared fields,
 * and then drawWrappedText, which reads those fields, so each wrap must be drawn before the next
 * wrap replaces them.
 */
package app.print;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import data.OrderItem;

import com.zallerex.ordersmanager.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Table rows come from lists built once in the constructor, while onLayout reads order.getBills()
 * again for its page estimate.
 */
class BillPrintAdapter extends PrintDocumentAdapter {

    private final Context context;
    private final models.Order order;
    private final boolean showCovers;
    private final double coverPrice;
    private final boolean showServiceCharge;
    /**
     * A whole percentage, so 10 means 10 percent, applied in drawPage to the item and beverage
     * amounts only.
     */
    private final int servicePercent;
    /**
     * Body text size handed to Paint.setTextSize; titles use two more and the footer two less when
     * this is above 2.
     */
    private final int textSize;
    private final String title;
    private final String subtitle;
    private final String phone;
    private final boolean showTableDetail;

    /**
     * Running bill amount, reset to 0 by onWrite. It grows with every drawn item, beverage,
     * service and cover line before the discount and the final rounding are applied.
     */
    private double total;

    /**
     * True once the dish table has been drawn in the current write, so a second page skips it.
     */
    private boolean headerDrawn;
    private final ArrayList<OrderItem> items, beverageItems;
    /**
     * Passed both to ItemFormatter.buildDishItems and to showsVariations in onLayout, so the row
     * estimate follows the same rule as the rows built.
     */
    private final boolean scaleIngredientCost;
    /**
     * Line i of the last wrapped string is the range from lineStarts[i] up to lineEnds[i]; these
     * arrays are overwritten by every wrapText call.
     */
    private final int[] lineStarts = new int[256];
    private final int[] lineEnds = new int[256];
    private int lineCount = 0;
    /**
     * Set by wrapText when the text ran past the allowed height; it makes drawWrappedText add an
     * ellipsis to the last line.
     */
    private boolean truncated;
    /**
     * Set by onLayout and read by onWrite for the loop bound and by drawPage to decide where the
     * summary goes.
     */
    private int pageCount;

    /**
     * Non-null only while onWrite is running.
     */
    private PrintedPdfDocument pdfDocument;
    private PrintAttributes printAttributes;

    BillPrintAdapter(Context context, models.Order order, boolean showCovers, double coverPrice, boolean showServiceCharge,
                         int servicePercent, int textSize, String title, String subtitle,
                         String phone, boolean showTableDetail, boolean scaleIngredientCost) {
        super();
        this.context = context;
        this.order = order;
        this.showCovers = showCovers;
        this.coverPrice = coverPrice;
        this.showServiceCharge = showServiceCharge;
        this.servicePercent = servicePercent;
        this.textSize = textSize;
        this.title = title;
        this.subtitle = subtitle;
        this.phone = phone;
        this.showTableDetail = showTableDetail;
        this.scaleIngredientCost = scaleIngredientCost;
        // Cancelled dishes and beverages are left out. Dishes from all bills become items and
        // beverages become beverage items.
        ArrayList<models.Dish> dishes = new ArrayList<>();
        ArrayList<models.BeverageOrderLine> beverages = new ArrayList<>();
        for (models.Bill bill : this.order.getBills()) {
            for (models.Dish dish : bill.getDishes()) {
                if (!dish.isDeleted()) dishes.add(dish);
            }
            for (models.BeverageOrderLine beverage : bill.getBeverages()) {
                if (!beverage.isDeleted()) beverages.add(beverage);
            }
        }
        // Dish rows are built with the same scaleIngredientCost flag that onLayout uses for its
        // variation count.
        items = ItemFormatter.buildDishItems(context, dishes, scaleIngredientCost);
        beverageItems = ItemFormatter.buildBeverageItems(beverages);
    }

    // Draws the lines computed by the last wrapText call.
    private void drawWrappedText(String text, Canvas c, int x, int y, Paint p, int expectedHeight){
        // A zero height means wrapText placed no lines, so nothing is drawn; text must be the same
        // string that was wrapped, because the stored offsets index into it.
        if (expectedHeight == 0) return;
        Paint.FontMetrics fontMetrics = p.getFontMetrics();
        // Each baseline sits one ascent below the line top, and the next line starts after descent
        // plus leading. With ascent -10, descent 3 and leading 1, lines begin at y, y+14 and y+28.
        int lineHeight = (int)Math.ceil(-fontMetrics.ascent);
        int lineSpacing = (int)Math.ceil(fontMetrics.descent + fontMetrics.leading);
        int lastLine = lineCount - 1;
        for (int i = 0; i <= lastLine; i++) {
            int newY = y + lineHeight;
            String line;
            // For truncated text the last line's final three characters become "...", so
            // "Margherita" prints as "Margher..."; lines of three characters or fewer are drawn
            // unchanged.
            if (truncated && i == lastLine) {
                int length = lineEnds[i] - lineStarts[i];
                if (length > 3) {
                    line = text.substring(lineStarts[i], lineEnds[i] - 3) + "...";
                } else {
                    line = text.substring(lineStarts[i], lineEnds[i]);
                }
            } else {
                line = text.substring(lineStarts[i], lineEnds[i]);
            }
            c.drawText(line, x, newY, p);
            y = newY + lineSpacing;
        }
    }

    /**
     * y tracks the next free vertical position and grows after each block; the 8-pixel margin is
     * taken off both sides of the canvas width and height.
     */
    private void drawPage(PdfDocument.Page page, int pageNumber) {
        Canvas c = page.getCanvas();
        int pageWidth = c.getWidth() - 2 * 8, pageHeight = c.getHeight() - 2 * 8, y = 8;
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        p.setAntiAlias(true);
        p.setTextSize(textSize);
        // p is the italic body paint, pTitle is the bold italic heading two sizes larger, and
        // pBold is bold italic at body size.
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
        Paint pTitle = new Paint();
        pTitle.setColor(Color.BLACK);
        pTitle.setAntiAlias(true);
        pTitle.setTextSize(textSize + 2);
        pTitle.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
        Paint pBold = new Paint();
        pBold.setColor(Color.BLACK);
        pBold.setAntiAlias(true);
        pBold.setTextSize(textSize);
        pBold.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
        int h;
        // The subtitle and phone lines are printed only when a title is set.
        if (title != null && !title.isEmpty()) {
            h = wrapText(title, pageWidth, pageHeight, pTitle);
            // Text wider than the page is wrapped, and starts at the margin.
            int x = Math.max(8, (pageWidth - measureTextWidth(title, pTitle)) / 2);
            drawWrappedText(title, c, x, y, pTitle, h);
            y += h;
            if (subtitle != null && !subtitle.isEmpty()) {
                h = wrapText(subtitle, pageWidth, pageHeight, p);
                x = Math.max(8, (pageWidth - measureTextWidth(subtitle, p)) / 2);
                drawWrappedText(subtitle, c, x, y, p, h);
                y += h;
            }
            if (phone != null && !phone.isEmpty()) {
                h = wrapText(context.getString(R.string.telefono_asporto) + phone, pageWidth, pageHeight, p);
                int xPhone = Math.max(8, (pageWidth - measureTextWidth(context.getString(R.string.telefono_asporto) + phone, p)) / 2);
                drawWrappedText(context.getString(R.string.telefono_asporto) + phone, c, xPhone, y, p, h);
                y += h;
            }
        }
        // This local title hides the field from here on. It holds the order heading: the takeaway
        // customer, or else the table number, followed by " - " and the table name when
        // showTableDetail is on and the name is not empty.
        String title = (order.getTakeaway() != null) ? context.getString(R.string.asporto_per_formatted, order.getTakeaway().getCustomerName())
                : ((this.showTableDetail && !order.getTable().getName().isEmpty())
                ? context.getString(R.string.tavolo_numero_formatted, String.valueOf(order.getTable().getNumber()))
                + " - " + order.getTable().getName() :
                context.getString(R.string.tavolo_numero_formatted, String.valueOf(order.getTable().getNumber())));
        // Takeaway details go on separate lines; wrapText treats each newline as a forced break.
        if (order.getTakeaway() != null) {
            StringBuilder builder = new StringBuilder(title);
            if (order.getTakeaway().getPickupTime() != null && !order.getTakeaway().getPickupTime().isEmpty()) {
                builder.append("\n").append(context.getString(R.string.ora)).append(order.getTakeaway().getPickupTime());
            }
            if (order.getTakeaway().getPhone() != null && !order.getTakeaway().getPhone().isEmpty()) {
                builder.append("\n").append(context.getString(R.string.telefono_asporto)).append(order.getTakeaway().getPhone());
            }
            if (order.getTakeaway().getAddress() != null && !order.getTakeaway().getAddress().isEmpty()) {
                builder.append("\n").append(context.getString(R.string.indirizzo_asporto)).append(order.getTakeaway().getAddress());
            }
            title = builder.toString();
        }
        h = wrapText(title, pageWidth, pageHeight, pBold);
        drawWrappedText(title, c, 8, y, pBold, h);
        y += h;
        int xQuantity, xDish, xPrice, widthQuantity, widthDish, widthPrice;
        xDish = 8;
        // The columns split the printable width 50/20/30. With pageWidth 400, the description is
        // 200 wide at x 8, the quantity 80 at x 208, and the price gets the remaining 120 at x
        // 288.
        widthDish = (int)Math.ceil(0.5 * pageWidth);
        widthQuantity = (int)Math.ceil(0.2 * pageWidth);
        xQuantity = xDish + widthDish;
        widthPrice = pageWidth - widthDish - widthQuantity;
        xPrice = xQuantity + widthQuantity;
        String quantityString = context.getString(R.string.quantita);
        String dishString = context.getString(R.string.stampa_descrizione);
        String priceString = context.getString(R.string.stampa_totale);
        // Top of the table, used later to pad the table to its minimum height.
        int tableTop = y;
        // The dish table is drawn only once, on the first page written
        if (!headerDrawn) {
            // With no dish rows the header row is skipped too, so any beverages are drawn without
            // a header.
            if (items.size() > 0) {
                y += 8;
                int rowY = y + 2;
                // Each cell is wrapped to its column width less 2 pixels of padding on each side,
                // and the row takes the tallest cell plus 4.
                int descriptionHeight = wrapText(dishString, widthDish - 4, pageHeight - 4, pBold);
                int xDescription = xDish + 2;
                drawWrappedText(dishString, c, xDescription, rowY, pBold, descriptionHeight);
                int quantityHeight = wrapText(quantityString, widthQuantity - 4, pageHeight - 4, pBold);
                int xRealQuantity = xQuantity + 2;
                drawWrappedText(quantityString, c, xRealQuantity, rowY, pBold, quantityHeight);
                int priceHeight = wrapText(priceString, widthPrice - 4, pageHeight - 4, pBold);
                int xRealPrice = xPrice + 2;
                drawWrappedText(priceString, c, xRealPrice, rowY, pBold, priceHeight);
                int rowHeight = Math.max(Math.max(descriptionHeight, quantityHeight), priceHeight);
                drawBox(c, xDish, y, widthDish, rowHeight + 4);
                drawBox(c, xQuantity, y, widthQuantity, rowHeight + 4);
                drawBox(c, xPrice, y, widthPrice, rowHeight + 4);
                y += rowHeight + 4;
                for (OrderItem i : items) {
                    // total is built up while drawing. onWrite resets it, and the summary below
                    // relies on it already holding every item price.
                    total += i.getPrice();
                    descriptionHeight = wrapText(i.getName(), widthDish - 4, pageHeight - 4, p);
                    String rowDish = i.getName();
                    // 10 is xDish plus the 2-pixel padding.
                    drawWrappedText(rowDish, c, 10, y + 2, p, descriptionHeight);
                    quantityHeight = wrapText(String.valueOf(i.getQuantity()), widthQuantity - 4, pageHeight - 4, p);
                    String rowQuantity = String.valueOf(i.getQuantity());
                    drawWrappedText(rowQuantity, c, xQuantity + 2, y + 2, p, quantityHeight);
                    priceHeight = wrapText(context.getString(R.string.append_valuta, i.getPrice()), widthPrice - 4, pageHeight - 4, p);
                    String rowPrice = context.getString(R.string.append_valuta, i.getPrice());
                    drawWrappedText(rowPrice, c, xPrice + 2, y + 2, p, priceHeight);
                    rowHeight = Math.max(Math.max(descriptionHeight, quantityHeight), priceHeight);
                    drawBox(c, xDish, y, widthDish, rowHeight + 4);
                    drawBox(c, xQuantity, y, widthQuantity, rowHeight + 4);
                    drawBox(c, xPrice, y, widthPrice, rowHeight + 4);
                    y += rowHeight + 4;
                }
            }
            headerDrawn = true;
        }
        // pageNumber is the 0-based index from onWrite. With one page, the summary follows the
        // table on page 0. With two pages, the table is on page 0 and the beverages and summary are
        // on page 1.
        if (pageCount == 1 || pageNumber == 1) {
            // Beverage rows use the same three columns. They follow the dish rows on page 0, or
            // the heading on page 1, and each adds its price to total.
            for (OrderItem it : beverageItems) {
                total += it.getPrice();
                int descriptionHeight = wrapText(it.getName(), widthDish - 4, pageHeight - 4, p);
                drawWrappedText(it.getName(), c, 10, y + 2, p, descriptionHeight);
                int quantityHeight = wrapText(String.valueOf(it.getQuantity()), widthQuantity - 4, pageHeight - 4, p);
                drawWrappedText(String.valueOf(it.getQuantity()), c, xQuantity + 2, y + 2, p, quantityHeight);
                int priceHeight = wrapText(context.getString(R.string.append_valuta, it.getPrice()), widthPrice - 4, pageHeight - 4, p);
                drawWrappedText(context.getString(R.string.append_valuta, it.getPrice()), c, xPrice + 2, y + 2, p, priceHeight);
                int maxSize = Math.max(Math.max(descriptionHeight, quantityHeight), priceHeight) + 4;
                drawBox(c, xDish, y, widthDish, maxSize);
                drawBox(c, xQuantity, y, widthQuantity, maxSize);
                drawBox(c, xPrice, y, widthPrice, maxSize);
                y += maxSize;
            }
            // Pad the table to a minimum height of 200
            int heightDifference = y - tableTop;
            // A table ending 150 pixels below tableTop gets a 50-pixel full-width box added, so
            // the summary starts 208 pixels below tableTop.
            if (heightDifference < 200) {
                drawBox(c, xDish, y, pageWidth, 200 - heightDifference);
                y += 200 - heightDifference;
            }
            y += 8;
            // Service and covers apply only to table orders; a takeaway goes straight to the
            // discount.
            if (order.getTakeaway() == null) {
                // Only guests not marked paid count as seats for the cover charge.
                int seats = 0;
                for (models.Guest g : order.getGuests()) {
                    if (!g.isPaid()) seats++;
                }
                if (showServiceCharge) {
                    String service = context.getString(R.string.riepilogo_servizio);
                    // Multiplying by the percent and then dividing the rounded value by 100 gives
                    // the charge to the cent. For example, 10 × 45.50 = 455.0 becomes 4.55.
                    // Service is taken on items and beverages only, because covers are added after
                    // it.
                    double serviceTotal = servicePercent * total;
                    serviceTotal = Math.round(serviceTotal) / 100.0;
                    // serviceTotal is joined as a double, so 4.5 prints as "4.5" and not "4.50".
                    String serviceString = service + "\t\t\t\t" + serviceTotal + context.getString(R.string.valuta);
                    int height = wrapText(serviceString, pageWidth, pageHeight, p);
                    // It is added after the percentage is taken, so the service charge never
                    // includes itself.
                    total += serviceTotal;
                    drawWrappedText(serviceString, c, 8, y, p, height);
                    y += height;
                }
                if (this.showCovers) {
                    String covers = context.getString(R.string.riepilogo_coperti);
                    // Rounded to the cent the same way: 3 seats at 2.5 gives 750.0, which becomes
                    // 7.5.
                    double coversTotal = Math.round(seats * coverPrice * 100.0) / 100.0;
                    String coversString = covers + "\t\tx" + seats + "\t\t" + coversTotal + context.getString(R.string.valuta);
                    int height = wrapText(coversString, pageWidth, pageHeight, p);
                    total += coversTotal;
                    drawWrappedText(coversString, c, 8, y, p, height);
                    y += height;
                }
            }
            // The discount comes off after service and covers, and the result is held at zero: a
            // total of 12 with a discount of 15 gives 0.
            if (order.getDiscount() != null) {
                String discount = context.getString(R.string.sconto) + "\t\t-" + order.getDiscount() + context.getString(R.string.valuta);
                int height = wrapText(discount, pageWidth, pageHeight, p);
                drawWrappedText(discount, c, 8, y, p, height);
                y += height;
                total = (total - order.getDiscount().doubleValue()) > 0 ? (total - order.getDiscount().doubleValue()) : 0;
            }
            // Rounded to the cent, as the app's other totals are.
            total = Math.round(total * 100.0) / 100.0;
            // The total is drawn in bold, followed by a 24-pixel gap before the print date.
            h = wrapText(context.getString(R.string.totale) + total + context.getString(R.string.valuta), pageWidth, pageHeight, pBold);
            drawWrappedText(context.getString(R.string.totale) + total + context.getString(R.string.valuta), c, 8, y, pBold, h);
            y += h + 24;
            // The current date and time use the pattern in R.string.date_format. Unlike the
            // header, its centering has no 8-pixel floor.
            @SuppressLint("SimpleDateFormat")
            String formatted = new SimpleDateFormat(context.getString(R.string.date_format)).format(new Date());
            h = wrapText(formatted, pageWidth, pageHeight, p);
            drawWrappedText(formatted, c, (pageWidth - measureTextWidth(formatted, p)) / 2, y, p, h);
            y += h;
            // The footer paint keeps Paint's default size when textSize is 2 or less.
            Paint p1 = new Paint();
            p1.setColor(Color.BLACK);
            p1.setAntiAlias(true);
            if (textSize > 2) p1.setTextSize(textSize - 2);
            p1.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
            String printed = "printed by";
            h = wrapText(printed, pageWidth, pageHeight, p1);
            drawWrappedText(printed, c, 8, y, p1, h);
            printed = "www.app-vendor.example";
            y += h;
            // wrapText runs as an argument here, so the shared line arrays are filled before
            // drawWrappedText reads them.
            drawWrappedText(printed, c, 8, y, p1, wrapText(printed, pageWidth, pageHeight, p1));
        }
    }

    /**
     * Outlines a w by h rectangle at (x, y) with a 1-pixel stroke, for the table cells and the
     * padding box.
     */
    private void drawBox(Canvas c, int x, int y, int w, int h) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        c.drawRect(new RectF(x, y, x + w, y + h), paint);
    }

    // Splits the text into lines fitting width w, stores them in lineStarts/lineEnds
    // and returns the height used; sets truncated when the text does not fit in h.
    private int wrapText(String text, int w, int h, Paint paint) {
        Rect bounds = new Rect();
        this.lineCount = 0;
        truncated = false;
        // The first guess at characters per line uses the width of "i", a narrow glyph, so it can
        // overshoot; the loop below shortens it by measuring. With w 200 and "i" 4 pixels wide,
        // the first end is 50.
        paint.getTextBounds("i", 0, 1, bounds);
        int maxLength = w / bounds.width();
        int textLength = text.length();
        if (textLength > 0) {
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // Line height is ascent plus descent, rounded up; leading is added only between lines,
            // matching the spacing in drawWrappedText.
            int lineSpacing = (int) Math.ceil(-fontMetrics.ascent + fontMetrics.descent);
            int end = Math.min(maxLength, textLength);
            int start = 0;
            int y = 0;
            while (true) {
                // Skip whitespace at the start of a line
                if (start < textLength) {
                    char c = text.charAt(start);
                    // Whitespace at a line start is consumed, including the newline that ended the
                    // previous line. Blank lines therefore collapse, and text made only of
                    // whitespace yields no lines.
                    if (c == '\n' || c == '\r' || c == '\t' || c == ' ') {
                        start++;
                        continue;
                    }
                }
                // Shorten the line until it fits and contains no line break
                int previousEnd = end + 1;
                while (end < previousEnd && end > start) {
                    int nextEOL = text.indexOf("\n", start);
                    paint.getTextBounds(text, start, end, bounds);
                    if ((nextEOL < start || nextEOL >= end) && bounds.width() <= w) {
                        break;
                    }
                    int lastIndex = end - 1;
                    // With no newline in the candidate, it breaks at the later of the last space
                    // and the last dash that come after start.
                    if (nextEOL < start || nextEOL > lastIndex) {
                        int previousSpace = text.lastIndexOf(" ", lastIndex);
                        int previousDash = text.lastIndexOf("-", lastIndex);
                        if (previousSpace > start && (previousDash < start || previousSpace > previousDash)) {
                            nextEOL = previousSpace;
                        } else if (previousDash > start) {
                            nextEOL = previousDash;
                        }
                    }
                    previousEnd = end;
                    // A break point first ends the line just after it, so "Pasta al for" becomes
                    // "Pasta al " (end 9). If the line's last character is a space or newline, the
                    // line ends at the break point instead, so the next pass drops that character.
                    if (nextEOL >= start && nextEOL <= lastIndex) {
                        char c = text.charAt(lastIndex);
                        end = (c != '\n' && c != ' ') ? (nextEOL + 1) : nextEOL;
                    } else {
                        // With no break point, one character is dropped per pass, so a long
                        // unbroken word is cut mid-word.
                        end = lastIndex;
                    }
                }
                // This happens when not even one character fits the width. The height so far is
                // returned and truncated stays false.
                if (start >= end) {
                    return y;
                }
                boolean hasTrailingSpace = end < textLength && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == ' ');
                // A line that would pass the height limit h stops the wrap. The lines already
                // stored are kept, and truncated is set after the loop.
                if (y + lineSpacing > h) {
                    break;
                }
                lineStarts[lineCount] = start;
                // A trailing space or newline is left out of the stored line only when more text
                // follows; in the example above, the line "Pasta al " is stored as ending at 8.
                lineEnds[lineCount] = end - (hasTrailingSpace ? 1 : 0);
                lineCount++;
                if (lineCount > 256) {
                    break;
                }
                if (y > 0) {
                    y += fontMetrics.leading;
                }
                y += lineSpacing;
                if (end >= textLength) {
                    return y;
                }
                start = end;
                // Each later line starts as the whole rest of the text and is shortened by the
                // inner loop.
                end = textLength;
            }
            truncated = true;
            return y;
        } else {
            // Empty text stores no lines and returns 0, so drawWrappedText draws nothing.
            return 0;
        }
    }

    /**
     * Returns the width of the glyph bounds of the whole string, ignoring line breaks; it is used
     * to center header text.
     */
    private int measureTextWidth(String text, Paint p) {
        Rect rect = new Rect();
        p.getTextBounds(text, 0, text.length(), rect);
        return rect.width();
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
        // Each write makes its document with the attributes of the last layout.
        printAttributes = newAttributes;
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        // The estimate starts from the built dish rows. Each distinct dish that ItemFormatter says
        // shows variations adds one row per added and removed ingredient, so 12 rows plus one dish
        // with 2 added and 2 removed ingredients gives 16 and two pages.
        int dishes = items.size();
        ArrayList<models.Dish> uniqueDishes = new ArrayList<>();
        ArrayList<models.Dish> dishesList = new ArrayList<>();
        // This list takes every dish in every bill, deleted dishes included.
        for (models.Bill bill : order.getBills()) dishesList.addAll(bill.getDishes());
        // A dish matching an earlier one by isSameAs is counted once.
        for (models.Dish dish : dishesList) {
            boolean duplicate = false;
            for (models.Dish e : uniqueDishes) {
                if (e.isSameAs(dish)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) uniqueDishes.add(dish);
        }
        for (models.Dish dish : uniqueDishes) {
            if (ItemFormatter.showsVariations(dish, scaleIngredientCost)) {
                dishes += dish.getAddedIngredients().size() + dish.getRemovedIngredients().size();
            }
        }
        // More than 15 estimated rows moves the beverages and summary to a second page.
        pageCount = dishes <= 15 ? 1 : 2;
        PrintDocumentInfo info = new PrintDocumentInfo.Builder("doc.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pageCount)
                .build();
        // Passing true reports that the content changed, so the framework asks for a new write.
        callback.onLayoutFinished(info, true);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // A new document for every write, as preview and print each write once. drawPage keeps
        // state across pages, so it starts again here to draw the table and total.
        pdfDocument = new PrintedPdfDocument(context, printAttributes);
        headerDrawn = false;
        total = 0;
        // Every page is drawn in order, whatever range was asked for, because drawPage relies on
        // headerDrawn and total from earlier pages; all of them are reported written.
        for (int i = 0; i < pageCount; i++) {
            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
                pdfDocument.close();
                // Once it is closed the document cannot be reused, so it is dropped.
                pdfDocument = null;
                return;
            }
            // Pages are numbered from 0, which matches the pageNumber that drawPage expects.
            PdfDocument.Page page = pdfDocument.startPage(i);
            drawPage(page, i);
            pdfDocument.finishPage(page);
        }
        try {
            // If writing fails with an IOException, the failure is reported and onWriteFinished is
            // not called.
            pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
        } catch (IOException e) {
            callback.onWriteFailed(e.toString());
            return;
        } finally {
            // The document is closed and dropped on both the success and the failure path.
            pdfDocument.close();
            pdfDocument = null;
        }

        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
    }
}
