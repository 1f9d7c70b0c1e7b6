/*
 * Lists the actions TakeawayDialog performs once a takeaway is chosen.
 */
package app.dialogs;

public enum DocumentAction {
    STAMPACONTO,
    STAMPACOMANDA,
    SALDA
}
