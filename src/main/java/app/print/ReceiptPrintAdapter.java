/*
 * Renders one order's receipt as a PDF for the Android print framework. onLayout must run before
 * onWrite: it saves the print attributes and picks one or two pages, and onWrite builds a new
 * document of that size and calls drawPage for each page. drawPage lays out a header, the food
 * table (split by course when any dish has a serving order other than 1), the drinks table and the
 * guest count, putting dishes on the first page and drinks on the second when there are two. Every
 * text block goes through wrapText, which fills shared line-offset arrays, followed at once by
 * drawWrappedText, which reads them.
 */
package app.print;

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

import items.OrderItem;

import com.zallerex.ordersmanager.R;

import models.Bill;
import models.Dish;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Drawing uses instance scratch state, so each wrapText call must be followed by its
 * drawWrappedText call with no other wrap in between.
 */
class ReceiptPrintAdapter extends PrintDocumentAdapter {

    private final Context context;
    private final Bill order;
    /**
     * Text size in pixels, set on both paints; every row and header height follows from it.
     */
    private final int textSize;
    private final boolean showTableName;
    private final boolean printByCourse;
    /**
     * Printed at the foot of every page when above zero.
     */
    private final int guestCount;
    private PrintedPdfDocument pdfDocument;
    private PrintAttributes printAttributes;
    /**
     * Set by onLayout to 1 or 2, then read by onWrite for its page loop and by drawPage to place
     * the drinks.
     */
    private int pageCount;

    /**
     * Dish rows formatted once at construction; the size also gates the food section and feeds the
     * page estimate.
     */
    private final ArrayList<OrderItem> foodItems;
    private final ArrayList<OrderItem> drinkItems;

    /**
     * Character offsets of each line found by the last wrapText, end exclusive, with a trailing
     * space or newline already dropped; only the first lineCount entries are valid.
     */
    private final int[] lineStart = new int[256];
    private final int[] lineEnd = new int[256];
    /**
     * Line count from the last wrapText; drawWrappedText decrements it while drawing, so each wrap
     * feeds exactly one draw.
     */
    private int lineCount = 0;
    /**
     * Set when wrapText stopped before the end of the text because the next line would pass the
     * height limit.
     */
    private boolean truncated;
    private boolean sectionsPrinted;

    ReceiptPrintAdapter(Context context, Bill order, int textSize, boolean showTableName, boolean printByCourse, int guestCount) {
        super();
        this.context = context;
        this.order = order;
        this.textSize = textSize;
        this.showTableName = showTableName;
        this.printByCourse = printByCourse;
        this.guestCount = guestCount;
        // printByCourse is only passed to the formatter; the course grouping in drawPage depends
        // on the dishes' serving orders instead.
        this.foodItems = ItemFormatter.formatDishes(context, order.getDishes(), printByCourse);
        this.drinkItems = ItemFormatter.formatDrinks(order.getBeverages());
    }

    /**
     * Draws the lines laid out by the preceding wrapText on the same text and paint, with y as the
     * top of the block, not a baseline. Each baseline is found by adding the rounded-up ascent,
     * and the next line starts after descent plus leading, so the block uses the height wrapText
     * returned.
     */
    private void drawWrappedText(String text, Canvas canvas, int x, int y, Paint paint, int h) {

        // A zero height means the text was empty or blank, or no line fitted, so there are no
        // offsets to draw.
        if (h == 0) return;

        Paint.FontMetrics metrics = paint.getFontMetrics();
        int lineHeightAbs = (int) Math.ceil(-metrics.ascent);
        int lineHeightRel = (int) Math.ceil(metrics.descent + metrics.leading);

        // Turns the count into the last index; the loop still covers every line.
        lineCount -= 1;
        for (int i = 0; i <= lineCount; i++, y += lineHeightRel) {
            y += lineHeightAbs;
            if (truncated && i == lineCount) {
                // On a truncated block the last line's final three characters give way to "...",
                // so a last line "Margherita" prints as "Margher..."; a line of three characters
                // or fewer is drawn whole.
                if (lineEnd[i] - lineStart[i] > 3) {
                    canvas.drawText(text.substring(lineStart[i], lineEnd[i] - 3) + "...", x, y, paint);
                } else {
                    canvas.drawText(text.substring(lineStart[i], lineEnd[i]), x, y, paint);
                }
            } else {
                canvas.drawText(text.substring(lineStart[i], lineEnd[i]), x, y, paint);
            }
        }
    }

    /**
     * Draws one page from top to bottom, with y as the running top of the next block, advanced by
     * the height each wrap returns. The header repeats on each page, food appears only on the
     * first page drawn after onWrite resets sectionsPrinted, drinks on the single page or on page
     * 1, and the guest count closes every page.
     */
    private void drawPage(PdfDocument.Page page, int pageNumber) {
        int margin = 8;
        Canvas canvas = page.getCanvas();
        // With margin 8 on a 200-pixel-wide canvas the usable width is 184.
        int pageWidth = canvas.getWidth() - margin * 2;
        int pageHeight = canvas.getHeight() - margin * 2;
        int y = margin;

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);

        Paint boldPaint = new Paint();
        boldPaint.setColor(Color.BLACK);
        boldPaint.setAntiAlias(true);
        boldPaint.setTextSize(textSize);
        boldPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // The pattern comes from a string resource and is formatted with the default locale.
        String date = new SimpleDateFormat(context.getString(R.string.date_format)).format(order.getCreationDate());
        int h = wrapText(date, pageWidth, pageHeight, paint);
        drawWrappedText(date, canvas, margin, y, paint, h);
        // Setting rather than adding works because y still equals margin here.
        y = h + margin;

        String table;
        // Takeaway orders show the customer, then the pickup time and the address each on its own
        // line when not empty; the embedded newlines make wrapText break there.
        if (order.getDestination().getTakeaway() != null) {
            table = context.getString(R.string.asporto_per_formatted, order.getDestination().getTakeaway().getCustomerName()) +
                    (order.getDestination().getTakeaway().getPickupTime().isEmpty() ? "" : "\n" + context.getString(R.string.ora) + order.getDestination().getTakeaway().getPickupTime()) +
                    (order.getDestination().getTakeaway().getAddress().isEmpty() ? "" : "\n" + context.getString(R.string.indirizzo_asporto) + order.getDestination().getTakeaway().getAddress());
        } else if (showTableName && !order.getDestination().getTable().getName().isEmpty()) {
            // The table name is appended only when requested and not empty; otherwise the number
            // alone is shown.
            table = context.getString(R.string.tavolo_numero_formatted, String.valueOf(order.getDestination().getTable().getNumber())) + " - " + order.getDestination().getTable().getName();
        } else {
            table = context.getString(R.string.tavolo_numero_formatted, String.valueOf(order.getDestination().getTable().getNumber()));
        }

        h = wrapText(table, pageWidth, pageHeight, paint);
        drawWrappedText(table, canvas, margin, y, paint, h);
        y += h;

        if (!order.getWaiter().isEmpty()) {
            String waiter = context.getString(R.string.cameriere) + ": " + order.getWaiter();
            h = wrapText(waiter, pageWidth, pageHeight, paint);
            drawWrappedText(waiter, canvas, margin, y, paint, h);
            y += h;
        }

        // The quantity column is 20 percent of the usable width rounded up: for 184 pixels it is
        // 37, leaving 147 for descriptions.
        int quantityWidth = (int) Math.ceil(pageWidth * 0.2);

        int textColumnWidth = pageWidth - quantityWidth; // remaining width for the description column

        String quantityHeader = context.getString(R.string.quantita);

        String sectionHeaderItemText = context.getString(R.string.stampa_descrizione);

        // Food is drawn only on the first drawPage call after onWrite resets this flag. With two
        // pages it lands on page 0.
        if (!sectionsPrinted) {

            // foodItems only tells whether dishes exist here; the course branch below formats each
            // course itself.
            if (foodItems.size() > 0) {

                // true when every dish belongs to the first course
                boolean coursesNotSet = true;
                for (Dish dish : order.getDishes()) {
                    if (dish.getServingOrder() != 1) {
                        coursesNotSet = false;
                        break;
                    }
                }

                String section = context.getString(R.string.portate);
                // Each cell draws its text margin/4 (2 pixels) below its top and is margin/2 (4
                // pixels) taller than its text, which gives the padding inside every box.
                y += margin;
                h = wrapText(section, pageWidth - margin / 2, pageHeight - margin / 2, boldPaint);
                drawWrappedText(section, canvas, margin + 2, y + margin / 4, boldPaint, h);
                y += h + margin / 2;
                // y has already moved past the title, so the box is placed back by the same h +
                // margin/2 to enclose it.
                drawBox(canvas, margin, y - h - margin / 2, pageWidth, h + margin / 2);

                if (coursesNotSet) {

                    // Column headers wrap to each column's width less margin/2, and both boxes
                    // take the taller of the two heights so the cells line up.
                    h = wrapText(quantityHeader, quantityWidth - margin / 2, pageHeight - margin / 2, boldPaint);
                    int h2 = h;
                    drawWrappedText(quantityHeader, canvas, margin + 2, y + margin / 4, boldPaint, h);
                    h = wrapText(sectionHeaderItemText, textColumnWidth - margin / 2, pageHeight - margin / 2, boldPaint);
                    drawWrappedText(sectionHeaderItemText, canvas, margin + quantityWidth + 2, y + margin / 4, boldPaint, h);
                    h = Math.max(h, h2);
                    drawBox(canvas, margin, y, quantityWidth, h + margin / 2);
                    drawBox(canvas, margin + quantityWidth, y, textColumnWidth, h + margin / 2);
                    y += h + margin / 2;

                    for (OrderItem it : foodItems) {
                        int h1 = wrapText(String.valueOf(it.getQuantity()), quantityWidth - margin / 2, pageHeight - margin / 2, paint);
                        drawWrappedText(String.valueOf(it.getQuantity()), canvas, margin + 2, y + margin / 4, paint, h1);

                        int h3 = wrapText(it.getDescription(), textColumnWidth - margin / 2, pageHeight - margin / 2, paint);
                        drawWrappedText(it.getDescription(), canvas, margin + quantityWidth + 2, y + margin / 4, paint, h3);
                        // Both cells of a row share the taller height, so a description that wraps
                        // to three lines makes the quantity box three lines tall too.
                        drawBox(canvas, margin, y, quantityWidth, Math.max(h1,h3) + margin / 2);
                        drawBox(canvas, margin + quantityWidth, y, textColumnWidth, Math.max(h1,h3) + margin / 2);
                        y += Math.max(h1,h3) + margin / 2;
                    }

                } else {
                    // Dishes are grouped by serving order into three lists at index serving order
                    // minus 1, so serving orders must lie from 1 to 3 or get throws
                    // IndexOutOfBoundsException.
                    ArrayList<ArrayList<Dish>> courses = new ArrayList<>(3);
                    courses.add(new ArrayList<>());
                    courses.add(new ArrayList<>());
                    courses.add(new ArrayList<>());

                    for (Dish dish : order.getDishes()) {
                        courses.get(dish.getServingOrder() - 1).add(dish);
                    }

                    // Courses print in order 1 to 3 and empty ones are skipped, each with its own
                    // title box, column header and rows; these titles get no extra margin above,
                    // unlike the food title.
                    for (int i = 1; i <= 3; i++) {
                        if (courses.get(i - 1).size() > 0) {
                            section = context.getString(R.string.uscita) + " " + i;
                            h = wrapText(section, pageWidth - margin / 2, pageHeight - margin / 2, boldPaint);
                            drawWrappedText(section, canvas, margin + 2, y + margin / 4, boldPaint, h);
                            drawBox(canvas, margin, y, pageWidth, h + margin / 2);
                            y += h + margin / 2;

                            h = wrapText(quantityHeader, quantityWidth - margin / 2, pageHeight - margin / 2, boldPaint);
                            int h2 = h;
                            drawWrappedText(quantityHeader, canvas, margin + 2, y + margin / 4, boldPaint, h);
                            h = wrapText(sectionHeaderItemText, textColumnWidth - margin / 2, pageHeight - margin / 2, boldPaint);
                            drawWrappedText(sectionHeaderItemText, canvas, margin + quantityWidth + 2, y + margin / 4, boldPaint, h);
                            h = Math.max(h, h2);
                            drawBox(canvas, margin, y, quantityWidth, h + margin / 2);
                            drawBox(canvas, margin + quantityWidth, y, textColumnWidth, h + margin / 2);
                            y += h + margin / 2;

                            // Rows come from formatting only this course's dishes, not from
                            // foodItems.
                            for (OrderItem it : ItemFormatter.formatDishes(context, courses.get(i - 1), printByCourse)) {
                                int h1 = wrapText(String.valueOf(it.getQuantity()), quantityWidth - margin / 2, pageHeight - margin / 2, paint);
                                drawWrappedText(String.valueOf(it.getQuantity()), canvas, margin + 2, y + margin / 4, paint, h1);

                                int h3 = wrapText(it.getDescription(), textColumnWidth - margin / 2, pageHeight - margin / 2, paint);
                                drawWrappedText(it.getDescription(), canvas, margin + quantityWidth + 2, y + margin / 4, paint, h3);
                                drawBox(canvas, margin, y, quantityWidth, Math.max(h1,h3) + margin / 2);
                                drawBox(canvas, margin + quantityWidth, y, textColumnWidth, Math.max(h1,h3) + margin / 2);
                                y += Math.max(h1,h3) + margin / 2;
                            }
                        }
                    }
                }
            }
            // Set even when there is no food, so a later drawPage in the same write skips this
            // block.
            sectionsPrinted = true;
        }

        // With one page the drinks follow the food; with two they fill page 1 alone, under the
        // repeated header.
        if ((pageCount == 1 || pageNumber == 1) && drinkItems.size() > 0) {

            String section = context.getString(R.string.bevande);
            y += margin;
            h = wrapText(section, pageWidth - margin / 2, pageHeight - margin / 2, boldPaint);
            drawWrappedText(section, canvas, margin + 2, y + margin / 4, boldPaint, h);
            y += h + margin / 2;
            drawBox(canvas, margin, y - h - margin / 2, pageWidth, h + margin / 2);

            h = wrapText(quantityHeader, quantityWidth - margin / 2, pageHeight - margin / 2, boldPaint);
            int h2 = h;
            drawWrappedText(quantityHeader, canvas, margin + 2, y + margin / 4, boldPaint, h);
            h = wrapText(sectionHeaderItemText, textColumnWidth - margin / 2, pageHeight - margin / 2, boldPaint);
            drawWrappedText(sectionHeaderItemText, canvas, margin + quantityWidth + 2, y + margin / 4, boldPaint, h);
            h = Math.max(h, h2);
            drawBox(canvas, margin, y, quantityWidth, h + margin / 2);
            drawBox(canvas, margin + quantityWidth, y, textColumnWidth, h + margin / 2);
            y += h + margin / 2;


            for (OrderItem it : drinkItems) {
                int h1 = wrapText(String.valueOf(it.getQuantity()), quantityWidth - margin / 2, pageHeight - margin / 2, paint);
                drawWrappedText(String.valueOf(it.getQuantity()), canvas, margin + 2, y + margin / 4, paint, h1);

                int h3 = wrapText(it.getDescription(), textColumnWidth - margin / 2, pageHeight - margin / 2, paint);
                drawWrappedText(it.getDescription(), canvas, margin + quantityWidth + 2, y + margin / 4, paint, h3);
                drawBox(canvas, margin, y, quantityWidth, Math.max(h1,h3) + margin / 2);
                drawBox(canvas, margin + quantityWidth, y, textColumnWidth, Math.max(h1,h3) + margin / 2);
                y += Math.max(h1,h3) + margin / 2;
            }

        }

        // Drawn below the last block with margin/2 of space and no box.
        if (guestCount > 0) {
            String text = context.getString(R.string.numero_coperti) + guestCount;
            h = wrapText(text, pageWidth, pageHeight, paint);
            drawWrappedText(text, canvas, margin, y + margin / 2, paint, h);
        }
    }

    /**
     * Strokes a 1-pixel rectangle from (x, y) of size w by h; neighbouring cells share an edge, so
     * both boxes stroke the same line there.
     */
    private void drawBox(Canvas canvas, int x, int y, int w, int h) {
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1);
        p.setAntiAlias(true);
        RectF r = new RectF(x, y, x + w, y + h);
        canvas.drawRect(r, p);
    }

    /**
     * Splits text into lines no wider than width, breaking at a newline or after the last space or
     * hyphen, and records their offsets after resetting lineCount and truncated. Returns the block
     * height in pixels: each line adds the rounded-up descent minus ascent, with leading between
     * lines. Stops and sets truncated when the next line would pass height, and returns 0 for
     * empty or blank text.
     */
    private int wrapText(String text, int width, int height, Paint paint) {
        int y = 0;

        Rect rect = new Rect();

        lineCount = 0;
        truncated = false;

        paint.getTextBounds("i", 0, 1, rect);
        // "i" serves as a narrow character, so this count is a generous first guess for the first
        // line; the measuring loop trims it.
        int maxCharCountPerLine = width / rect.width();

        int len = text.length();

        if (len > 0) {
            Paint.FontMetrics metrics = paint.getFontMetrics();
            int lineHeight = (int) Math.ceil(metrics.descent - metrics.ascent);

            int start = 0;
            int end = Math.min(maxCharCountPerLine, len);

            while (true) {
                // Leading newlines, returns, tabs and spaces are skipped, so no line starts blank.
                while (start < len) {
                    char ch = text.charAt(start);
                    if (ch != '\n' && ch != '\r' && ch != '\t' && ch != ' ') {
                        break;
                    }
                    start++;
                }

                // lastStart begins one past end so the loop runs at least once; it stops when a
                // pass leaves end unchanged, meaning text from start to end fits with no newline
                // inside, or when end reaches start.
                int lastStart = end + 1;
                while (end < lastStart && end > start) {
                    lastStart = end;
                    int m = text.indexOf("\n", start);
                    // Measure width to get correct text bounds
                    paint.getTextBounds(text, start, end, rect);
                    // For "Pasta al pomodoro" too wide for one line: end drops by one, the last
                    // space at 8 is chosen, end becomes 9, and on the next pass "Pasta al " fits,
                    // so end stays.
                    if ((m >= start && m < end) || rect.width() > width) {
                        end--;
                        if (m < start || m > end) {
                            // With no newline in range, the later of the last space and the last
                            // hyphen past start is the break; breaking after a hyphen keeps it on
                            // the line.
                            int m1 = text.lastIndexOf(" ", end);
                            int m2 = text.lastIndexOf("-", end);
                            if (m1 > start && (m2 < start || m1 > m2)) {
                                m = m1;
                            } else if (m2 > start) {
                                m = m2;
                            }
                        }
                        if (m >= start && m <= end) {
                            // If the character at end is itself a space or newline, the line stops
                            // at m instead of just after it.
                            if (text.charAt(end) != '\n' && text.charAt(end) != ' ') {
                                end = m + 1;
                            } else {
                                end = m;
                            }
                        }
                    }
                }

                // Only blank text remains or nothing fits, so no further line is recorded.
                if (start >= end)
                    break;

                boolean newline = false;
                // A trailing space or newline is dropped from the recorded line, so in the example
                // lineEnd is 8 and the line reads "Pasta al"; the last line of the text is kept
                // whole.
                if (end < len) {
                    char ch = text.charAt(end - 1);
                    if (ch == '\n' || ch == ' ') {
                        newline = true;
                    }
                }

                // Lines are recorded only while they fit, so the returned height never exceeds
                // height.
                if (y + lineHeight > height) {
                    truncated = true;
                    break;
                }

                lineStart[lineCount] = start;
                lineEnd[lineCount] = end - (newline ? 1 : 0);
                lineCount += 1;

                if (lineCount > 256) {
                    truncated = true;
                    break;
                }

                // Leading goes only between lines, matching the spacing drawWrappedText uses.
                if (y > 0) {
                    y += metrics.leading;
                }

                y += lineHeight;
                if (end >= len) {
                    break;
                }

                start = end;
                // Each later line first tries the whole rest of the text and is trimmed by the
                // loop above.
                end = len;
            }
        }
        return y;
    }


    /**
     * Reports one or two pages from a rough line estimate: food rows plus the added and removed
     * ingredients of each distinct dish.
     */
    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {

        // Each write makes its document, and takes its page size, from the last layout's attributes.
        printAttributes = newAttributes;

        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        int totalLines = foodItems.size();

        // Distinct dishes are kept by equals, comparing each dish with every one kept so far.
        ArrayList<Dish> uniqueDishes = new ArrayList<>();
        for (Dish dish : order.getDishes()) {
            boolean unique = true;
            for (Dish uniqueDish : uniqueDishes) {
                if (uniqueDish.equals(dish)) {
                    unique = false;
                    break;
                }
            }
            if (unique) uniqueDishes.add(dish);
        }

        for (Dish dish : uniqueDishes) {
            totalLines += dish.getAddedIngredients().size() + dish.getRemovedIngredients().size();
        }

        // Two pages only when the estimate passes 15 and there are drinks: 12 food rows and 4
        // ingredient changes give 16, hence two pages with drinks; without drinks it stays one
        // page however long the food list.
        pageCount = (totalLines > 15 && drinkItems.size() > 0) ? 2 : 1;

        PrintDocumentInfo info = new PrintDocumentInfo.Builder("doc.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pageCount).build();
        // Passing true tells the framework the layout changed, so it asks for a new write.
        callback.onLayoutFinished(info, true);
    }

    /**
     * Relies on onLayout having run, since it uses the saved attributes and pageCount.
     */
    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // A new document for every write, as preview and print each write once; reset so that it
        // draws the food sections again.
        pdfDocument = new PrintedPdfDocument(context, printAttributes);
        sectionsPrinted = false;
        // Every page from 0 to pageCount - 1 is rendered, and reported written.
        for (int i = 0; i < pageCount; i++) {
            // The check comes before the page is started, so no unfinished page is left when the
            // document is closed.
            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
                // The document is closed and dropped so the next write starts from nothing.
                pdfDocument.close();
                pdfDocument = null;
                return;
            }
            PdfDocument.Page page = pdfDocument.startPage(i);
            drawPage(page, i);
            pdfDocument.finishPage(page);
        }
        try {
            // The whole document goes to the destination file descriptor in one pass.
            pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
        } catch (IOException e) {
            // The finally block still closes the document, and no finish is reported after a
            // failure.
            callback.onWriteFailed(e.toString());
            return;
        } finally {
            pdfDocument.close();
            pdfDocument = null;
        }
        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
    }
}
