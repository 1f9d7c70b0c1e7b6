/*
 * Runs the main screen of a table-service ordering app: the login and sign-in screens, a four-tab
 * pager (tables, dishes, beverages, summary) and the order being put together. Tapping a table
 * tile selects it and loads its open bill into the order area. Dishes and beverages picked from
 * the catalog lists are kept as cards backed by the portate and beverages lists, and buildBill
 * turns those lists into a Bill, for takeaway in btnInviaComandaClick and for tables in
 * showOrderSummary. Background work runs as tasks through TaskRunner, and the public methods at
 * the end, such as showTables, showOrderSummary and onOrderSent, take the results. The venue
 * settings (cover charge, service percentage, font size, business details) arrive with the table
 * and takeaway loads and stay null until then. State that must survive recreation goes into the
 * bundle and into OrderViewModel.
 */
package com.zallerex.ordersmanager;

import app.dialogs.ItemNoteDialog;
import app.dialogs.MoveTableDialog;
import app.dialogs.OrderDetailsDialog;
import app.dialogs.OrderNoteDialog;
import app.dialogs.OrderSelectDialog;
import app.dialogs.TakeawayDialog;
import app.dialogs.DocumentAction;
import app.dialogs.IngredientsDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.zallerex.ordersmanager.Activities.AdditionalIngredients.AddIngredienteActivity;
import com.zallerex.ordersmanager.Activities.Beverages.AddBevandaActivity;
import com.zallerex.ordersmanager.Activities.Dishes.AddPortataActivity;
import com.zallerex.ordersmanager.Activities.KindBeverages.AddTipoBevandaActivity;
import com.zallerex.ordersmanager.Activities.KindDishes.AddTipoPortataActivity;
import com.zallerex.ordersmanager.Activities.Settings.SettingsActivity;
import com.zallerex.ordersmanager.Activities.Statistics.StatisticsActivity;
import com.zallerex.ordersmanager.Activities.Tables.AddTavoloActivity;
import com.zallerex.ordersmanager.Activities.Takeaway.TicketActivity;
import com.zallerex.ordersmanager.Services.SyncService;

import models.BeverageOrderLine;
import models.Bill;
import models.BillSummary;
import models.Beverage;
import models.BeverageCategory;
import models.Course;
import models.Dish;
import models.DishCategory;
import models.Guest;
import models.Ingredient;
import models.Order;
import models.Table;
import models.TakeawayInfo;
import models.UserAccount;

import app.database.dao.TableDao;
import app.database.dao.DrinkTypeDao;
import app.database.dao.CourseTypeDao;

import preferences.PreferencesUtils;
import storage.CatalogDatabase;
import pager.PagePageChangeListener;
import viewmodel.OrderViewModel;
import comparators.OrderComparator;
import comparators.TableComparator;
import tasks.TaskRunner;
import account.SessionTask;
import account.LoginTask;
import account.CheckEmailTask;
import account.RegisterTask;
import billing.CloseBillTask;
import billing.OpenTableTask;
import billing.SaveBillTask;
import billing.UpdateBillTask;
import billing.MoveBillTask;
import takeaway.TakeawayListTask;
import takeaway.TakeawayDetailsTask;
import takeaway.SendTakeawayTask;
import tables.LoadTablesTask;
import dishes.LoadPortateTask;
import drinks.LoadBeveragesTask;
import receipts.PrintBillTask;
import comanda.PrintComandaTask;

import app.print.BitmapUtils;
import app.print.DateUtils;
import app.print.IdGenerator;
import app.print.KeyboardUtils;
import app.print.LayoutUtils;
import app.print.PrinterUtils;
import app.print.StringUtils;

import adapters.BeverageExpandableAdapter;
import adapters.DishExpandableAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity {
    /**
     * Read from preferences in checkLoginState and passed to nearly every task and started
     * activity; empty means no one is logged in, which sends checkLoginState to the select screen.
     */
    public String userId;
    private String waiterName;
    /**
     * Stored by onLicenseChecked and shown on the account screen by onOptionsItemSelected, but
     * only when it is above 0.
     */
    private int licenseDaysLeft;
    /**
     * Tables as last delivered to showTables, which sorts them in place; findTableByNumber
     * searches this list to turn a tile number into a Table record.
     */
    private ArrayList<Table> tables;
    /**
     * Open bill summaries for numbered tables only: showTables strips the takeaway summary (table
     * number -1) before storing the list here, and onTableSelected and loadTableView look up bills
     * in it.
     */
    private ArrayList<BillSummary> tableBills;
    /**
     * Summaries handed over by onOrderSent; loadTables passes them to the next LoadTablesTask once
     * and then sets this field back to null.
     */
    private ArrayList<BillSummary> pendingBills;
    /**
     * Takeaway orders last drawn by showTakeawayBills, offered by the takeaway dialogs for
     * printing and settling; loadTableView sets it to null when a numbered table is opened.
     */
    private ArrayList<TakeawayInfo> takeawayBills;
    /**
     * The tile currently drawn blue in the tables grid; onTableSelected recolors it when another
     * tile is picked, and onSaveInstanceState keeps its id in the view model.
     */
    private LinearLayout selectedTableView;
    private String businessName;
    private String businessAddress;
    private String businessPhone;
    private Boolean showTableNames;
    private Boolean scaleIngredientCost;
    /**
     * Whether catalog groups open fully without a search; read from the espandiMenu preference in
     * showMainScreen, default true.
     */
    private boolean expandMenu;
    /**
     * Set when the account screen replaces the main layout, so onBackPressed rebuilds the main
     * screen instead of leaving the activity.
     */
    private boolean inSettings;
    /**
     * Category maps cached by getPortataCatalog and getBeverageCatalog; null or empty maps are
     * loaded again from the DAO on the next call.
     */
    private HashMap<String, DishCategory> portateCatalog;
    private HashMap<String, BeverageCategory> beverageCatalog;
    /**
     * Obtained in onCreate; onSaveInstanceState stores the lists and the selected tile id in it
     * and onRestoreInstanceState reads them back.
     */
    private OrderViewModel orderViewModel;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    /**
     * These boxed settings stay null until showTables, showTakeawayBills or onRestoreInstanceState
     * set them; closeTableBill, btnStampaContoClick and showComandaSelection check for null and do
     * nothing until they are present.
     */
    private Boolean coverChargeEnabled = null;
    private Double coverCost = null;
    private Boolean serviceEnabled = null;
    private Integer servicePercent = null;
    private Integer fontSize = null;
    /**
     * Dish lines of the order being composed, one card each in grdPortate; cards hold the same
     * objects, buildBill reads them and resetOrder clears the list in place.
     */
    private ArrayList<Dish> portate = new ArrayList<Dish>();
    /**
     * Beverage lines of the order being composed, one card each in grdBevande, kept in step by
     * addBeverage, refreshBeverages and removeBeverageFromOrder.
     */
    private ArrayList<BeverageOrderLine> beverages = new ArrayList<BeverageOrderLine>();
    /**
     * The chosen table number as text, the tavolo_asporto string for takeaway, or empty when
     * nothing is chosen; methods compare against the takeaway string before parsing it with
     * Integer.parseInt.
     */
    private String selectedTable = "";
    /**
     * The takeaway details below are copied from the input boxes when the tables tab is left or
     * state is saved, and written back into those boxes by showTables.
     */
    private String customerName = "";
    private String pickupTime = "";
    private String pickupPhone = "";
    private String takeawayAddress = "";
    /**
     * Cover count as text, empty meaning none entered yet; btnAggiungiCopertoClick treats empty as
     * 0 and showOrderSummary turns the number into Guest records.
     */
    private String covers = "";

    /*region Order logic*/

    private boolean validateOrderInput() {
        // Collects one message per failed rule, each followed by a newline: a table must be
        // chosen, and for takeaway a customer name as well. Example: takeaway chosen with an empty
        // name gives one message, a toast and false.
        boolean isValid = true;
        String errorMessage = "";

        // The customer-name rule is only checked once a table is set, so at most one of the two
        // messages is ever produced here.
        if (!StringUtils.isNotEmpty(selectedTable)) {
            errorMessage += getString(R.string.selezionare_tavolo) + "\n";
            isValid = false;
        } else if (selectedTable.equals(getString(R.string.tavolo_asporto)) && !StringUtils.isNotEmpty(customerName)) {
            errorMessage += getString(R.string.digitare_nominativo_cliente) + "\n";
            isValid = false;
        }

        // Drops the newline after the last message so the toast has no trailing blank line.
        if (!errorMessage.isEmpty()) {
            errorMessage = errorMessage.substring(0, errorMessage.length() - 1);
        }

        if (!isValid) {
            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
        }

        return isValid;
    }

    private void resetOrder() {
        // Clears every part of the current order: table lists, selection, takeaway fields, covers,
        // dish and beverage lines, input boxes and the order area. The lists are cleared in place
        // rather than replaced, so every other reference to the same list objects sees them empty
        // as well.
        if (tables != null) {
            tables.clear();
        }
        if (tableBills != null) {
            tableBills.clear();
        }
        selectedTableView = null;
        selectedTable = "";
        customerName = "";
        pickupTime = "";
        pickupPhone = "";
        takeawayAddress = "";
        covers = "";

        // A null list is replaced by a fresh one so that later addPortata and addBeverage calls
        // have a list to append to.
        if (portate != null) {
            portate.clear();
        } else {
            portate = new ArrayList<>();
        }

        if (beverages != null) {
            beverages.clear();
        } else {
            beverages = new ArrayList<>();
        }

        // Selecting tab 0 while another tab is current fires onTabSelected from setupViewPager,
        // which reloads the tables; if tab 0 is already current, TabLayout reports a reselect,
        // which is handled as a no-op.
        if (this.tabLayout != null) {
            TabLayout.Tab tableTab = this.tabLayout.getTabAt(0);
            if (tableTab != null) {
                tableTab.select();
            }
        }

        // Empties the four takeaway boxes, the minutes box and both catalog search boxes, so the
        // next order and the next catalog load start blank.
        LayoutUtils.setText(findViewById(R.id.edtNominativoCliente), "");
        LayoutUtils.setText(findViewById(R.id.edtOraAsporto), "");
        LayoutUtils.setText(findViewById(R.id.edtTelefonoAsporto), "");
        LayoutUtils.setText(findViewById(R.id.edtIndirizzoAsporto), "");
        LayoutUtils.setText(findViewById(R.id.edtMinutiAsporto), "");
        LayoutUtils.setText(findViewById(R.id.edtCercaPortate), "");
        LayoutUtils.setText(findViewById(R.id.edtCercaBevande), "");

        // Hides and empties the order area, then hides the customer section, the covers row and
        // the bill operations, and resets the cover display to the zero string.
        LinearLayout linearLayout = findViewById(R.id.lnrOrdinazione);
        if (linearLayout != null) {
            linearLayout.removeAllViewsInLayout();
            linearLayout.setVisibility(View.GONE);
        }

        linearLayout = findViewById(R.id.lnrNominativoCliente);
        if (linearLayout != null) {
            linearLayout.setVisibility(View.GONE);
        }

        TextView textView = findViewById(R.id.txvCoperti);
        if (textView != null) {
            textView.setText(getString(R.string.zero));
        }

        linearLayout = findViewById(R.id.lnrCoperti);
        if (linearLayout != null) {
            linearLayout.setVisibility(View.GONE);
        }

        linearLayout = findViewById(R.id.lnrOperazioniConto);
        if (linearLayout != null) {
            linearLayout.setVisibility(View.GONE);
        }

        // Print boxes go back to checked and enabled and served boxes to unchecked, undoing what
        // chkEvasaPortateClick and chkEvasaBevandeClick may have changed.
        LayoutUtils.setChecked(findViewById(R.id.chkStampaPortate), true);
        LayoutUtils.setChecked(findViewById(R.id.chkStampaBevande), true);
        LayoutUtils.setChecked(findViewById(R.id.chkEvasaPortate), false);
        LayoutUtils.setChecked(findViewById(R.id.chkEvasaBevande), false);

        View checkBox = findViewById(R.id.chkStampaPortate);
        if (checkBox != null) {
            checkBox.setEnabled(true);
        }

        checkBox = findViewById(R.id.chkStampaBevande);
        if (checkBox != null) {
            checkBox.setEnabled(true);
        }
    }

    private void refreshSummary() {
        // Rebuilds the summary tab from the lines in portate and beverages, the ones still being
        // composed: a title, the lines, then their total. With no table chosen it only shows the
        // select-a-table message.
        LinearLayout linearLayout = findViewById(R.id.lnrRiepilogo);

        if (!selectedTable.isEmpty()) {
            if (linearLayout != null) {
                linearLayout.removeAllViewsInLayout();

                String riepilogoTitle;
                // Takeaway title: the asporto_per string and the customer name, then " - " with
                // the ora string and time when set, and phone and address on their own lines when
                // set.
                if (selectedTable.equals(getString(R.string.tavolo_asporto))) {
                    riepilogoTitle = getString(R.string.asporto_per) + customerName;
                    riepilogoTitle = riepilogoTitle + (pickupTime != null && !pickupTime.isEmpty() ? " - " + getString(R.string.ora) + pickupTime : "");
                    riepilogoTitle = riepilogoTitle + ((pickupPhone != null && !pickupPhone.isEmpty()) ? "\n" + getString(R.string.telefono_asporto) + " " + pickupPhone : "");
                    riepilogoTitle = riepilogoTitle + ((takeawayAddress != null && !takeawayAddress.isEmpty()) ? "\n" + getString(R.string.indirizzo_asporto) + " " + takeawayAddress : "");
                } else {
                    // The table record is fetched by number only for its name; when names are
                    // turned off, the record is missing or its name is empty, the title shows the
                    // number and the cover count alone.
                    Table selectedTableObj = TableDao.findByNumber(this, Integer.parseInt(selectedTable));
                    if (!this.showTableNames || selectedTableObj == null || selectedTableObj.getName().isEmpty()) {
                        riepilogoTitle = getString(R.string.tavolo_numero_formatted, selectedTable) + getString(R.string.coperti) + covers;
                    } else {
                        riepilogoTitle = getString(R.string.tavolo_numero_formatted, selectedTable) + " - " + selectedTableObj.getName() + " -" + getString(R.string.coperti) + covers;
                    }
                }

                LayoutUtils.addText(this, linearLayout, riepilogoTitle, 14.0f, true);

                // The running total starts at 0.0; LayoutUtils.addItemsAndGetTotal draws a row per
                // line and returns the sum, which the total row then shows.
                double total = LayoutUtils.addItemsAndGetTotal(linearLayout, waiterName, scaleIngredientCost, portate, beverages, this, 0.0d);

                LayoutUtils.addRow(this, linearLayout, getString(R.string.totale), "", "\n" + total + getString(R.string.valuta), 14.0f, true);
            }
        } else if (linearLayout != null) {
            linearLayout.removeAllViewsInLayout();
            LayoutUtils.addText(this, linearLayout, getString(R.string.selezionare_tavolo), 14.0f, true);
        }
    }

    private Bill buildBill(Order order) {
        // Turns the composed lines into one Bill for the given order, with a fresh id, the current
        // user and waiter, and both dates set to now. The served and print check boxes are read at
        // this moment, so their state when sending decides served dates and printed flags.
        Bill bill = new Bill();
        bill.setId(IdGenerator.generate());
        bill.setOrderId(order.getId());
        bill.setUserId(userId);
        bill.setCreationDate(new Date());
        bill.setLastUpdate(new Date());
        bill.setWaiter(waiterName);

        CheckBox chkEvasaPortate = findViewById(R.id.chkEvasaPortate);
        CheckBox chkEvasaBevande = findViewById(R.id.chkEvasaBevande);

        // A check box that is not found counts as unchecked, so no served date is set.
        boolean dishesCompleted = chkEvasaPortate != null && chkEvasaPortate.isChecked();
        boolean beveragesCompleted = chkEvasaBevande != null && chkEvasaBevande.isChecked();

        if (portate != null) {
            for (Dish portata : portate) {
                // This clears the ingredient references on the dish objects in portate themselves,
                // not on copies. The Course stays, because the dish cards still show these lines
                // when sending fails.
                for (Ingredient ingrediente : portata.getAddedIngredients()) {
                    ingrediente.setAdditionalIngredient(null);
                }

                for (Ingredient ingrediente : portata.getRemovedIngredients()) {
                    ingrediente.setAdditionalIngredient(null);
                }

                // A single line goes into the bill as the very same object held in portate, so its
                // card's line now carries this bill id and served date too.
                if (portata.getQuantity() == 1) {
                    portata.setBillId(bill.getId());

                    if (dishesCompleted) {
                        portata.setServedDate(new Date());
                    }

                    bill.getDishes().add(portata);
                } else {
                    // a line with quantity > 1 is split into single-unit lines
                    for (int i = 0; i < portata.getQuantity(); i++) {
                        // Example: a line with quantity 3 becomes three Dish objects, each with a
                        // fresh id and quantity 1, sharing course id, ingredients, note and
                        // serving order; the original line itself is not put into the bill.
                        Dish portataDuplicata = new Dish();
                        portataDuplicata.setBillId(bill.getId());
                        portataDuplicata.setId(IdGenerator.generate());
                        portataDuplicata.setCourseId(portata.getCourseId());
                        portataDuplicata.setUserId(portata.getUserId());
                        portataDuplicata.setAddedIngredients(portata.getAddedIngredients());
                        portataDuplicata.setRemovedIngredients(portata.getRemovedIngredients());
                        portataDuplicata.setDeleted(false);
                        // The creation date is copied from the original, so each copy keeps the
                        // time the dish was picked; the served date is the only new time set on
                        // it.
                        portataDuplicata.setCreationDate(portata.getCreationDate());
                        portataDuplicata.setNote(portata.getNote());
                        portataDuplicata.setServingOrder(portata.getServingOrder());
                        portataDuplicata.setQuantity(1);

                        if (dishesCompleted) {
                            portataDuplicata.setServedDate(new Date());
                        }

                        bill.getDishes().add(portataDuplicata);
                    }
                }
            }
        }

        if (beverages != null) {

            for (BeverageOrderLine bevanda : beverages) {
                // The original line in beverages keeps its Beverage for the cards, should sending
                // fail. The copies below carry only beverageId.
                if (bevanda.getQuantity() == 1) {
                    // Mirrors the dish case: a single beverage line joins the bill as the same
                    // object held in beverages.
                    bevanda.setBillId(bill.getId());

                    if (beveragesCompleted) {
                        bevanda.setServedDate(new Date());
                    }

                    bill.getBeverages().add(bevanda);
                } else {
                    // Example: quantity 2 gives two lines with fresh ids, quantity 1 and the
                    // original's creation date and note; the original line is not put into the
                    // bill.
                    for (int i = 0; i < bevanda.getQuantity(); i++) {
                        BeverageOrderLine nuovaBevanda = new BeverageOrderLine();
                        nuovaBevanda.setBillId(bill.getId());
                        nuovaBevanda.setId(IdGenerator.generate());
                        nuovaBevanda.setBeverageId(bevanda.getBeverageId());
                        nuovaBevanda.setUserId(bevanda.getUserId());
                        nuovaBevanda.setDeleted(false);
                        nuovaBevanda.setCreationDate(bevanda.getCreationDate());
                        nuovaBevanda.setNote(bevanda.getNote());
                        nuovaBevanda.setQuantity(1);

                        if (beveragesCompleted) {
                            nuovaBevanda.setServedDate(new Date());
                        }

                        bill.getBeverages().add(nuovaBevanda);
                    }
                }
            }
        }

        CheckBox chkStampaPortate = findViewById(R.id.chkStampaPortate);
        CheckBox chkStampaBevande = findViewById(R.id.chkStampaBevande);

        // A printed flag is true only when its box exists and is unchecked, so leaving Print
        // unchecked records that part of the bill as already printed; a missing box gives false.
        bill.setDishesPrinted(chkStampaPortate != null && !chkStampaPortate.isChecked());
        bill.setBeveragesPrinted(chkStampaBevande != null && !chkStampaBevande.isChecked());

        return bill;
    }

    public void resetOrderView() {
        // Clears the order and reloads the tables without keeping covers; restoreTableView
        // performs the same two steps.
        resetOrder();
        loadTables(false);
    }

    public void btnAggiungiCopertoClick(View view) {
        // Increments covers, treating empty as 0, and shows the result; for example an empty count
        // becomes "1" and "4" becomes "5".
        int x = 0;
        TextView textView = findViewById(R.id.txvCoperti);
        if (this.covers != null && !this.covers.isEmpty()) {
            x = Integer.parseInt(this.covers);
        }
        this.covers = String.valueOf(++x);
        textView.setText(this.covers);
    }

    public void btnRimuoviCopertoClick(View view) {
        // Reads the count from the displayed text rather than from covers and stops at 0, so
        // covers is only written when a decrement happens; "1" becomes "0" and a further tap does
        // nothing.
        TextView textView = findViewById(R.id.txvCoperti);
        int x = Integer.parseInt(textView.getText().toString());
        if (x > 0) {
            this.covers = String.valueOf(--x);
            textView.setText(this.covers);
        }
    }

    public void btnInviaComandaClick(View view) {
        // Nothing is sent when validation fails. The button is disabled while sending, and
        // onOrderSent is the method here that enables btnInviaComanda again, on success and on
        // failure.
        if (validateOrderInput()) {
            view.setEnabled(false);

            if (this.selectedTable.equals(getString(R.string.tavolo_asporto))) {
                // Takeaway: builds a TakeawayInfo linked to a fresh Order through the order id,
                // attaches one bill from buildBill to that order and sends everything in one
                // SendTakeawayTask.
                TakeawayInfo asporto = new TakeawayInfo();
                asporto.setId(IdGenerator.generate());
                asporto.setCustomerName(this.customerName);
                asporto.setPickupTime(this.pickupTime);
                asporto.setPhone(this.pickupPhone);
                asporto.setAddress(this.takeawayAddress);
                Order order = new Order();
                order.setId(IdGenerator.generate());
                order.setUserId(userId);
                order.setCreationDate(new Date());
                asporto.setOrderId(order.getId());
                asporto.setOrder(order);
                asporto.setUserId(userId);
                asporto.setCreationDate(new Date());
                Bill bill = buildBill(order);
                asporto.getOrder().getBills().add(bill);

                SendTakeawayTask task = new SendTakeawayTask(this, asporto);
                new TaskRunner(task).run();
            } else {
                // Numbered table: runs OpenTableTask with both flags false, where loadTableView
                // passes true and keepCovers; no bill is built in this method for a table.
                OpenTableTask task = new OpenTableTask(this, userId, Integer.parseInt(selectedTable), false, false);
                new TaskRunner(task).run();
            }
        }
    }

    public void btnSpostaContoClick(View view) {
        // The dialog is given the id of the selected table's Table record, found in tables by its
        // displayed number; moveBill takes a source and a target table id.
        MoveTableDialog dialog = new MoveTableDialog();
        dialog.currentTableId = findTableByNumber(tables, Integer.parseInt(this.selectedTable)).getId();
        dialog.show(getSupportFragmentManager(), "SpostaContoDialogFragment");
    }

    public void btnAnnullaComandaClick(View view) {
        resetOrder();
    }

    public void btnStampaComandaClick(View view) {
        // For takeaway, the takeaway dialog lists takeawayBills with the print-order action; for a
        // numbered table, PrintComandaTask is started with the parsed table number.
        if (selectedTable != null && !selectedTable.isEmpty()) {
            if (selectedTable.equals(getString(R.string.tavolo_asporto))) {
                TakeawayDialog dialog = new TakeawayDialog();
                dialog.configure(this, takeawayBills, DocumentAction.STAMPACOMANDA);
                dialog.show(getSupportFragmentManager(), "SelezionaAsportoDialogFragment");
            } else {
                PrintComandaTask task = new PrintComandaTask(this, userId, Integer.parseInt(selectedTable));
                new TaskRunner(task).run();
            }
        }
    }

    public void btnPagaClick(View view) {
        // Takeaway orders go to the takeaway dialog with the settle action; a table asks for
        // confirmation first, and only the positive button reaches closeTableBill through
        // onClearOrderConfirmed.
        if (selectedTable != null && !selectedTable.isEmpty()) {
            if (selectedTable.equals(getString(R.string.tavolo_asporto))) {
                TakeawayDialog dialog = new TakeawayDialog();
                dialog.configure(this, takeawayBills, DocumentAction.SALDA);
                dialog.show(getSupportFragmentManager(), "SelezionaAsportoDialogFragment");
            } else {
                DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                    onClearOrderConfirmed(dialog, which);
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.conferma_pagamento_conto))
                        .setPositiveButton(getString(R.string.si), dialogClickListener)
                        .setNegativeButton(getString(R.string.no), dialogClickListener).show();
            }
        }
    }

    public void chkEvasaPortateClick(View v) {
        // Marking dishes as served unchecks and disables their print box, so buildBill then
        // records the dishes as printed; clearing the served box enables the print box again but
        // leaves it unchecked.
        CheckBox chkEvasaPortate = (CheckBox) v;
        CheckBox chkStampaPortate = findViewById(R.id.chkStampaPortate);
        boolean isChecked = chkEvasaPortate.isChecked();

        if (isChecked) {
            if (chkStampaPortate == null) {
                return;
            }
            chkStampaPortate.setChecked(false);
        }

        chkStampaPortate.setEnabled(!isChecked);
    }

    public void chkEvasaBevandeClick(View v) {
        // Applies the same rule to beverages as chkEvasaPortateClick applies to dishes.
        CheckBox chkEvasaBevande = (CheckBox) v;
        CheckBox chkStampaBevande = findViewById(R.id.chkStampaBevande);
        boolean isChecked = chkEvasaBevande.isChecked();

        if (isChecked) {
            if (chkStampaBevande == null) {
                return;
            }
            chkStampaBevande.setChecked(false);
        }

        chkStampaBevande.setEnabled(!isChecked);
    }

    private void onClearOrderConfirmed(DialogInterface dialog, int which) {
        // Only BUTTON_POSITIVE acts; the negative button just lets the dialog close.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                closeTableBill();
                break;
        }
    }

    private void closeTableBill() {
        // Runs only when a table is chosen and all four cover and service settings have arrived;
        // otherwise confirming payment does nothing. btnPagaClick has already ruled out takeaway,
        // so selectedTable is a number here.
        if (!selectedTable.isEmpty() && coverChargeEnabled != null && coverCost != null && serviceEnabled != null && servicePercent != null) {
            int numero = Integer.parseInt(selectedTable);
            CloseBillTask task = new CloseBillTask(this, userId, numero, coverChargeEnabled, coverCost, serviceEnabled, servicePercent, scaleIngredientCost);
            new TaskRunner(task).run();
        }
    }

    public void btnStampaContoClick(View view) {
        // Besides the cover and service settings this also needs fontSize. For a table, the number
        // is parsed inside a try block, so text that is not a number leaves it null and nothing is
        // printed.
        if (selectedTable != null && !selectedTable.isEmpty() && coverChargeEnabled != null && coverCost != null && serviceEnabled != null && servicePercent != null && fontSize != null) {
            if (selectedTable.equals(getString(R.string.tavolo_asporto))) {
                TakeawayDialog dialog = new TakeawayDialog();
                dialog.configure(this, takeawayBills, DocumentAction.STAMPACONTO);
                dialog.show(getSupportFragmentManager(), "SelezionaAsportoDialogFragment");
            } else {
                Integer selectedTableNumber = null;
                try {
                    selectedTableNumber = Integer.valueOf(selectedTable);
                } catch (Exception ignored) {
                }

                if (selectedTableNumber != null) {
                    PrintBillTask task = new PrintBillTask(this, userId, selectedTableNumber, fontSize, businessName, businessAddress, businessPhone, coverChargeEnabled, coverCost, serviceEnabled, servicePercent, showTableNames, scaleIngredientCost);
                    new TaskRunner(task).run();
                }
            }
        }
    }

    private void onTableSelected(View view) {
        // Tile labels are "number" or "number - name" as built in showTables, so the part before
        // the first hyphen, trimmed, is the number; "12 - Terrace" gives "12".
        String dati[] = ((TextView) view.findViewById(R.id.txvUcTavolo)).getText().toString().split("-");
        String numeroTavolo = dati[0].trim();

        // Tapping the already selected tile again keeps the covers entered on screen instead of
        // resetting them.
        boolean keepCovers = selectedTable != null && selectedTable.equals(numeroTavolo);

        selectedTable = numeroTavolo;

        // The previous tile loses its blue: red for takeaway, coral when its table has an open
        // bill in tableBills, black otherwise.
        if (selectedTableView != null) {
            dati = ((TextView) selectedTableView.findViewById(R.id.txvUcTavolo)).getText().toString().split("-");
            int resourceId;
            String tableValue = dati[0].trim();
            if (tableValue.equals(getString(R.string.tavolo_asporto))) {
                resourceId = R.drawable.background_tavolo_red;
            } else {
                if (findBillByTable(tableBills, Integer.parseInt(tableValue)) != null) {
                    resourceId = R.drawable.background_tavolo_coral;
                } else {
                    resourceId = R.drawable.background_tavolo_black;
                }
            }
            selectedTableView.setBackgroundResource(resourceId);
        }

        // The order area is loaded before the new tile is colored and remembered as
        // selectedTableView.
        loadTableView(numeroTavolo, keepCovers);

        view.setBackgroundResource(R.drawable.background_tavolo_blue);
        selectedTableView = (LinearLayout) view;
    }

    private BillSummary findBillByTable(ArrayList<BillSummary> bills, int tableId) {
        // Linear search returning the first summary with the given table number, or null;
        // showTables calls it with -1 to find the takeaway summary.
        BillSummary result = null;

        for (BillSummary bill : bills) {
            if (bill.getTableNumber() == tableId) {
                result = bill;
                break;
            }
        }

        return result;
    }

    private BillSummary findTableBill(ArrayList<BillSummary> bills, int tableId) {
        // Same search and result as findBillByTable, written with an early return; showTables uses
        // it per tile.
        for (BillSummary bill : bills) {
            if (bill.getTableNumber() == tableId) {
                return bill;
            }
        }
        return null;
    }

    private Table findTableByNumber(ArrayList<Table> tables, int id) {
        // Matches on getNumber, the number shown on the tile, and returns the Table so callers can
        // use its id; null when no table has that number.
        Table resultado = null;

        for (Table table : tables) {
            if (table.getNumber() == id) {
                resultado = table;
                break;
            }
        }

        return resultado;
    }

    private void loadTableView(String numeroTavolo, boolean keepCovers) {
        // Sets up the order area for the chosen tile. Takeaway shows the customer fields, hides
        // and clears covers and loads the takeaway list. A numbered table with an open bill runs
        // OpenTableTask with true and keepCovers; one without a bill empties the order area and
        // shows either the kept covers or zero.
        LinearLayout lnrOrdinazione = findViewById(R.id.lnrOrdinazione);
        LinearLayout lnrNominativoCliente = findViewById(R.id.lnrNominativoCliente);
        LinearLayout lnrCoperti = findViewById(R.id.lnrCoperti);

        if (numeroTavolo.equals(getString(R.string.tavolo_asporto))) {
            lnrNominativoCliente.setVisibility(View.VISIBLE);
            lnrCoperti.setVisibility(View.GONE);

            covers = "";

            TakeawayListTask task = new TakeawayListTask(this, userId, coverChargeEnabled, coverCost, serviceEnabled, servicePercent, fontSize, businessName, businessAddress, businessPhone, showTableNames, scaleIngredientCost);
            new TaskRunner(task).run();

        } else {
            // Dropped when a numbered table is opened; showTakeawayBills fills it again when
            // takeaway is chosen.
            takeawayBills = null;

            KeyboardUtils.hideKeyboard(this, getCurrentFocus());

            lnrNominativoCliente.setVisibility(View.GONE);
            lnrCoperti.setVisibility(View.VISIBLE);

            BillSummary conto = findBillByTable(tableBills, Integer.parseInt(numeroTavolo));

            if (conto != null) {
                OpenTableTask task = new OpenTableTask(this, userId, Integer.parseInt(numeroTavolo), true, keepCovers);
                new TaskRunner(task).run();

                lnrOrdinazione.setVisibility(View.VISIBLE);
                findViewById(R.id.lnrOperazioniConto).setVisibility(View.VISIBLE);
                findViewById(R.id.btnSpostaConto).setVisibility(View.VISIBLE);
            } else {
                lnrOrdinazione.removeAllViewsInLayout();
                lnrOrdinazione.setVisibility(View.GONE);
                findViewById(R.id.lnrOperazioniConto).setVisibility(View.GONE);
                // With keepCovers true the count typed before the second tap is kept and shown;
                // otherwise covers is cleared and the zero string is shown.
                if (!keepCovers) {
                    covers = "";
                }
                ((TextView) findViewById(R.id.txvCoperti)).setText(keepCovers ? covers : getString(R.string.zero));
            }
        }
    }

    /*endregion*/

    /*region Portate logic*/

    private void setupViewPager() {
        // Wires the four-page pager to the tab strip: titles come from configureTabTitle, page
        // changes are also reported to PagePageChangeListener, and tab selection drives the data
        // reloads below.
        MainPagerAdapter pagerAdapter = new MainPagerAdapter(this);

        viewPager = findViewById(R.id.container);

        if (viewPager != null) {
            // With four pages, an offscreen limit of 3 keeps every page's views alive once
            // created, which lets findViewById reach grids and boxes on pages not in view, as
            // resetOrder and showTables do.
            viewPager.setOffscreenPageLimit(3);
            viewPager.setAdapter(pagerAdapter);

            tabLayout = findViewById(R.id.tabs);
            if (tabLayout != null) {
                viewPager.registerOnPageChangeCallback(new PagePageChangeListener(this));
                new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
                    configureTabTitle(tab, position);
                }).attach();
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        // Each tab reloads its content when selected: the tables without keeping
                        // covers, the dish or beverage catalog with its current search text, or
                        // the summary.
                        switch (tab.getPosition()) {
                            case 0:
                                loadTables(false);
                                break;
                            case 1:
                                loadPortate();
                                break;
                            case 2:
                                loadBeverages();
                                break;
                            case 3:
                                refreshSummary();
                                break;
                        }

                        // The keyboard is hidden on every tab but the tables tab, which holds the
                        // takeaway input boxes.
                        switch (tab.getPosition()) {
                            case 1:
                            case 2:
                            case 3:
                                KeyboardUtils.hideKeyboard(MainActivity.this, getCurrentFocus());
                                break;
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        switch (tab.getPosition()) {
                            case 0:
                                // keep the takeaway fields typed on the tables tab
                                EditText customerName = findViewById(R.id.edtNominativoCliente);
                                if (customerName != null) {
                                    MainActivity.this.customerName = customerName.getText().toString();
                                }

                                // Example: hour "19" and minutes "5" give "19:05"; empty minutes
                                // give "19"; an empty hour clears pickupTime whatever the minutes
                                // box holds.
                                EditText orarioAsporto = findViewById(R.id.edtOraAsporto);
                                if (orarioAsporto != null && !orarioAsporto.getText().toString().isEmpty()) {
                                    StringBuilder builder = new StringBuilder();
                                    builder.append(orarioAsporto.getText().toString());
                                    EditText minutiAsporto = findViewById(R.id.edtMinutiAsporto);
                                    if (minutiAsporto != null && !minutiAsporto.getText().toString().isEmpty()) {
                                        builder.append(":");
                                        builder.append(minutiAsporto.getText().length() == 1 ? "0" + minutiAsporto.getText().toString() : minutiAsporto.getText().toString());
                                    }
                                    pickupTime = builder.toString();
                                } else {
                                    pickupTime = "";
                                }

                                // An empty phone or address box clears the stored value, so the
                                // fields match the boxes after leaving the tab.
                                EditText telefonoAsporto = findViewById(R.id.edtTelefonoAsporto);
                                if (telefonoAsporto != null && !telefonoAsporto.getText().toString().isEmpty()) {
                                    pickupPhone = telefonoAsporto.getText().toString();
                                } else {
                                    pickupPhone = "";
                                }

                                EditText indirizzoAsporto = findViewById(R.id.edtIndirizzoAsporto);
                                if (indirizzoAsporto != null && !indirizzoAsporto.getText().toString().isEmpty()) {
                                    takeawayAddress = indirizzoAsporto.getText().toString();
                                } else {
                                    takeawayAddress = "";
                                }
                                break;
                        }
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }
                });
            }
        }
    }

    private void configureTabTitle(TabLayout.Tab tab, int position) {
        // Positions must match those used in onTabSelected and onRestoreInstanceState: 0 tables, 1
        // dishes, 2 beverages, 3 summary.
        switch (position) {
            case 0:
                tab.setText(getString(R.string.tavoli));
                break;
            case 1:
                tab.setText(getString(R.string.portate));
                break;
            case 2:
                tab.setText(getString(R.string.bevande));
                break;
            case 3:
                tab.setText(getString(R.string.riepilogo));
                break;
        }
    }

    public void loadPortate() {
        // Starts the catalog load with the search text and the dish category map, then at once
        // redraws the cards of dishes already chosen; showPortateList is the method that draws the
        // catalog list.
        EditText edtCercaPortate = findViewById(R.id.edtCercaPortate);
        String criterioRicerca = edtCercaPortate == null ? "" : edtCercaPortate.getText().toString();
        LoadPortateTask task = new LoadPortateTask(this, criterioRicerca, getPortataCatalog());
        new TaskRunner(task).run();
        refreshPortate();
    }

    private void refreshPortate() {
        // Rebuilds every dish card from portate, keeping cards and lines one to one; a null list
        // is replaced by an empty one and nothing is drawn.
        if (portate != null) {
            FlexboxLayout tableLayout = findViewById(R.id.grdPortate);
            if (tableLayout != null) {
                tableLayout.removeAllViewsInLayout();
                LayoutInflater inflater = getLayoutInflater();
                for (Dish portata : portate) {
                    addPortataCard(tableLayout, inflater, portata);
                }
            }
        } else {
            portate = new ArrayList<>();
        }
    }

    private void addPortataCard(FlexboxLayout tableLayout, LayoutInflater inflater, Dish portata) {
        // Builds one uc_portata card bound to the given Dish object. The listeners capture that
        // object, so quantity, serving order, ingredients and notes changed on the card change the
        // line in portate directly.
        if (tableLayout != null && inflater != null && portata != null) {
            View itemView = inflater.inflate(R.layout.uc_portata, tableLayout, false);

            if (itemView != null) {
                ImageView image = itemView.findViewById(R.id.imgUcPortata);
                TextView txtQuantita = itemView.findViewById(R.id.txvQuantita);
                ImageButton btnMinus = itemView.findViewById(R.id.btnMinus);
                ImageButton btnPlus = itemView.findViewById(R.id.btnPlus);
                RadioButton uscita1 = itemView.findViewById(R.id.rdbUscita1);
                RadioButton uscita2 = itemView.findViewById(R.id.rdbUscita2);
                RadioButton uscita3 = itemView.findViewById(R.id.rdbUscita3);

                TextView txtNome = itemView.findViewById(R.id.txvUcNomePortata);
                ImageButton btnAggiungiIngrediente = itemView.findViewById(R.id.ucPortataAdd);
                ImageButton btnRimuoviIngrediente = itemView.findViewById(R.id.ucPortataRemove);
                ImageButton btnAggiungiNota = itemView.findViewById(R.id.ucPortataNotes);
                ImageButton btnEsci = itemView.findViewById(R.id.ucPortataExit);

                // Without a course image the picture is left as inflated and gets no click
                // handler, so the details dialog opens only for dishes with an image.
                if (portata.getCourse().getImage() != null) {
                    image.setImageBitmap(BitmapUtils.resize(BitmapFactory.decodeByteArray(portata.getCourse().getImage(), 0, portata.getCourse().getImage().length)));
                    image.setOnClickListener((view) -> {
                        showPortataDetails(portata, view);
                    });
                }

                txtQuantita.setText(String.valueOf(portata.getQuantity()));
                btnPlus.setOnClickListener((view) -> {
                    incrementPortataQuantity(txtQuantita, portata, view);
                });
                btnMinus.setOnClickListener((view) -> {
                    decrementPortataQuantity(txtQuantita, portata, view);
                });
                if (uscita1 != null) {
                    uscita1.setOnClickListener((view) -> {
                        setPortataOutput1(portata, view);
                    });
                }
                if (uscita2 != null) {
                    uscita2.setOnClickListener((view) -> {
                        setPortataOutput2(portata, view);
                    });
                }
                if (uscita3 != null) {
                    uscita3.setOnClickListener((view) -> {
                        setPortataOutput3(portata, view);
                    });
                }

                RadioButton rdbUscitaSelezionata = null;
                // Serving orders 1 to 3 check the matching radio button; any other value leaves
                // all three unchecked.
                switch (portata.getServingOrder()) {
                    case 1:
                        rdbUscitaSelezionata = uscita1;
                        break;
                    case 2:
                        rdbUscitaSelezionata = uscita2;
                        break;
                    case 3:
                        rdbUscitaSelezionata = uscita3;
                        break;
                }
                if (rdbUscitaSelezionata != null) {
                    rdbUscitaSelezionata.setChecked(true);
                }

                setPortataDescription(txtNome, portata);

                // The card needs a real id because the ingredient dialogs carry it as viewId, and
                // onAddedIngredientsSelected and onRemovedIngredientsSelected find the card again
                // with findViewById.
                if (itemView.getId() == View.NO_ID) {
                    itemView.setId(View.generateViewId());
                }

                btnAggiungiIngrediente.setOnClickListener((view) -> {
                    showAddedIngredients(portata, itemView, view);
                });
                btnRimuoviIngrediente.setOnClickListener((view) -> {
                    showRemovedIngredients(portata, itemView, view);
                });
                btnAggiungiNota.setOnClickListener((view) -> {
                    showPortataNoteDialog(portata, itemView, view);
                });
                // The exit button removes the line only after confirmation, through
                // confirmPortataRemoval.
                btnEsci.setOnClickListener((view) -> {
                    confirmPortataRemoval(tableLayout, itemView, portata, view);
                });

                tableLayout.addView(itemView);
            }
        }
    }

    private void showAddedIngredients(Dish portata, View itemView, View view) {
        // Preselects the ids of the ingredients already added and passes the dish id and card id;
        // ingredientsRemoved false selects the added-ingredient mode. onAddedIngredientsSelected
        // takes the same dish id and view id.
        IngredientsDialog dialog = new IngredientsDialog();
        ArrayList<String> ingredienti = new ArrayList<>();
        for (Ingredient ingrediente : portata.getAddedIngredients()) {
            ingredienti.add(ingrediente.getId());
        }
        dialog.selectedIngredients = ingredienti;
        dialog.deliveryId = portata.getId();
        dialog.viewId = itemView.getId();
        dialog.ingredientsRemoved = false;
        dialog.show(getSupportFragmentManager(), "IngredientiDialogFragment");
    }

    private void showRemovedIngredients(Dish portata, View itemView, View view) {
        // Same as showAddedIngredients but for the removed list, with ingredientsRemoved true;
        // onRemovedIngredientsSelected takes the matching ids.
        IngredientsDialog dialog = new IngredientsDialog();
        ArrayList<String> ingredienti = new ArrayList<>();
        for (Ingredient ingrediente : portata.getRemovedIngredients()) {
            ingredienti.add(ingrediente.getId());
        }
        dialog.selectedIngredients = ingredienti;
        dialog.deliveryId = portata.getId();
        dialog.viewId = itemView.getId();
        dialog.ingredientsRemoved = true;
        dialog.show(getSupportFragmentManager(), "IngredientiDialogFragment");
    }

    private void showPortataNoteDialog(Dish portata, View itemView, View view) {
        // Passes the card view itself rather than its id; onPortataNoteSaved takes the dish id and
        // that view to rewrite the card text.
        OrderNoteDialog dialog = new OrderNoteDialog();
        dialog.note = portata.getNote();
        dialog.itemId = portata.getId();
        dialog.targetView = itemView;
        dialog.show(getSupportFragmentManager(), "NotePortataDialogFragment");
    }

    private void confirmPortataRemoval(FlexboxLayout tableLayout, View itemView, Dish portata, View view) {
        // Asks before removing; only the positive button reaches removePortataFromOrder through
        // onPortataRemoveConfirmed.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            onPortataRemoveConfirmed(tableLayout, itemView, portata, dialog, which);
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setMessage(getString(R.string.conferma_cancellazione_portata))
                .setPositiveButton(getString(R.string.si), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }

    private void onPortataRemoveConfirmed(FlexboxLayout tableLayout, View itemView, Dish portata, DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                removePortataFromOrder(tableLayout, itemView, portata);
                break;
        }
    }

    private void showPortataDetails(Dish portata, View view) {
        // Decodes the full course image for the dialog; it is reached only from the image click
        // set in addPortataCard, which is set only when the image is not null.
        OrderDetailsDialog dialog = new OrderDetailsDialog();
        dialog.name = portata.getCourse().getName();
        dialog.details = portata.getCourse().getDescription();
        dialog.image = BitmapFactory.decodeByteArray(portata.getCourse().getImage(), 0, portata.getCourse().getImage().length);
        dialog.show(getSupportFragmentManager(), "DettagliDialogFragment");
    }

    private static void incrementPortataQuantity(TextView txtQuantita, Dish portata, View view) {
        // Reads the current count from the text view rather than from the model, adds one and
        // writes both; "2" becomes 3.
        int quantita = Integer.parseInt(txtQuantita.getText().toString()) + 1;
        txtQuantita.setText(String.valueOf(quantita));
        portata.setQuantity(quantita);
    }

    private static void decrementPortataQuantity(TextView txtQuantita, Dish portata, View view) {
        // The count stops at 1 here; a line is removed only through the card's exit button.
        int quantita = Integer.parseInt(txtQuantita.getText().toString());
        if (quantita > 1) {
            txtQuantita.setText(String.valueOf(--quantita));
            portata.setQuantity(quantita);
        }
    }

    private static void setPortataOutput1(Dish portata, View view) {
        // The serving order 1, 2 or 3 is copied onto split lines by buildBill and checks the
        // matching radio button when the card is drawn again.
        portata.setServingOrder(1);
    }

    private static void setPortataOutput2(Dish portata, View view) {
        portata.setServingOrder(2);
    }

    private static void setPortataOutput3(Dish portata, View view) {
        portata.setServingOrder(3);
    }

    private void setPortataDescription(TextView textView, Dish portata) {
        if (portata != null) {
            // Builds the card text: course name, one "+ name" line per added ingredient, the senza
            // string followed by one "- name" line per removed ingredient, and the note in
            // parentheses. Example: one added ingredient, none removed and note "well done" give
            // three lines ending in "(well done)".
            StringBuilder descrizione = new StringBuilder();
            descrizione.append(portata.getCourse().getName());

            if (portata.getAddedIngredients().size() > 0) {
                for (Ingredient ingrediente : portata.getAddedIngredients()) {
                    descrizione.append("\n");
                    descrizione.append("+ ");
                    descrizione.append(ingrediente.getName());
                }
            }

            if (portata.getRemovedIngredients().size() > 0) {
                descrizione.append("\n");
                descrizione.append(getString(R.string.senza));
                for (Ingredient ingrediente : portata.getRemovedIngredients()) {
                    descrizione.append("\n");
                    descrizione.append("- ");
                    descrizione.append(ingrediente.getName());
                }
            }

            if (portata.getNote() != null && !portata.getNote().isEmpty()) {
                descrizione.append("\n");
                descrizione.append("(");
                descrizione.append(portata.getNote());
                descrizione.append(")");
            }

            textView.setText(descrizione.toString());
        }
    }

    private void removePortataFromOrder(FlexboxLayout tableLayout, View itemView, Dish portata) {
        // Removes the line from portate by equals and its card from the grid, keeping list and
        // cards matched.
        portate.remove(portata);
        tableLayout.removeView(itemView);
    }

    private void collectPendingItems(Bill bill, ArrayList<Dish> portateDaInviare, ArrayList<BeverageOrderLine> bevandeDaInviare) {
        // Appends the bill's lines not marked deleted to the given lists; showOrderSummary and
        // showTakeawayBills call it before totalling, so deleted lines are neither shown nor
        // counted.
        for (Dish portata : bill.getDishes()) {
            if (!portata.isDeleted()) {
                portateDaInviare.add(portata);
            }
        }
        for (BeverageOrderLine bevanda : bill.getBeverages()) {
            if (!bevanda.isDeleted()) {
                bevandeDaInviare.add(bevanda);
            }
        }
    }

    /*endregion*/

    /*region Bevande logic*/

    public void loadBeverages() {
        // Same flow as loadPortate for beverages: LoadBeveragesTask is started with the search
        // text and category map, then the chosen beverage cards are redrawn.
        EditText edtCercaBevande = findViewById(R.id.edtCercaBevande);
        String criterioRicerca = edtCercaBevande == null ? "" : edtCercaBevande.getText().toString();
        LoadBeveragesTask task = new LoadBeveragesTask(this, criterioRicerca, getBeverageCatalog());
        new TaskRunner(task).run();
        refreshBeverages();
    }

    private void refreshBeverages() {
        // Rebuilds every beverage card from beverages; a null list is replaced by an empty one and
        // nothing is drawn.
        if (beverages != null) {
            FlexboxLayout tableLayout = findViewById(R.id.grdBevande);
            if (tableLayout != null) {
                tableLayout.removeAllViewsInLayout();
                LayoutInflater inflater = getLayoutInflater();
                for (BeverageOrderLine bevanda : beverages) {
                    addBeverageCard(tableLayout, inflater, bevanda);
                }
            }
        } else {
            beverages = new ArrayList<>();
        }
    }

    private void addBeverageCard(FlexboxLayout tableLayout, LayoutInflater inflater, BeverageOrderLine bevanda) {
        // Beverage card, like addPortataCard but with only quantity, note and removal. It gets no
        // generated id because the note dialog receives the view itself.
        if (tableLayout != null && inflater != null && bevanda != null) {
            View itemView = inflater.inflate(R.layout.uc_bevanda, tableLayout, false);

            if (itemView != null) {
                ImageView image = itemView.findViewById(R.id.imgUcBevanda);
                TextView txtQuantita = itemView.findViewById(R.id.txvQuantita);
                ImageButton btnPlus = itemView.findViewById(R.id.btnPlus);
                ImageButton btnMinus = itemView.findViewById(R.id.btnMinus);
                TextView txtNome = itemView.findViewById(R.id.txvUcNomeBevanda);
                ImageButton btnAggiungiNota = itemView.findViewById(R.id.ucBevandaNotes);
                ImageButton btnEsci = itemView.findViewById(R.id.ucBevandaExit);

                // As with dishes, the details dialog is wired only when the beverage has an image.
                if (bevanda.getBeverage().getImage() != null) {
                    image.setImageBitmap(BitmapUtils.resize(BitmapFactory.decodeByteArray(bevanda.getBeverage().getImage(), 0, bevanda.getBeverage().getImage().length)));
                    image.setOnClickListener((view) -> {
                        showBeverageDetails(bevanda, view);
                    });
                }

                txtQuantita.setText(String.valueOf(bevanda.getQuantity()));
                btnPlus.setOnClickListener((view) -> {
                    incrementBeverageQuantity(txtQuantita, bevanda, view);
                });
                btnMinus.setOnClickListener((view) -> {
                    decrementBeverageQuantity(txtQuantita, bevanda, view);
                });

                setBeverageDescription(txtNome, bevanda);

                btnAggiungiNota.setOnClickListener((view) -> {
                    showBeverageNoteDialog(bevanda, itemView, view);
                });
                btnEsci.setOnClickListener((view) -> {
                    confirmBeverageRemoval(tableLayout, itemView, bevanda, view);
                });

                tableLayout.addView(itemView);
            }
        }
    }

    private void showBeverageDetails(BeverageOrderLine bevanda, View view) {
        // Decodes the full beverage image for the dialog; reached only from the image click set
        // when the image is not null.
        OrderDetailsDialog dialog = new OrderDetailsDialog();
        dialog.name = bevanda.getBeverage().getName();
        dialog.details = bevanda.getBeverage().getDescrizione();
        dialog.image = BitmapFactory.decodeByteArray(bevanda.getBeverage().getImage(), 0, bevanda.getBeverage().getImage().length);
        dialog.show(getSupportFragmentManager(), "DettagliDialogFragment");
    }

    private static void incrementBeverageQuantity(TextView txtQuantita, BeverageOrderLine bevanda, View view) {
        // Reads the count from the text view, adds one and writes both view and model.
        int quantita = Integer.parseInt(txtQuantita.getText().toString()) + 1;
        txtQuantita.setText(String.valueOf(quantita));
        bevanda.setQuantity(quantita);
    }

    private static void decrementBeverageQuantity(TextView txtQuantita, BeverageOrderLine bevanda, View view) {
        // The count stops at 1; removal goes through the card's exit button.
        int quantita = Integer.parseInt(txtQuantita.getText().toString());
        if (quantita > 1) {
            txtQuantita.setText(String.valueOf(--quantita));
            bevanda.setQuantity(quantita);
        }
    }

    private void setBeverageDescription(TextView textView, BeverageOrderLine bevanda) {
        if (bevanda != null) {
            // Card text is the beverage name, plus the note in parentheses on a second line when
            // the note is not empty.
            StringBuilder descrizione = new StringBuilder();
            descrizione.append(bevanda.getBeverage().getName());

            if (bevanda.getNote() != null && !bevanda.getNote().isEmpty()) {
                descrizione.append("\n");
                descrizione.append("(");
                descrizione.append(bevanda.getNote());
                descrizione.append(")");
            }

            textView.setText(descrizione.toString());
        }
    }

    private void showBeverageNoteDialog(BeverageOrderLine bevanda, View itemView, View view) {
        // Uses ItemNoteDialog, where dishes use OrderNoteDialog; onBeverageNoteSaved takes the
        // beverage id and this view.
        ItemNoteDialog dialog = new ItemNoteDialog();
        dialog.note = bevanda.getNote();
        dialog.itemId = bevanda.getId();
        dialog.targetView = itemView;

        dialog.show(getSupportFragmentManager(), "NoteBevandaDialogFragment");
    }

    private void confirmBeverageRemoval(FlexboxLayout tableLayout, View itemView, BeverageOrderLine bevanda, View view) {
        // Asks before removing; only the positive button reaches removeBeverageFromOrder through
        // onBeverageRemoveConfirmed.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            onBeverageRemoveConfirmed(tableLayout, itemView, bevanda, dialog, which);
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setMessage(getString(R.string.conferma_cancellazione_bevanda))
                .setPositiveButton(getString(R.string.si), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }

    private void onBeverageRemoveConfirmed(FlexboxLayout tableLayout, View itemView, BeverageOrderLine bevanda, DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                removeBeverageFromOrder(tableLayout, itemView, bevanda);
                break;
        }
    }

    private void removeBeverageFromOrder(FlexboxLayout tableLayout, View itemView, BeverageOrderLine bevanda) {
        // Removes the line from beverages by equals and its card from the grid.
        beverages.remove(bevanda);
        tableLayout.removeView(itemView);
    }

    /*endregion*/

    /*region Settings, layout, catalogs*/

    private void checkLoginState() {
        // Reads the stored user id under the IdUtente key. With none, the select screen offers
        // login or sign-in; otherwise SessionTask runs for that user with the language string.
        // onLoginResult and onRegisterResult store an id and call this method again.
        SharedPreferences pref = PreferencesUtils.get(this);
        userId = pref.getString(getResources().getString(R.string.IdUtente), "");

        if (userId.isEmpty()) {
            setContentView(R.layout.select);

            Calendar calendar = Calendar.getInstance();
            int currentMonth = calendar.get(Calendar.MONTH);
            // Calendar.MONTH is zero-based, so values 5 to 7 (June, July and August) hide the
            // sign-in button on this screen.
            if (currentMonth > 4 && currentMonth < 8) {
                findViewById(R.id.btnSignIn).setVisibility(View.GONE);
            }
        } else {
            SessionTask task = new SessionTask(this, userId, getString(R.string.lingua));
            new TaskRunner(task).run();
        }
    }

    private void showLoginScreen() {
        // Shows the login layout with focus in the username box and applies the same month rule to
        // the sign-in button.
        setContentView(R.layout.login);
        View edtLoginUsername = findViewById(R.id.edtLoginUsername);
        if (edtLoginUsername != null) {
            edtLoginUsername.requestFocus();
        }
        Calendar calendar = Calendar.getInstance();
        int currentMonth = calendar.get(Calendar.MONTH);
        if (currentMonth > 4 && currentMonth < 8) {
            findViewById(R.id.btnSignIn).setVisibility(View.GONE);
        }
    }

    private void showSignInScreen() {
        // Shows the sign-in layout with focus in the username box; no month rule is applied here.
        setContentView(R.layout.signin);
        View edtLoginUsername = findViewById(R.id.edtLoginUsername);
        if (edtLoginUsername != null) {
            edtLoginUsername.requestFocus();
        }
    }

    public void btnLoginClick(View v) {
        // The button is disabled only after validation passes; onLoginResult enables btnLogin
        // again when login fails.
        if (validateLoginFields()) {
            v.setEnabled(false);
            String username = ((EditText) findViewById(R.id.edtLoginUsername)).getText().toString().trim();
            String password = ((EditText) findViewById(R.id.edtLoginPassword)).getText().toString().trim();
            LoginTask task = new LoginTask(this, username, password);
            new TaskRunner(task).run();
        }
    }

    public void btnSignInClick(View v) {
        // Disabled before validation and enabled again when it fails; otherwise CheckEmailTask
        // checks the username and email, and onSignInResult enables btnSignIn again when they are
        // taken.
        v.setEnabled(false);
        if (validateSignInFields()) {
            String username = ((EditText) findViewById(R.id.edtLoginUsername)).getText().toString().trim();
            String email = ((EditText) findViewById(R.id.edtEmail)).getText().toString().trim();
            CheckEmailTask task = new CheckEmailTask(this, username, email);
            new TaskRunner(task).run();
        } else {
            v.setEnabled(true);
        }
    }

    public void btnLinkClick(View v) {
        // Opens the site address from resources in whatever app handles ACTION_VIEW.
        Uri webpage = Uri.parse(getString(R.string.url_sito));
        startActivity(new Intent(Intent.ACTION_VIEW, webpage));
    }

    public void btnPassaALoginClick(View v) {
        showLoginScreen();
    }

    public void btnRegistratiClick(View v) {
        showSignInScreen();
    }

    public void btnSelectLoginClick(View v) {
        showLoginScreen();
    }

    public void btnSelectSignInClick(View v) {
        showSignInScreen();
    }

    public void btnRecuperaPasswordClick(View v) {
        // Opens the password recovery address from resources in a viewer app.
        Uri webpage = Uri.parse(getString(R.string.url_recupera_password));
        startActivity(new Intent(Intent.ACTION_VIEW, webpage));
    }

    private boolean validateLoginFields() {
        // Both values are trimmed first, so a box with only spaces counts as empty; messages are
        // collected and trimmed as in validateOrderInput.
        boolean isValid = true;
        String username = ((EditText) findViewById(R.id.edtLoginUsername)).getText().toString().trim();
        String password = ((EditText) findViewById(R.id.edtLoginPassword)).getText().toString().trim();

        String errorMessage = "";

        if (!StringUtils.isNotEmpty(username)) {
            errorMessage += getString(R.string.username_obbligatoria) + "\n";
            isValid = false;
        }

        if (!StringUtils.isNotEmpty(password)) {
            errorMessage += getString(R.string.password_obbligatoria) + "\n";
            isValid = false;
        }

        if (!errorMessage.isEmpty()) {
            errorMessage = errorMessage.substring(0, errorMessage.length() - 1);
        }

        if (!isValid) {
            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
        }

        return isValid;
    }

    private boolean validateSignInFields() {
        // Checks every rule and reports all failures in one toast. Example: the password "abc"
        // adds only the length message when the confirmation matches and the other fields are
        // valid.
        boolean isValid = true;
        String username = ((EditText) findViewById(R.id.edtLoginUsername)).getText().toString().trim();
        String password = ((EditText) findViewById(R.id.edtLoginPassword)).getText().toString().trim();
        String passwordConfirm = ((EditText) findViewById(R.id.edtLoginRipetiPassword)).getText().toString().trim();
        String email = ((EditText) findViewById(R.id.edtEmail)).getText().toString().trim();

        String errorMessage = "";

        if (!StringUtils.isNotEmpty(username)) {
            errorMessage += getString(R.string.username_obbligatoria) + "\n";
            isValid = false;
        }

        if (!StringUtils.isNotEmpty(password)) {
            errorMessage += getString(R.string.password_obbligatoria) + "\n";
            isValid = false;
        }

        // The length rule is skipped for an empty password, which already has its own message;
        // four characters is the shortest accepted.
        if (StringUtils.isNotEmpty(password) && password.length() < 4) {
            errorMessage += getString(R.string.lunghezza_password_non_valida) + "\n";
            isValid = false;
        }

        if (!StringUtils.areEqual(password, passwordConfirm)) {
            errorMessage += getString(R.string.password_non_corrispondenti) + "\n";
            isValid = false;
        }

        if (StringUtils.containsSpaces(username)) {
            errorMessage += getString(R.string.username_spazi) + "\n";
            isValid = false;
        }

        if (StringUtils.containsSpaces(password)) {
            errorMessage += getString(R.string.password_spazi) + "\n";
            isValid = false;
        }

        if (!StringUtils.isValidEmail(email)) {
            errorMessage += getString(R.string.email_non_valida) + "\n";
            isValid = false;
        }

        if (!errorMessage.isEmpty()) {
            errorMessage = errorMessage.substring(0, errorMessage.length() - 1);
        }

        if (!isValid) {
            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
        }

        return isValid;
    }

    private boolean isNetworkAvailable() {
        // True when an active network reports Wi-Fi, cellular, Ethernet or Bluetooth transport;
        // any other transport counts as offline. Only the transport is checked, not whether the
        // internet answers.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        Network network = connectivityManager.getActiveNetwork();
        if (network == null) return false;

        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && (
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
        );
    }

    private void showMainScreen() {
        // Replaces the content with the main layout, reads the expand-menu and waiter preferences,
        // installs the toolbar and builds the pager. SyncService is started each time this runs,
        // including after leaving the account screen.
        setContentView(R.layout.activity_main);

        SharedPreferences pref = PreferencesUtils.get(this);
        expandMenu = pref.getBoolean("espandiMenu", true);
        waiterName = pref.getString("cameriere", "");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setupViewPager();

        Intent intent = new Intent(this, SyncService.class);
        startService(intent);
    }

    public HashMap<String, BeverageCategory> getBeverageCatalog() {
        // Loads the beverage categories from DrinkTypeDao when the cache is null or empty, so an
        // empty result is fetched again on the next call.
        if (beverageCatalog == null || beverageCatalog.size() == 0) {
            beverageCatalog = DrinkTypeDao.findAllAsMap(this);
        }
        return beverageCatalog;
    }

    public HashMap<String, DishCategory> getPortataCatalog() {
        // Same lazy loading for dish categories through CourseTypeDao.
        if (portateCatalog == null || portateCatalog.size() == 0) {
            portateCatalog = CourseTypeDao.findAllAsMap(this);
        }
        return portateCatalog;
    }

    /*endregion*/

    /*region Activity events*/

    @Override
    public void onBackPressed() {
        // On the account screen, back rebuilds the main screen instead of leaving the activity.
        if (inSettings) {
            inSettings = false;
            showMainScreen();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Without a network the app shows a message and finishes every activity in the task;
        // otherwise the login check starts.
        if (isNetworkAvailable()) {
            checkLoginState();
        } else {
            Toast.makeText(this, getString(R.string.connessione_internet_richiesta), Toast.LENGTH_LONG).show();
            finishAffinity();
        }

        // The view model survives configuration changes, so onRestoreInstanceState can take the
        // saved lists back from it.
        orderViewModel = new ViewModelProvider(this).get(OrderViewModel.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each entry either switches to the account screen or starts an activity or view intent;
        // the catalog, table, settings and statistics screens receive the user id as an extra
        // under the IdUtente key.
        int id = item.getItemId();

        if (id == R.id.action_account) {
            // The select layout serves as the account screen: inSettings makes back return to the
            // main screen, and the catalog caches are dropped so they load again afterwards. The
            // notice and the sign-in button are hidden, and the license card shows only with days
            // left above 0.
            inSettings = true;
            portateCatalog = null;
            beverageCatalog = null;
            setContentView(R.layout.select);
            findViewById(R.id.crdAvviso).setVisibility(View.GONE);
            findViewById(R.id.btnSignIn).setVisibility(View.GONE);
            if (licenseDaysLeft > 0) {
                findViewById(R.id.crdScadenzaLicenza).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.txvScadenzaLicenza)).setText(getString(R.string.scadenza_licenza, DateUtils.formatExpiry(licenseDaysLeft, getString(R.string.date_format_short))));
            }
            return true;
        } else if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra(getString(R.string.IdUtente), userId);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_statistics) {
            Calendar calendar = Calendar.getInstance();
            int ora = calendar.get(Calendar.HOUR_OF_DAY);

            // From 20:00 until midnight statistics are refused with a message; earlier hours open
            // StatisticsActivity.
            if (ora >= 20) {
                Toast.makeText(getApplicationContext(), getString(R.string.avviso_orario_statistiche), Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, StatisticsActivity.class);
                intent.putExtra(getString(R.string.IdUtente), userId);
                startActivity(intent);
            }

            return true;
        } else if (id == R.id.action_portate) {
            Intent intent = new Intent(this, AddPortataActivity.class);
            intent.putExtra(getString(R.string.IdUtente), userId);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_ingredienti) {
            Intent intent = new Intent(this, AddIngredienteActivity.class);
            intent.putExtra(getString(R.string.IdUtente), userId);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_bevande) {
            Intent intent = new Intent(this, AddBevandaActivity.class);
            intent.putExtra(getString(R.string.IdUtente), userId);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_tavoli) {
            Intent intent = new Intent(this, AddTavoloActivity.class);
            intent.putExtra(getString(R.string.IdUtente), userId);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_ticket) {
            Intent intent = new Intent(this, TicketActivity.class);
            intent.putExtra(getString(R.string.IdUtente), userId);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_tipi_portate) {
            Intent intent = new Intent(this, AddTipoPortataActivity.class);
            intent.putExtra(getString(R.string.IdUtente), userId);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_tipi_bevande) {
            Intent intent = new Intent(this, AddTipoBevandaActivity.class);
            intent.putExtra(getString(R.string.IdUtente), userId);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_support) {
            // Opens a mail composer through a mailto URI whose subject comes from resources.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String uriText = "mailto:support@mail.example?subject=" + getString(R.string.subject_email_assistenza);
            intent.setData(Uri.parse(uriText));
            startActivity(intent);
            return true;
        } else if (id == R.id.action_tablet) {
            // Opens the store listing in whatever app handles the URI.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String uriText = "https://play.google.com/store/apps/details?id=YOUR_APP_ID";
            intent.setData(Uri.parse(uriText));
            startActivity(intent);
            return true;
        } else if (id == R.id.action_purchase) {
            // The purchase address is formatted with the user id.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String uriText = getString(R.string.url_acquisto, userId);
            intent.setData(Uri.parse(uriText));
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the selection and takeaway details under string keys, first refreshing the
        // takeaway fields from the input boxes so text typed since the tables tab was last left is
        // kept.
        super.onSaveInstanceState(outState);

        outState.putString("numeroTavolo", selectedTable);
        EditText edtNominativoCliente = findViewById(R.id.edtNominativoCliente);
        if (edtNominativoCliente != null) {
            customerName = edtNominativoCliente.getText().toString();
        }

        outState.putString("nominativoCliente", customerName);
        EditText edtOraAsporto = findViewById(R.id.edtOraAsporto);
        // If the hour box is empty, pickupTime keeps its earlier value here, while the tab
        // listener clears it in the same case.
        if (edtOraAsporto != null && !edtOraAsporto.getText().toString().isEmpty()) {
            StringBuilder builder = new StringBuilder();
            builder.append(edtOraAsporto.getText().toString());
            EditText edtMinutiAsporto = findViewById(R.id.edtMinutiAsporto);
            if (edtMinutiAsporto != null && !edtMinutiAsporto.getText().toString().isEmpty()) {
                builder.append(":");
                builder.append(edtMinutiAsporto.getText().toString().length() == 1 ? "0" + edtMinutiAsporto.getText().toString() : edtMinutiAsporto.getText().toString());
            }
            pickupTime = builder.toString();
        }

        outState.putString("oraAsporto", pickupTime);
        EditText edtTelefonoAsporto = findViewById(R.id.edtTelefonoAsporto);
        if (edtTelefonoAsporto != null) {
            pickupPhone = edtTelefonoAsporto.getText().toString();
        }

        outState.putString("telefonoAsporto", pickupPhone);
        EditText edtIndirizzoAsporto = findViewById(R.id.edtIndirizzoAsporto);
        if (edtIndirizzoAsporto != null) {
            takeawayAddress = edtIndirizzoAsporto.getText().toString();
        }

        outState.putString("indirizzoAsporto", takeawayAddress);
        outState.putString("numeroCoperti", covers);
        // Boxed settings are written only when not null, so onRestoreInstanceState can use
        // containsKey and leave missing ones null.
        if (coverChargeEnabled != null) {
            outState.putBoolean("copertoAttivo", coverChargeEnabled);
        }

        if (coverCost != null) {
            outState.putDouble("costoCoperto", coverCost);
        }

        if (serviceEnabled != null) {
            outState.putBoolean("servizioAttivo", serviceEnabled);
        }

        if (servicePercent != null) {
            outState.putInt("percentualeServizio", servicePercent);
        }

        if (fontSize != null) {
            outState.putInt("dimensioneCaratteri", fontSize);
        }

        if (businessName != null) {
            outState.putString("nomeAttivita", businessName);
        }

        if (businessAddress != null) {
            outState.putString("indirizzoAttivita", businessAddress);
        }

        if (businessPhone != null) {
            outState.putString("telefonoAttivita", businessPhone);
        }

        if (showTableNames != null) {
            outState.putBoolean("visualizzaNomiTavoli", showTableNames);
        }

        if (scaleIngredientCost != null) {
            outState.putBoolean("scalaCostoIngrediente", scaleIngredientCost);
        }

        // Lists and the selected tile go to the view model instead of the bundle; a tile without
        // an id gets one so it can be found after the views are recreated.
        if (orderViewModel != null) {
            int selectedViewId = View.NO_ID;
            if (selectedTableView != null) {
                if (selectedTableView.getId() == View.NO_ID) {
                    selectedTableView.setId(View.generateViewId());
                }
                selectedViewId = selectedTableView.getId();
            }
            orderViewModel.saveState(tables, tableBills, portate, beverages, selectedViewId);
        }
    }

    /**
     * Restores the fields and the view-model lists, then reloads whichever page is current. The
     * tables page reloads with keepCovers true, so the selected table's order area is
     * rebuilt.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Bundle.getString returns null for a missing key, so these fields can come back null
        // rather than empty.
        selectedTable = savedInstanceState.getString("numeroTavolo");
        customerName = savedInstanceState.getString("nominativoCliente");
        pickupTime = savedInstanceState.getString("oraAsporto");
        pickupPhone = savedInstanceState.getString("telefonoAsporto");
        takeawayAddress = savedInstanceState.getString("indirizzoAsporto");
        covers = savedInstanceState.getString("numeroCoperti");

        if (savedInstanceState.containsKey("copertoAttivo")) {
            coverChargeEnabled = savedInstanceState.getBoolean("copertoAttivo");
        }

        if (savedInstanceState.containsKey("costoCoperto")) {
            coverCost = savedInstanceState.getDouble("costoCoperto");
        }

        if (savedInstanceState.containsKey("servizioAttivo")) {
            serviceEnabled = savedInstanceState.getBoolean("servizioAttivo");
        }

        if (savedInstanceState.containsKey("percentualeServizio")) {
            servicePercent = savedInstanceState.getInt("percentualeServizio");
        }

        if (savedInstanceState.containsKey("dimensioneCaratteri")) {
            fontSize = savedInstanceState.getInt("dimensioneCaratteri");
        }

        if (savedInstanceState.containsKey("nomeAttivita")) {
            businessName = savedInstanceState.getString("nomeAttivita");
        }

        if (savedInstanceState.containsKey("indirizzoAttivita")) {
            businessAddress = savedInstanceState.getString("indirizzoAttivita");
        }

        if (savedInstanceState.containsKey("telefonoAttivita")) {
            businessPhone = savedInstanceState.getString("telefonoAttivita");
        }

        if (savedInstanceState.containsKey("visualizzaNomiTavoli")) {
            showTableNames = savedInstanceState.getBoolean("visualizzaNomiTavoli");
        }

        if (savedInstanceState.containsKey("scalaCostoIngrediente")) {
            scaleIngredientCost = savedInstanceState.getBoolean("scalaCostoIngrediente");
        }

        if (orderViewModel != null) {
            // Takes back the lists stored by saveState in onSaveInstanceState.
            tables = orderViewModel.getTables();
            tableBills = orderViewModel.getTableBills();
            portate = orderViewModel.getDishes();
            beverages = orderViewModel.getBeverages();
        }

        if (orderViewModel != null) {
            // findViewById with View.NO_ID finds nothing, so when no tile was selected
            // selectedTableView stays null; showTables sets it again when the grid is redrawn.
            selectedTableView = findViewById(orderViewModel.getSelectedViewId());
        }

        if (viewPager == null) {
            setupViewPager();
        }

        if (viewPager != null) {
            // Reloads the current page as onTabSelected does, except that the tables page reloads
            // with keepCovers true.
            switch (viewPager.getCurrentItem()) {
                case 0:
                    loadTables(true);
                    break;
                case 1:
                    loadPortate();
                    break;
                case 2:
                    loadBeverages();
                    break;
                case 3:
                    refreshSummary();
                    break;
            }

            switch (viewPager.getCurrentItem()) {
                case 1:
                case 2:
                case 3:
                    KeyboardUtils.hideKeyboard(this, getCurrentFocus());
                    break;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /*endregion*/

    /*region Callbacks from tasks and dialogs*/

    public void loadTables(boolean keepCovers) {
        // Only runs while the tables grid is inflated. pendingBills is handed to this task and
        // then cleared, so summaries from onOrderSent are used by one load only.
        FlexboxLayout tableLayout = findViewById(R.id.grdTavoli);
        if (tableLayout != null) {
            LoadTablesTask task = new LoadTablesTask(this, userId, coverChargeEnabled, coverCost, serviceEnabled, servicePercent, fontSize, businessName, businessAddress, businessPhone, showTableNames, scaleIngredientCost, keepCovers, pendingBills);
            pendingBills = null;
            new TaskRunner(task).run();
        }
    }

    public void showTables(ArrayList<Table> tavoli, ArrayList<BillSummary> conti, Boolean copertoAttivo, Double costoCoperto, Boolean servizioAttivo, Integer percentualeServizio, Integer dimensioneCaratteri, String nomeAttivita, String indirizzoAttivita, String telefonoAttivita, Boolean visualizzaNomiTavoli, Boolean scalaCostoIngrediente, boolean keepCovers) {
        // The venue settings are stored first, so they are set even when a list is null and the
        // method returns early.
        coverChargeEnabled = copertoAttivo;
        coverCost = costoCoperto;
        serviceEnabled = servizioAttivo;
        servicePercent = percentualeServizio;
        fontSize = dimensioneCaratteri;
        businessName = nomeAttivita;
        businessAddress = indirizzoAttivita;
        businessPhone = telefonoAttivita;
        showTableNames = visualizzaNomiTavoli;
        scaleIngredientCost = scalaCostoIngrediente;

        if (tavoli == null || conti == null) {
            return;
        }

        boolean sameTable = false;
        // When keepCovers is false, the previous table is reopened as "same table" only if
        // the tile still marked as selected shows the number in selectedTable.
        if (!keepCovers) {
            if (selectedTableView != null) {
                TextView txvTavoloPrecedente = selectedTableView.findViewById(R.id.txvUcTavolo);
                if (txvTavoloPrecedente != null) {
                    String[] dati = txvTavoloPrecedente.getText().toString().split("-");
                    if (dati[0].trim().equals(selectedTable)) {
                        sameTable = true;
                    }
                }
            }
        } else {
            // With keepCovers true, as after a restore, the previous table counts as the same
            // table without checking the tile.
            sameTable = true;
        }

        // the takeaway bill comes with table number -1
        BillSummary contoAsporto = findBillByTable(conti, -1);
        // Removed from conti so no tile matches -1; the takeaway total and covers are shown only
        // on the takeaway tile.
        if (contoAsporto != null) {
            conti.remove(contoAsporto);
        }

        tables = tavoli;
        tableBills = conti;
        FlexboxLayout tableLayout = findViewById(R.id.grdTavoli);
        LayoutInflater inflater = getLayoutInflater();

        if (tableLayout != null) {
            // Running totals for the hall summary: amount of all open bills including takeaway,
            // covers of table bills only. Example: takeaway 8.0, and tables at 20.5 with 2 covers
            // and 12.0 with 3 covers, give 5 covers and 40.5.
            double importoTavoliOccupati = 0.0;
            if (contoAsporto != null) {
                importoTavoliOccupati += contoAsporto.getTotal();
            }
            tableLayout.removeAllViewsInLayout();
            int coperti = 0;

            // Sorted in place with TableComparator, so the tile order and the tables list follow
            // that comparator.
            Collections.sort(tavoli, new TableComparator());

            for (Table table : tavoli) {
                View itemView = inflater.inflate(R.layout.uc_tavolo, tableLayout, false);
                TextView textView = itemView.findViewById(R.id.txvUcTavolo);
                LinearLayout linearLayout = itemView.findViewById(R.id.lnrTavolo);

                linearLayout.setOnClickListener(this::onTableSelected);

                // This label format is what onTableSelected and the same-table check split on the
                // hyphen.
                String nomeTavolo;
                if (visualizzaNomiTavoli && !table.getName().isEmpty()) {
                    nomeTavolo = table.getNumber() + " - " + table.getName();
                } else {
                    nomeTavolo = String.valueOf(table.getNumber());
                }

                textView.setText(nomeTavolo);

                BillSummary conto = findTableBill(conti, table.getNumber());

                // A bill with zero total or zero covers still makes the tile coral but shows no
                // amount or cover count.
                if (conto != null) {
                    if (conto.getTotal() > 0.0) {
                        TextView txvTotaleConto = itemView.findViewById(R.id.txvUcTavoloTotale);
                        txvTotaleConto.setVisibility(View.VISIBLE);
                        txvTotaleConto.setText(conto.getTotal() + getString(R.string.valuta));
                        importoTavoliOccupati += conto.getTotal();
                    }
                    if (conto.getCovers() > 0) {
                        TextView txvCopertoConto = itemView.findViewById(R.id.txvUcTavoloCoperti);
                        txvCopertoConto.setVisibility(View.VISIBLE);
                        txvCopertoConto.setText(getString(R.string.numero_coperti_abbreviato, conto.getCovers()));
                        coperti += conto.getCovers();
                    }
                }

                // The tile of selectedTable is drawn blue, becomes selectedTableView and shows the
                // covers row with the current covers text.
                if (String.valueOf(table.getNumber()).equals(selectedTable)) {
                    linearLayout.setBackgroundResource(R.drawable.background_tavolo_blue);
                    selectedTableView = linearLayout;
                    findViewById(R.id.lnrCoperti).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.txvCoperti)).setText(covers);
                } else {
                    if (conto != null) {
                        linearLayout.setBackgroundResource(R.drawable.background_tavolo_coral);
                    } else {
                        linearLayout.setBackgroundResource(R.drawable.background_tavolo_black);
                    }
                }

                tableLayout.addView(itemView);
                // The hall summary is recomputed after each tile, so after the last one it
                // reflects every table; with no tables the loop does not run and the summary stays
                // as it was.
                TextView txvCopertiInSala = findViewById(R.id.txvCopertiInSala);
                View lnCopertiInSala = findViewById(R.id.lnCopertiInSala);
                if (txvCopertiInSala != null && lnCopertiInSala != null) {
                    if (coperti > 0 || importoTavoliOccupati > 0) {
                        txvCopertiInSala.setVisibility(View.VISIBLE);
                        lnCopertiInSala.setVisibility(View.VISIBLE);
                        txvCopertiInSala.setText(getString(R.string.coperti_in_sala, coperti, importoTavoliOccupati));
                    } else {
                        txvCopertiInSala.setVisibility(View.GONE);
                        lnCopertiInSala.setVisibility(View.GONE);
                    }
                }
            }

            // The takeaway tile is added after all tables, red unless takeaway is selected; its
            // cover text is the plain count rather than the abbreviated format used on table
            // tiles.
            View itemView = inflater.inflate(R.layout.uc_tavolo, tableLayout, false);
            TextView textView = itemView.findViewById(R.id.txvUcTavolo);
            LinearLayout linearLayout = itemView.findViewById(R.id.lnrTavolo);

            linearLayout.setOnClickListener(this::onTableSelected);

            textView.setText(getString(R.string.tavolo_asporto));

            if (contoAsporto != null) {
                TextView txvTotaleConto = itemView.findViewById(R.id.txvUcTavoloTotale);
                txvTotaleConto.setVisibility(View.VISIBLE);
                txvTotaleConto.setText(contoAsporto.getTotal() + getString(R.string.valuta));

                TextView txvCopertoConto = itemView.findViewById(R.id.txvUcTavoloCoperti);
                txvCopertoConto.setVisibility(View.VISIBLE);
                txvCopertoConto.setText(String.valueOf(contoAsporto.getCovers()));
            }

            // Selected takeaway: the name, time, phone and address boxes are filled from the
            // fields and the name box gets focus. pickupTime "19:05" splits into hour "19" and
            // minutes "05"; a time without a colon fills only the hour.
            if (selectedTable.equals(getString(R.string.tavolo_asporto))) {
                linearLayout.setBackgroundResource(R.drawable.background_tavolo_blue);
                findViewById(R.id.lnrNominativoCliente).setVisibility(View.VISIBLE);
                EditText edtNominativoCliente = findViewById(R.id.edtNominativoCliente);
                edtNominativoCliente.setText(customerName);
                edtNominativoCliente.requestFocus();
                selectedTableView = linearLayout;
                EditText edtOraAsporto = findViewById(R.id.edtOraAsporto);
                EditText edtMinutiAsporto = findViewById(R.id.edtMinutiAsporto);
                if (pickupTime != null && !pickupTime.isEmpty()) {
                    String[] datiOra = pickupTime.split(":");
                    edtOraAsporto.setText(datiOra[0]);
                    if (datiOra.length > 1) {
                        edtMinutiAsporto.setText(datiOra[1]);
                    }
                } else {
                    edtOraAsporto.setText("");
                    edtMinutiAsporto.setText("");
                }

                EditText edtTelefonoAsporto = findViewById(R.id.edtTelefonoAsporto);
                if (pickupPhone != null && !pickupPhone.isEmpty()) {
                    edtTelefonoAsporto.setText(pickupPhone);
                } else {
                    edtTelefonoAsporto.setText("");
                }

                EditText edtIndirizzoAsporto = findViewById(R.id.edtIndirizzoAsporto);
                if (takeawayAddress != null && !takeawayAddress.isEmpty()) {
                    edtIndirizzoAsporto.setText(takeawayAddress);
                } else {
                    edtIndirizzoAsporto.setText("");
                }
            } else {
                linearLayout.setBackgroundResource(R.drawable.background_tavolo_red);
            }

            tableLayout.addView(itemView);

            // After the grid is rebuilt, the selected table's order area is loaded again with the
            // same-table flag worked out above.
            if (selectedTable != null && !selectedTable.isEmpty()) {
                loadTableView(selectedTable, sameTable);
            }
        }
    }

    public void restoreTableView() {
        // Clears the order and reloads the tables without keeping covers, the same steps as
        // resetOrderView.
        resetOrder();
        loadTables(false);
    }

    public void settleTakeaway(TakeawayInfo asporto) {
        // Starts TakeawayDetailsTask for the chosen takeaway order with the scaleIngredientCost
        // setting.
        TakeawayDetailsTask task = new TakeawayDetailsTask(this, asporto, scaleIngredientCost);
        new TaskRunner(task).run();
    }

    public void onAddedIngredientsSelected(String portataId, ArrayList<Ingredient> ingredienti, int viewId) {
        // Replaces the added-ingredient list of the first dish with that id, then rewrites its
        // card text if a view with viewId still exists; a card redrawn since the dialog opened has
        // a new generated id and is not found, though the list is still replaced.
        for (Dish portata : portate) {
            if (!portata.getId().equals(portataId)) {
                continue;
            }
            portata.setAddedIngredients(ingredienti);
            View itemView = findViewById(viewId);
            if (itemView != null) {
                setPortataDescription(itemView.findViewById(R.id.txvUcNomePortata), portata);
            }
            break;
        }
    }

    public void onRemovedIngredientsSelected(String portataId, ArrayList<Ingredient> ingredienti, int viewId) {
        // Same as onAddedIngredientsSelected for the removed-ingredient list.
        for (Dish portata : portate) {
            if (!portata.getId().equals(portataId)) {
                continue;
            }
            portata.setRemovedIngredients(ingredienti);
            View itemView = findViewById(viewId);
            if (itemView != null) {
                setPortataDescription(itemView.findViewById(R.id.txvUcNomePortata), portata);
            }
            break;
        }
    }

    public void onBeverageNoteSaved(String bevandaId, String nota, View itemView) {
        // Sets the note on the first beverage with that id and rewrites the text of the given
        // card.
        for (BeverageOrderLine bevanda : beverages) {
            if (bevanda.getId().equals(bevandaId)) {
                bevanda.setNote(nota);
                setBeverageDescription(itemView.findViewById(R.id.txvUcNomeBevanda), bevanda);
                break;
            }
        }
    }

    public void onPortataNoteSaved(String portataId, String nota, View itemView) {
        // Sets the note on the first dish with that id and rewrites the text of the given card,
        // ingredients included.
        for (Dish portata : portate) {
            if (portata.getId().equals(portataId)) {
                portata.setNote(nota);
                setPortataDescription(itemView.findViewById(R.id.txvUcNomePortata), portata);
                break;
            }
        }
    }

    public void addBeverage(BeverageOrderLine bevanda) {
        // Appends the line and adds only its card, keeping list and grid in step without a full
        // redraw.
        beverages.add(bevanda);
        addBeverageCard(findViewById(R.id.grdBevande), getLayoutInflater(), bevanda);
    }

    public void addPortata(Dish portata) {
        // Appends the dish and adds only its card to grdPortate.
        portate.add(portata);
        addPortataCard(findViewById(R.id.grdPortate), getLayoutInflater(), portata);
    }

    public void setCustomerName(String name) {
        // Null or empty input is ignored, so this cannot clear a name already set.
        if (name != null && !name.isEmpty()) {
            customerName = name;
        }
    }

    public void setTakeawayAddress(String address) {
        // Stores any value, null and empty included.
        takeawayAddress = address;
    }

    public void setPickupTime(String hour, String minute) {
        // Same format as the tables-tab listener: hour "9" and minute "5" give "9:05"; without an
        // hour the result is empty and the minute is ignored.
        StringBuilder builder = new StringBuilder();
        if (hour != null && !hour.isEmpty()) {
            builder.append(hour);
            if (minute != null && !minute.isEmpty()) {
                builder.append(":");
                builder.append(minute.length() == 1 ? "0" + minute : minute);
            }
        }
        pickupTime = builder.toString();
    }

    public void setPickupPhone(String phone) {
        pickupPhone = phone;
    }

    public void setCoversCount(String count) {
        // Null or empty input is ignored, so the current count stays.
        if (count != null && !count.isEmpty()) {
            covers = count;
        }
    }

    public void printBill(Order ordinazioneCorrente) {
        // Hands the given order and all stored venue settings to PrinterUtils.printReceipt.
        PrinterUtils.printReceipt(this, ordinazioneCorrente, coverChargeEnabled, coverCost, serviceEnabled, servicePercent, fontSize, businessName, businessAddress, businessPhone, showTableNames, scaleIngredientCost);
    }

    public void onOrderSent(boolean inviato, ArrayList<BillSummary> conti) {
        // Keeps the summaries for the next loadTables. On success the order is reset, which
        // switches back to the tables tab; on failure the composed lines stay on their cards for
        // another try.
        pendingBills = conti;
        Button btnInviaComanda = findViewById(R.id.btnInviaComanda);
        if (btnInviaComanda != null) {
            btnInviaComanda.setEnabled(true);
        }
        if (inviato) {
            Toast.makeText(getApplicationContext(), getString(R.string.comandaInviata), Toast.LENGTH_LONG).show();
            resetOrder();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.errore_riprova), Toast.LENGTH_LONG).show();
        }
    }

    public void showComandaSelection(Order order) {
        // Sorts the order's bills with OrderComparator and offers them in OrderSelectDialog with
        // the font size, the table-name setting, scaleIngredientCost as printByCourse and the
        // cover count, 0 when covers is empty. Nothing opens without bills, a chosen table or a
        // font size.
        if (order != null) {
            ArrayList<Bill> bills = order.getBills();
            Collections.sort(bills, new OrderComparator());
            if (bills.size() > 0) {
                if (selectedTable != null && !selectedTable.isEmpty() && fontSize != null) {
                    int coperti = 0;
                    if (covers != null && !covers.isEmpty()) {
                        coperti = Integer.parseInt(covers);
                    }
                    OrderSelectDialog dialog = new OrderSelectDialog();
                    dialog.setData(order, bills);
                    dialog.textSize = fontSize;
                    dialog.showTableName = showTableNames;
                    dialog.printByCourse = scaleIngredientCost;
                    dialog.guestCount = coperti;
                    dialog.show(getSupportFragmentManager(), "SelezionaComandaDialogFragment");
                }
            }
        }
    }

    public void onLicenseChecked(int licenseDaysLeft) {
        // Zero or fewer days opens the purchase page for this user and finishes the activity;
        // under 7 days a warning is shown first. Example: 3 days left warns, stores 3 and shows
        // the main screen.
        if (licenseDaysLeft <= 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String uriText = getString(R.string.url_acquisto, userId);
            intent.setData(Uri.parse(uriText));
            startActivity(intent);
            finish();
        } else {
            if (licenseDaysLeft < 7) {
                Toast.makeText(this, getString(R.string.licenza_in_scadenza, licenseDaysLeft), Toast.LENGTH_LONG).show();
            }
            this.licenseDaysLeft = licenseDaysLeft;
            showMainScreen();
        }
    }

    public void onLoginResult(UserAccount account) {
        // A null account means the login failed. On success the id is stored with apply, whose
        // in-memory update is immediate, so checkLoginState reads it at once and takes the session
        // path.
        KeyboardUtils.hideKeyboard(this, getCurrentFocus());
        if (account == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.login_fallito), Toast.LENGTH_LONG).show();
            View btnLogin = findViewById(R.id.btnLogin);
            if (btnLogin != null) {
                btnLogin.setEnabled(true);
            }
        } else {
            SharedPreferences pref = PreferencesUtils.get(this);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(getResources().getString(R.string.IdUtente), account.getId());
            editor.apply();
            checkLoginState();
        }
    }

    public void onRegisterResult(boolean inviato, String userId) {
        // The sign-in button is enabled again first. Success stores the new id, clears the local
        // catalog database and repeats the login check; failure closes every activity of the task.
        View btnSignIn = findViewById(R.id.btnSignIn);
        if (btnSignIn != null) {
            btnSignIn.setEnabled(true);
        }

        KeyboardUtils.hideKeyboard(this, getCurrentFocus());

        if (inviato) {
            SharedPreferences pref = PreferencesUtils.get(this);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(getResources().getString(R.string.IdUtente), userId);
            editor.apply();
            CatalogDatabase.clear(this);

            Toast.makeText(getApplicationContext(), getString(R.string.registrazione_effettuata), Toast.LENGTH_LONG).show();
            checkLoginState();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.errore_registrazione), Toast.LENGTH_LONG).show();
            finishAffinity();
        }
    }

    public void onSignInResult(boolean inviato) {
        // false means the username or email is already in use. Otherwise a UserAccount is built
        // from the trimmed form values with a fresh id and an expiry 30 days after its creation
        // date, and sent with RegisterTask.
        if (!inviato) {
            Toast.makeText(getApplicationContext(), getString(R.string.username_o_email_gia_in_uso), Toast.LENGTH_LONG).show();
            View btnSignIn = findViewById(R.id.btnSignIn);
            if (btnSignIn != null) {
                btnSignIn.setEnabled(true);
            }
        } else {
            EditText edtLoginUsername = findViewById(R.id.edtLoginUsername);
            EditText edtLoginPassword = findViewById(R.id.edtLoginPassword);
            EditText edtEmail = findViewById(R.id.edtEmail);
            if (edtLoginUsername != null && edtLoginPassword != null && edtEmail != null) {
                String username = edtLoginUsername.getText().toString().trim();
                String password = edtLoginPassword.getText().toString().trim();
                String email = edtEmail.getText().toString().trim();
                UserAccount account = new UserAccount();
                account.setCreationDate(new Date());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(account.getCreationDate());
                // Calendar.add carries into the next month as needed, so 30 days after the 15th
                // lands in the following month.
                calendar.add(Calendar.DATE, 30);
                account.setExpiryDate(calendar.getTime());
                account.setUsername(username);
                account.setPassword(password);
                account.setEmail(email);
                account.setId(IdGenerator.generate());
                RegisterTask task = new RegisterTask(this, account, getString(R.string.lingua));
                new TaskRunner(task).run();
            }
        }
    }

    public void moveBill(String fromTableId, String toTableId) {
        // Runs MoveBillTask from one table id to another.
        MoveBillTask task = new MoveBillTask(this, fromTableId, toTableId);
        new TaskRunner(task).run();
    }

    /**
     * Groups are all expanded when a search is typed or when expandMenu is set. A null category
     * list calls loadBeverages, which starts another load task; an empty one shows an empty list.
     */
    public void showBeverageList(ArrayList<BeverageCategory> tipiBevande, HashMap<String, ArrayList<Beverage>> bevande, String criterioRicerca) {
        if (tipiBevande != null && bevande != null) {
            ExpandableListView expandableListView = findViewById(R.id.lstBevande);
            if (expandableListView != null) {
                // A new adapter is set on each call, replacing the previous groups.
                BeverageExpandableAdapter listAdapter = new BeverageExpandableAdapter(this, R.layout.listview_bevanda_row, tipiBevande, bevande);
                expandableListView.setAdapter(listAdapter);
                // Expands groups 0 to size minus 1, one per category in tipiBevande.
                if (!criterioRicerca.isEmpty() || expandMenu) {
                    int x = 0;
                    while (x < tipiBevande.size()) {
                        expandableListView.expandGroup(x);
                        x++;
                    }
                }
            }
        } else {
            loadBeverages();
        }
    }

    /**
     * Groups are all expanded when a search is typed or when expandMenu is set. A null category
     * list calls loadPortate, which starts another load task; an empty one shows an empty list.
     */
    public void showPortateList(ArrayList<DishCategory> tipiPortate, HashMap<String, ArrayList<Course>> portate, String criterioRicerca) {
        if (tipiPortate != null && portate != null) {
            ExpandableListView expandableListView = findViewById(R.id.lstPortate);
            if (expandableListView != null) {
                // A new adapter is set on each call, replacing the previous groups.
                DishExpandableAdapter listAdapter = new DishExpandableAdapter(this, R.layout.listview_portata_row, tipiPortate, portate);
                expandableListView.setAdapter(listAdapter);
                // Expands groups 0 to size minus 1, one per category in tipiPortate.
                if (!criterioRicerca.isEmpty() || expandMenu) {
                    int x = 0;
                    while (x < tipiPortate.size()) {
                        expandableListView.expandGroup(x);
                        x++;
                    }
                }
            }
        } else {
            loadPortate();
        }
    }

    /**
     * Has two modes. With showOnly true it only draws an existing order. With it false it
     * builds the current dish and beverage lines into a bill and saves it: a new order when
     * ordinazioneCorrente is null, an update otherwise. This false branch is
     * the only place where a bill for a table is built.
     */
    public void showOrderSummary(Order ordinazioneCorrente, boolean showOnly, boolean keepCovers) {
        if (showOnly) {
            // Display mode needs the covers view and an order; it redraws the order area with one
            // numbered section per bill, then service, covers, discount and the total.
            TextView txtCoperti = findViewById(R.id.txvCoperti);
            if (txtCoperti != null && ordinazioneCorrente != null) {
                if (!keepCovers) {
                    // The cover count comes from the order's guest list, paid guests included.
                    // With keepCovers true, the covers already held on screen are kept
                    // instead.
                    covers = String.valueOf(ordinazioneCorrente.getGuests().size());
                }

                txtCoperti.setText(covers);
                LinearLayout lnrOrdinazione = findViewById(R.id.lnrOrdinazione);
                lnrOrdinazione.removeAllViewsInLayout();
                findViewById(R.id.lnrOperazioniConto).setVisibility(View.VISIBLE);
                findViewById(R.id.btnSpostaConto).setVisibility(View.VISIBLE);
                lnrOrdinazione.setVisibility(View.VISIBLE);

                LinearLayout contoLayout;
                int contoProgressivo = 1;
                boolean hasExtraRows = false;
                double totale = 0;
                ArrayList<Bill> contos = ordinazioneCorrente.getBills();
                // Bills are sorted with OrderComparator, so the section numbers 1, 2 and so on
                // follow that order.
                Collections.sort(contos, new OrderComparator());
                for (Bill conto : contos) {
                    contoLayout = LayoutUtils.createSection(this, lnrOrdinazione);
                    LayoutUtils.addText(this, contoLayout, getString(R.string.riepilogo_comanda_numero) + contoProgressivo, 18f, true);
                    ArrayList<Dish> portateDaInviare = new ArrayList<>();
                    ArrayList<BeverageOrderLine> bevandeDaInviare = new ArrayList<>();
                    collectPendingItems(conto, portateDaInviare, bevandeDaInviare);
                    // The total is passed in and returned, so it runs across all bills rather than
                    // per bill.
                    totale = LayoutUtils.addItemsAndGetTotal(contoLayout, conto.getWaiter(), scaleIngredientCost, portateDaInviare, bevandeDaInviare, this, totale);
                    contoProgressivo++;
                }
                LinearLayout resumenLayout = LayoutUtils.createSection(this, lnrOrdinazione);

                // Only unpaid guests are charged a cover, while the count shown in the covers box
                // includes paid ones.
                int coperti = 0;
                for (Guest ospite : ordinazioneCorrente.getGuests()) {
                    if (ospite.isPaid()) {
                        continue;
                    }
                    coperti++;
                }

                if (serviceEnabled != null && serviceEnabled && servicePercent != null && servicePercent > 0) {
                    // Service is servicePercent of the item total, rounded to cents: 10 percent of
                    // 45.5 gives Math.round(455.0) / 100.0 = 4.55. It is computed before covers
                    // are added, so covers carry no service.
                    double costoServizio = Math.round(servicePercent * totale) / 100.0;
                    LayoutUtils.addRow(this, resumenLayout, getString(R.string.riepilogo_servizio), "", costoServizio + getString(R.string.valuta), 14f, true);
                    totale += costoServizio;
                    hasExtraRows = true;
                }

                if (coperti > 0 && coverChargeEnabled != null && coverChargeEnabled && coverCost != null) {
                    // This is the number of unpaid covers times the unit cost, to the cent. For
                    // example, 3 covers at 2.0 give 6.0.
                    double costoCoperti = Math.round(coperti * coverCost * 100.0) / 100.0;
                    totale += costoCoperti;
                    LayoutUtils.addRow(this, resumenLayout, getString(R.string.riepilogo_coperti), "x" + coperti, costoCoperti + getString(R.string.valuta), 14f, true);
                    hasExtraRows = true;
                }

                // The discount is shown as given but subtracted with a floor of zero: total 12.0
                // with discount 15.0 becomes 0.0.
                if (ordinazioneCorrente.getDiscount() != null) {
                    LayoutUtils.addRow(this, resumenLayout, getString(R.string.sconto), "", "-" + ordinazioneCorrente.getDiscount() + getString(R.string.valuta), 14f, true);
                    if (totale - ordinazioneCorrente.getDiscount() > 0.0) {
                        totale = totale - ordinazioneCorrente.getDiscount();
                    } else {
                        totale = 0.0;
                    }
                    totale = Math.round(totale * 100.0) / 100.0;
                    hasExtraRows = true;
                }

                // A divider separates the extra rows from the total only when a service, cover or
                // discount row was drawn.
                if (hasExtraRows) {
                    LayoutUtils.addDivider(this, resumenLayout);
                }

                // Rounds once more to cents so sums of doubles print with at most two decimals.
                totale = Math.round(totale * 100.0) / 100.0;
                LayoutUtils.addRow(this, resumenLayout, getString(R.string.totale), "", "\n" + totale + getString(R.string.valuta), 18f, true);
            }
        } else {
            // Build mode: when covers is empty, the count shown on screen is used instead.
            if (covers == null || covers.isEmpty()) {
                TextView txtCoperti = findViewById(R.id.txvCoperti);
                if (txtCoperti != null) {
                    covers = txtCoperti.getText().toString();
                }
            }
            if (ordinazioneCorrente == null) {
                // New order: it needs the Table record for selectedTable. One Guest is created per
                // cover, so "3" gives three guests; then one bill from buildBill is attached and
                // everything is saved with SaveBillTask.
                if (selectedTable != null && !selectedTable.isEmpty()) {
                    Table tavolo = findTableByNumber(tables, Integer.parseInt(selectedTable));
                    if (tavolo != null) {
                        Order ordinazione = new Order();
                        ordinazione.setId(IdGenerator.generate());
                        ordinazione.setTableId(tavolo.getId());
                        ordinazione.setUserId(userId);
                        ordinazione.setCreationDate(new Date());

                        if (covers != null && !covers.isEmpty()) {
                            int coperti = Integer.parseInt(covers);
                            for (int x = 0; x < coperti; x++) {
                                Guest ospite = new Guest();
                                ospite.setId(IdGenerator.generate());
                                ospite.setOrderId(ordinazione.getId());
                                ospite.setUserId(userId);
                                ospite.setCreationDate(new Date());
                                ordinazione.getGuests().add(ospite);
                            }
                        }
                        ordinazione.getBills().add(buildBill(ordinazione));
                        SaveBillTask task = new SaveBillTask(this, ordinazione);
                        new TaskRunner(task).run();
                    }
                }
            } else {
                // Existing order: nothing is updated while covers is empty. The difference between
                // covers and the guest count decides which guests are sent with the update.
                if (covers != null && !covers.isEmpty()) {
                    ArrayList<Guest> lista = new ArrayList<>();
                    // Example: covers 5 against 3 guests gives a difference of 2, so two new
                    // guests go into lista.
                    int coperti = Integer.parseInt(covers) - ordinazioneCorrente.getGuests().size();
                    boolean copertiTolti = false;
                    if (coperti != 0) {
                        if (coperti > 0) {
                            for (int x = 0; x < coperti; x++) {
                                Guest ospite = new Guest();
                                ospite.setId(IdGenerator.generate());
                                ospite.setOrderId(ordinazioneCorrente.getId());
                                ospite.setUserId(userId);
                                ospite.setCreationDate(new Date());
                                lista.add(ospite);
                            }
                        } else {
                            // Example: covers 2 against 4 guests removes up to two unpaid guests,
                            // the first unpaid one each time, moves them into lista and sets
                            // copertiTolti; with fewer unpaid guests, fewer are removed.
                            int x = coperti;
                            while (x < 0) {
                                Guest ospite = null;
                                for (Guest tmp : ordinazioneCorrente.getGuests()) {
                                    if (!tmp.isPaid()) {
                                        ospite = tmp;
                                        break;
                                    }
                                }
                                if (ospite != null) {
                                    lista.add(ospite);
                                    ordinazioneCorrente.getGuests().remove(ospite);
                                }
                                x++;
                            }
                            copertiTolti = true;
                        }
                    }
                    // The order's bills are replaced by one new bill holding only the composed
                    // lines, and its creation date is reset to now before UpdateBillTask runs.
                    ordinazioneCorrente.getBills().clear();
                    ordinazioneCorrente.getBills().add(buildBill(ordinazioneCorrente));
                    ordinazioneCorrente.setCreationDate(new Date());
                    UpdateBillTask task = new UpdateBillTask(this, ordinazioneCorrente, lista, copertiTolti);
                    new TaskRunner(task).run();
                }
            }
        }
    }

    public void showTakeawayBills(ArrayList<TakeawayInfo> orders, Boolean copertoAttivo, Double costoCoperto, Boolean servizioAttivo, Integer percentualeServizio, Integer dimensioneCaratteri, String nomeAttivita, String indirizzoAttivita, String telefonoAttivita, Boolean visualizzaNomiTavoli, Boolean scalaCostoIngrediente) {
        // Stores the venue settings and the takeaway list, then draws one section per takeaway
        // order; the move button is hidden for takeaway.
        coverChargeEnabled = copertoAttivo;
        coverCost = costoCoperto;
        serviceEnabled = servizioAttivo;
        servicePercent = percentualeServizio;
        fontSize = dimensioneCaratteri;
        businessName = nomeAttivita;
        businessAddress = indirizzoAttivita;
        businessPhone = telefonoAttivita;
        showTableNames = visualizzaNomiTavoli;
        scaleIngredientCost = scalaCostoIngrediente;
        takeawayBills = orders;
        LinearLayout lnrOrdinazione = findViewById(R.id.lnrOrdinazione);
        if (lnrOrdinazione != null) {
            lnrOrdinazione.removeAllViewsInLayout();
            if (orders != null && orders.size() > 0) {
                findViewById(R.id.lnrOperazioniConto).setVisibility(View.VISIBLE);
                findViewById(R.id.btnSpostaConto).setVisibility(View.GONE);
                lnrOrdinazione.setVisibility(View.VISIBLE);

                LinearLayout contoLayout;
                for (TakeawayInfo order : orders) {
                    // Each order's total starts at 0, so totals are per order, and no service or
                    // cover charge is added.
                    double totale = 0;
                    Order ordinazioneCorrente = order.getOrder();
                    ArrayList<Bill> contos = ordinazioneCorrente.getBills();
                    Collections.sort(contos, new OrderComparator());
                    // Only the first bill after sorting is shown and totalled for each takeaway
                    // order.
                    Bill conto = contos.get(0);
                    contoLayout = LayoutUtils.createSection(this, lnrOrdinazione);
                    // Customer name heads the section; time, phone and address rows appear only
                    // when set.
                    LayoutUtils.addRow(this, contoLayout, getString(R.string.asporto_per), "", order.getCustomerName(), 18f, true);
                    if (order.getPickupTime() != null && !order.getPickupTime().isEmpty()) {
                        LayoutUtils.addRow(this, contoLayout, getString(R.string.ora), "", order.getPickupTime(), 14f, true);
                    }

                    if (order.getPhone() != null && !order.getPhone().isEmpty()) {
                        LayoutUtils.addRow(this, contoLayout, getString(R.string.telefono_asporto), "", order.getPhone(), 14f, true);
                    }

                    if (order.getAddress() != null && !order.getAddress().isEmpty()) {
                        LayoutUtils.addRow(this, contoLayout, getString(R.string.indirizzo_asporto), "", order.getAddress(), 14f, true);
                    }

                    ArrayList<Dish> portateDaInviare = new ArrayList<>();
                    ArrayList<BeverageOrderLine> bevandeDaInviare = new ArrayList<>();
                    collectPendingItems(conto, portateDaInviare, bevandeDaInviare);

                    boolean hasExtraRows = false;
                    totale = LayoutUtils.addItemsAndGetTotal(contoLayout, conto.getWaiter(), scalaCostoIngrediente, portateDaInviare, bevandeDaInviare, this, totale);

                    // The discount row follows a blank spacer line and is subtracted with a floor
                    // of zero, then the total is rounded to cents.
                    if (ordinazioneCorrente.getDiscount() != null) {
                        hasExtraRows = true;
                        LayoutUtils.addText(this, contoLayout, "", 14f, true);
                        LayoutUtils.addRow(this, contoLayout, getString(R.string.sconto), "", "-" + ordinazioneCorrente.getDiscount() + getString(R.string.valuta), 14f, true);
                        if (totale - ordinazioneCorrente.getDiscount() > 0.0) {
                            totale = totale - ordinazioneCorrente.getDiscount();
                        } else {
                            totale = 0.0;
                        }
                        totale = Math.round(totale * 100.0) / 100.0;
                    }

                    if (hasExtraRows) {
                        LayoutUtils.addDivider(this, contoLayout);
                    }

                    LayoutUtils.addRow(this, contoLayout, getString(R.string.totale), "", "\n" + totale + getString(R.string.valuta), 18f, true);
                }
            } else {
                // With no takeaway orders, the order area and bill operations are hidden.
                lnrOrdinazione.setVisibility(View.GONE);
                findViewById(R.id.lnrOperazioniConto).setVisibility(View.GONE);
            }
        }
    }

    /*endregion*/
}
