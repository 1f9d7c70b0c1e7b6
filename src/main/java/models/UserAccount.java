/*
 * Holds the fields of the account the app is used with and has no logic of its own; the expiry
 * date marks when the licence ends.
 */
package models;

import java.util.Date;

/**
 * The account the app is used with. The licence runs until the expiry date.
 */
public class UserAccount {
    private String id;
    private String username;
    private String password;
    private String email;
    private Date creationDate;
    /**
     * Stays null until it is set. This class never compares it with the current date.
     */
    private Date expiryDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }
}
